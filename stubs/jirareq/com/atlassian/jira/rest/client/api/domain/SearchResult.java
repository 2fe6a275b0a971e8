// Jira client stand-in: page of search results.
package jirareq.com.atlassian.jira.rest.client.api.domain;

public class SearchResult {
	private final int total;
	private final Iterable<Issue> issues;

	public SearchResult(int total, Iterable<Issue> issues) {
		this.total = total;
		this.issues = issues;
	}

	public int getTotal() { return total; }
	public Iterable<Issue> getIssues() { return issues; }
}
