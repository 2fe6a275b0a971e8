/*
 * Runs a full requirement import for one project from its configured Jira server. It loads the
 * project configuration and opens a JiraClient with credentials chosen by the server's
 * authentication policy. Jira metadata turns that configuration into an EffectiveConfiguration.
 * Each filter binding's issues are then paged in batches into a JiraRequirementImporter that
 * shares one ImporterState. After all filters, leftover requirements are deleted, epics associated
 * and the state converted into the returned ImportStatus; the client is closed in a finally block
 * whether the run succeeds or throws.
 */
package org.bravibex.tm.plugin.jirareq.service;

import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Provider;

import jirareq.com.atlassian.jira.rest.client.api.RestClientException;
import jirareq.com.atlassian.jira.rest.client.api.domain.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.servers.Credentials;
import org.bravibex.tm.plugin.jirareq.client.JiraClient;
import org.bravibex.tm.plugin.jirareq.domain.Configuration;
import org.bravibex.tm.plugin.jirareq.domain.FilterBinding;
import org.bravibex.tm.plugin.jirareq.domain.ImportStatus;
import org.bravibex.tm.plugin.jirareq.importer.ImporterState;
import org.bravibex.tm.plugin.jirareq.importer.JiraRequirementImporter;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.servers.CredentialsProvider;
import org.bravibex.tm.service.servers.StoredCredentialsManager;

/**
 * Main service to import requirements
 *
 */
@Service("squash.tm.plugin.jirareq.synchronizationService")
@Transactional
public class SynchronizationService {

	private static final Logger LOGGER = LoggerFactory.getLogger(SynchronizationService.class);

	/* max number of issue ids fetched in a single
	 * JiraClient#getIssuesForFilter call
	 */
	private static final int FETCH_BATCH_SIZE=50;

	@Inject
	private Provider<JiraClient> clientProvider;

	@Inject
	private Provider<JiraRequirementImporter> importerProvider;

	@Inject
	private BugTrackerFinderService serverService;

	@Inject
	private ConfigurationService confService;

	@Inject
	private CredentialsProvider credentialsProvider;

	@Inject
	private StoredCredentialsManager credentialsManager;

	@Inject
	private ProjectDao projectDao;

	@Inject
	private StoredCredentialsManager storedCredentialsManager;

