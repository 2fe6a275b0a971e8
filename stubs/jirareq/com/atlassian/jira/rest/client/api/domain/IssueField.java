// Jira client stand-in: issue field value.
package jirareq.com.atlassian.jira.rest.client.api.domain;

public interface IssueField {
	Object getValue();
}
