// Jira client stand-in: an error as Jira answers it.
package jirareq.com.atlassian.jira.rest.client.api;

public class RestClientException extends RuntimeException {
	public RestClientException(String message) {
		super(message);
	}
}
