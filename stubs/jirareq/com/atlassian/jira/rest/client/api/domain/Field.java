// Jira client stand-in: field description.
package jirareq.com.atlassian.jira.rest.client.api.domain;

public class Field {
	private final String id;
	private final String name;

	public Field(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() { return id; }
	public String getName() { return name; }
}
