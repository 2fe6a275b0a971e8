// Jira client stand-in: factory.
package jirareq.com.atlassian.jira.rest.client.internal.async;

import java.net.URI;

import jirareq.com.atlassian.jira.rest.client.api.JiraRestClient;

public class AsynchronousJiraRestClientFactory {
	/**
	 * The username and password are ignored here; the real factory sends them as HTTP basic
	 * authentication.
	 */
	public JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password) {
		return new JiraRestClient(serverUri);
	}
}