	@PreAuthorize("hasRole('ROLE_TM_PROJECT_MANAGER') or hasRole('ROLE_ADMIN')")
	public ImportStatus synchronizeProject(Long projectId){

		LOGGER.trace("initiating synchronization");

		//1 : fetch configuration
		Configuration conf = confService.getConfigurationForProject(projectId);

		//2 : create jira client
		LOGGER.trace("initiating synchronization client");
		// This server id chooses both the Jira connection and the server given to the importer.
		Long serverId = conf.getServerId();

		//NOTE that by design , the same client will be used to fetch
		//all the filters, there is currently no pooling/recovery
		//of potential Http errors. To disconnect the JiraClient is mandatory !
		JiraClient client = null;

		try {


			// Created inside the try so that the finally block closes the client once it exists.
			client = createJiraClient(serverId);

			//3 : fetch some metadata from jira and make an
			//"effective configuration" out of it
			LOGGER.trace("fetching metadata and creating effective configuration");
			EffectiveConfiguration effective = client.createEffectiveConfiguration(conf);
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("effective configuration completed as follow : ");
				LOGGER.trace(effective.toString());
			}


			// The query-field set is extended in place with the epic link field when Jira reports
			// one, so fetch requests also ask for it.
			Set<String> jiraFields = effective.getQueryFields();
			if (effective.getEpicLinkId() != null) {
				jiraFields.add(effective.getEpicLinkId());
			}


			//4 : create the importer
			JiraRequirementImporter importer = createImporter(serverId, projectId, effective);


			//5 : create the state and pass it to the importer
			ImporterState state = new ImporterState();

			// The service keeps its own reference to this state and reads the result from it at
			// the end.
			importer.setState(state);


			//6 : process the filters with it
			for (FilterBinding filter : effective.getSortedFilterBindings()) {
				// A RestClientException on one binding is caught per binding, so the remaining
				// bindings are still processed.
				try {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("processing filter binding : "+filter.toString());
					}
					int processed = 0;
					int total = 0;

					do {
						// claim blocks until the page arrives; processed is the start offset of
						// the page requested.
						SearchResult res = client.getIssuesForFilter(filter, jiraFields, processed, FETCH_BATCH_SIZE).claim();
						total = res.getTotal();
						importer.importJiraTickets(res.getIssues(), filter);

						// The counter advances by min(batch size, remaining), not by the number of
						// issues returned. With a total of 120 the offsets are 0, 50 and 100; the
						// third step adds 20, reaching 120 and ending the loop. A total of 0 still
						// makes one request and then stops.
						int incr = Math.min(FETCH_BATCH_SIZE, total - processed);
						processed += incr;

						if (LOGGER.isTraceEnabled()) {
							LOGGER.trace("retrieved "+ processed + " out of "+total + " issues");
						}
						state.setHasAllFetchFailed(false);	// <-- at least one fetch succeeded

					} while (processed < total);

					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("filter "+filter.toString()+ " done processing");
					}

				} catch(RestClientException exception) {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("encountered exception on fetch, which will be added to the synchronization report : ", exception);
					}
					// The failure is recorded in the state, and the failing binding is handed to
					// the importer through setUntouchables before the loop moves on.
					state.setHadFailureOnFilterFetch(true);
					importer.setUntouchables(filter);
				}
			}


			// Runs even when some bindings failed; leftovers are deleted before epics are
			// associated.
			importer.deleteLeftoverRequirements();
			importer.associateEpics();
			return state.toImportStatus();

		} finally {
			// Null when createJiraClient threw before returning.
			if (client != null) {
				client.close();
			}
		}

	}


	private JiraClient createJiraClient(Long serverId) {

		BugTracker server = serverService.findById(serverId);

		Optional<Credentials> maybeCredentials;

		// USER takes the credentials held for the current user, APP_LEVEL the server-wide ones;
		// any other policy throws.
		switch (server.getAuthenticationPolicy()){
		case USER :
			maybeCredentials = credentialsProvider.getCredentials(server);

			// An absent credential throws here, so the get below only runs when a value is
			// present.
			if(!maybeCredentials.isPresent()){
				logAndThrowCredentialsError(server.getName());
			}
			break;
		case APP_LEVEL :
			maybeCredentials = credentialsProvider.getAppLevelCredentials(server);

			if(!maybeCredentials.isPresent()){
				logAndThrowCredentialsError(server.getName());
			}
			break;
		default : throw new RuntimeException("SynchronizationService#createJiraClient : forgot to implement policy "+server.getAuthenticationPolicy().toString());
		}

		Credentials credentials = maybeCredentials.get();

		JiraClient client = clientProvider.get();
		// The client gets its server and credentials before it is returned for any Jira call.
		client.initialize(server, credentials);

		return client;

	}


	private void logAndThrowCredentialsError(String trackerName){

		// Both policies report this same message, which speaks of application-level Basic
		// Authentication.
		String errorMsg = String.format("The configuration for the JIRA server '%s' in Squash TM is incomplete. It is required to configure a Basic Authentication "
				+ " scheme as an application-level credential prior using this plugin", trackerName);
		throw new RuntimeException(errorMsg);
	}

	private JiraRequirementImporter createImporter(Long serverId, Long projectId, EffectiveConfiguration effective) {

		Project project = projectDao.getOne(projectId);
		BugTracker server = serverService.findById(serverId);

		JiraRequirementImporter importer = importerProvider.get();

		importer.setServer(server);
		importer.setProject(project);
		importer.setConfiguration(effective);
		// configure is called only after the server, project and effective configuration have been
		// set.
		importer.configure();

		return importer;
	}

}
