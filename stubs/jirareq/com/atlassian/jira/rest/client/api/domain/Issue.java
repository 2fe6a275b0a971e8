// Jira client stand-in: issue, with the fields asked for.
package jirareq.com.atlassian.jira.rest.client.api.domain;

import java.util.*;

public class Issue {
	private final Map<String, Object> data;
	private final Set<String> fields;

	public Issue(Map<String, Object> data, Set<String> fields) {
		this.data = data;
		this.fields = fields;
	}

	public String getKey() { return (String) data.get("key"); }
	public IssueField getField(String id) { return fields.contains(id) ? () -> data.get(id) : null; }
}
