/*
 * Pairs a Jira project key and an optional JQL filter with the path that the matched requirements
 * get. The id is a random UUID unless byId gives one.
 */
package org.bravibex.tm.plugin.jirareq.domain;

import java.util.UUID;

/**
 * Binds a Jira project's issues, narrowed by an optional JQL filter, to a requirement folder.
 *
 */
public class FilterBinding {
	private String id = UUID.randomUUID().toString();
	private String key;
	private String filter;
	private String path;

	public static FilterBinding byId(String id) {
		FilterBinding binding = new FilterBinding();
		binding.id = id;
		return binding;
	}

	public String getId() { return id; }
	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getFilter() { return filter; }
	public void setFilter(String filter) { this.filter = filter; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
}
