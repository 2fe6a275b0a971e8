/*
 * Wraps one Jira REST connection for a single synchronization. initialize builds the client with
 * basic authentication from the server URL and credentials. The field list and the JQL searches
 * then go through that client, and close releases it. Prototype scope gives each bean lookup a
 * fresh instance, so one synchronization's client field is not shared with another. initialize
 * must be called before any other method, or they throw NullPointerException on the null client.
 */
package org.bravibex.tm.plugin.jirareq.client;

import java.net.URI;
import java.util.Set;

import jirareq.com.atlassian.jira.rest.client.api.JiraRestClient;
import jirareq.com.atlassian.jira.rest.client.api.domain.SearchResult;
import jirareq.com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;
import jirareq.com.atlassian.util.concurrent.Promise;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.jirareq.domain.*;
import org.bravibex.tm.plugin.jirareq.service.EffectiveConfiguration;

/**
 * A Jira connection for one synchronization; it must be closed.
 *
 */
@Component
@Scope("prototype")
public class JiraClient {
	private JiraRestClient client;

	public void initialize(BugTracker server, Credentials credentials) {
		client = new AsynchronousJiraRestClientFactory().createWithBasicHttpAuthentication(URI.create(server.getUrl()), credentials.getUsername(), credentials.getPassword());
	}

	public EffectiveConfiguration createEffectiveConfiguration(Configuration conf) {
		return new EffectiveConfiguration(conf, client.getMetadataClient().getFields().claim());
	}

	public Promise<SearchResult> getIssuesForFilter(FilterBinding filter, Set<String> fields, int startAt, int max) {
		// Example: key DEMO with filter status = Done gives project = "DEMO" AND (status = Done);
		// a blank or null filter leaves only the project clause.
		String jql = "project = \"" + filter.getKey() + "\"" + (StringUtils.isBlank(filter.getFilter()) ? "" : " AND (" + filter.getFilter() + ")");
		// The search client takes max before startAt, the reverse of this method's own parameters.
		return client.getSearchClient().searchJql(jql, max, startAt, fields);
	}

	public void close() {
		client.close();
	}
}
