/*
 * Pairs a requirement field with a Jira field named by id or by name. Each mapping gets a random
 * UUID as its id unless byId sets one, and locked can only be set from within this package.
 */
package org.bravibex.tm.plugin.jirareq.domain;

import java.util.UUID;

/**
 * Maps a Jira field (by id or name) to a requirement field.
 *
 */
public class FieldMapping {
	private String id = UUID.randomUUID().toString();
	private String squashField;
	private String jiraField;
	boolean locked;

	public static FieldMapping byId(String id) {
		FieldMapping mapping = new FieldMapping();
		mapping.id = id;
		return mapping;
	}

	public String getId() { return id; }
	public String getSquashField() { return squashField; }
	public void setSquashField(String squashField) { this.squashField = squashField; }
	public String getJiraField() { return jiraField; }
	public void setJiraField(String jiraField) { this.jiraField = jiraField; }
	public boolean isLocked() { return locked; }
}
