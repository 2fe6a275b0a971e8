/*
 * Drives the configuration and synchronization services through a Spring context built from
 * Example, against a YAML data file that the Jira client reads. JUnit 4 makes a new instance for
 * each test, so each test gets a new context, a freshly written data file, and a project with one
 * DEMO filter and the criticality mapping. assertRefused checks that a refused call leaves the
 * stored configuration text unchanged. assertSynchronized compares the status, both counts and the
 * number of requirements in one assertion.
 */
package org.bravibex.tm.plugin.jirareq.service;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.bravibex.tm.plugin.jirareq.domain.ImportStatus.Status.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jirareq.example.Example;

import org.junit.*;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.servers.*;
import org.bravibex.tm.plugin.jirareq.domain.*;

public class ServicesTest {
	private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
	private final ConfigurationService configuration = context.getBean(ConfigurationService.class);
	private final SynchronizationService sync = context.getBean(SynchronizationService.class);
	private Example host;
	private Project project;
	private List<Requirement> requirements;
	private String demo;

	@Before
	public void setUp() throws Exception {
		// The data holds OTHER-1 and DEMO-1 to DEMO-60. Even-numbered issues have priority High
		// and odd ones Low, 30 of each, and only DEMO-2 has an epic link, to DEMO-1.
		String data = "fields: [{id: summary, name: Summary}, {id: priority, name: Priority}, {id: cf_1, name: Epic Link}]\nissues:\n- {key: OTHER-1}\n";
		for (int i = 1; i <= 60; i++) {
			data += "- {key: DEMO-" + i + ", summary: S" + i + ", priority: " + (i % 2 == 0 ? "High" : "Low") + (i == 2 ? ", cf_1: DEMO-1" : "") + "}\n";
		}
		File file = new File("target/jira-test.yaml");
		Files.write(file.toPath(), data.getBytes());
		host = Example.setUp(context, file);
		project = host.projects.get(1L);
		requirements = project.getRequirements();
		// The id of the DEMO filter that Example.setUp added.
		demo = conf().getFilterBindings().get(0).getId();
	}

	/**
	 * Each call reads a fresh copy, so changing the result stores nothing.
	 */
	private Configuration conf() {
		return configuration.getConfigurationForProject(1L);
	}

	/** The call fails with that message and stores nothing. */
	private void assertRefused(String message, Runnable call) {
		String stored = project.getPluginConfiguration();
		assertTrue(assertThrows(RuntimeException.class, call::run).getMessage().startsWith(message));
		assertEquals(stored, project.getPluginConfiguration());
	}

	private FilterBinding filter(String key) {
		return Example.addFilter(configuration, key);
	}

	private void assertSynchronized(ImportStatus.Status status, int imported, int deleted, int left) {
		ImportStatus result = sync.synchronizeProject(1L);
		assertEquals(asList(status, imported, deleted, left), asList(result.getStatus(), result.getRequirementsImported(), result.getRequirementsDeleted(), requirements.size()));
	}

	@Test
	public void storesTheServerForManagersOnly() {
		Example.login("ROLE_TM_PROJECT_MANAGER");
		assertEquals(Long.valueOf(1L), conf().getServerId());
		Example.login("ROLE_USER");
		assertRefused("Access Denied", () -> conf());
	}

	@Test
	public void addsUpdatesAndRemovesFiltersUnlessUnknownBlankOrDuplicate() {
		FilterBinding other = filter("OTHER");
		assertRefused("The project key", () -> filter(" "));
		// DEMO without a filter already exists, so a second one is refused.
		assertRefused("That filter exists", () -> filter("DEMO"));
		// Changing DEMO's key to OTHER would duplicate the OTHER binding, since neither has a
		// filter. It is refused here but allowed below once DEMO has the filter x = y.
		assertRefused("That filter exists", () -> configuration.updateFilterKey(1L, demo, "OTHER"));
		assertRefused("The project key", () -> configuration.updateFilterKey(1L, demo, ""));
		assertRefused("The filter path", () -> configuration.updateFilterPath(1L, "unknown", "Jira"));
		configuration.updateFilterFilter(1L, demo, "x = y");
		configuration.updateFilterKey(1L, demo, "OTHER");
		configuration.updateFilterPath(1L, demo, "New");
		// Removing from a fresh copy only fetches the stored binding; nothing is stored.
		FilterBinding stored = conf().removeFilterBinding(demo);
		assertEquals(asList("OTHER", "x = y", "New"), asList(stored.getKey(), stored.getFilter(), stored.getPath()));
		configuration.removeFiltersById(1L, asList(other.getId(), demo));
		assertTrue(conf().getFilterBindings().isEmpty());
	}

	@Test
	public void changesUnlockedMappingsOfFreeFieldsAndValueMappingsOfValidYaml() {
		// Index 1 is the criticality mapping from Example.setUp, after the locked name mapping, so
		// adding it again repeats its requirement field.
		assertRefused("The field criticality is mapped", () -> configuration.addFieldMapping(1L, conf().getFieldMappings().get(1)));
		String criticality = conf().getFieldMappings().get(1).getId();
		// Setting a mapping's requirement field to its current name is accepted.
		configuration.updateFieldMappingSquashField(1L, criticality, "criticality");
		assertRefused("The field name is mapped", () -> configuration.updateFieldMappingSquashField(1L, criticality, "name"));
		assertRefused("atempted to modify a locked", () -> configuration.updateFieldMappingSquashField(1L, "name", "title"));
		assertRefused("atempted to modify a locked", () -> configuration.updateFieldMappingJiraField(1L, "name", "x"));
		assertRefused("unknown", () -> configuration.updateFieldMappingSquashField(1L, "x", "x"));
		assertRefused("unknown", () -> configuration.updateFieldMappingJiraField(1L, "x", "x"));
		configuration.updateFieldMappingSquashField(1L, criticality, "category");
		configuration.updateFieldMappingJiraField(1L, criticality, "Component");
		FieldMapping stored = conf().getFieldMapping(criticality);
		assertEquals(asList("category", "Component"), asList(stored.getSquashField(), stored.getJiraField()));
		// The unknown id among the three does not make the call fail.
		configuration.removeFieldMappingsByIds(1L, asList("name", criticality, "unknown"));
		assertEquals(1, conf().getFieldMappings().size());
		assertRefused("Invalid YAML: while parsing", () -> configuration.updateValueMappings(1L, "{a: 1"));
	}

	@Test
	public void takesTheCredentialsOfTheServerPolicy() {
		// The same server, now under the USER policy, has no user credentials yet, so
		// synchronizing is refused.
		host.servers.put(1L, new BugTracker(1L, "Jira", host.servers.get(1L).getUrl(), AuthenticationPolicy.USER));
		assertRefused("The configuration for the JIRA server 'Jira' ", () -> sync.synchronizeProject(1L));
		host.userCredentials.put(1L, new Credentials("me", "secret"));
		// OTHER-1 is outside the DEMO project, so only the 60 DEMO issues are imported.
		assertSynchronized(SUCCESS, 60, 0, 60);
	}

	@Test
	public void importsEveryIssueOnceUnderItsEpicAndUpdatesItNextTime() {
		assertSynchronized(SUCCESS, 60, 0, 60);
		Requirement last = requirements.get(59);
		last.getFields().put("name", "changed");
		// The second run counts the 60 existing requirements as imported again and overwrites the
		// local change to the name.
		assertSynchronized(SUCCESS, 60, 0, 60);
		// DEMO-60 has priority High, mapped to MAJOR; DEMO-1 has Low, which no mapping changes;
		// DEMO-2 lies under DEMO-1, and DEMO-3 under nothing.
		assertEquals(asList(last, "DEMO-60", "Jira/DEMO", "S60", "MAJOR", "Low", requirements.get(0), null), asList(requirements.get(59), last.getRemoteKey(), last.getPath(), last.getFields().get("name"),
				last.getFields().get("criticality"), requirements.get(0).getFields().get("criticality"), requirements.get(1).getParent(), requirements.get(2).getParent()));
	}

	@Test
	public void deletesTheRequirementsOfIssuesThatNoLongerMatchUnlessTheFetchFailed() {
		configuration.updateFilterFilter(1L, demo, "Priority = High");
		// Only the 30 even-numbered issues match.
		assertSynchronized(SUCCESS, 30, 0, 30);
		configuration.updateFilterFilter(1L, demo, "Priority = Low");
		// The 30 odd issues are imported, and the 30 even ones, no longer matched, are deleted.
		assertSynchronized(SUCCESS, 30, 30, 30);
		configuration.updateFilterKey(1L, demo, "GONE");
		// No project GONE is found, so the only fetch fails. The requirements keep their path
		// Jira/DEMO, so they are spared.
		assertSynchronized(FAILURE, 0, 0, 30);
		filter("OTHER");
		// OTHER-1 is imported under Jira/OTHER while the GONE fetch still fails, so the run is
		// PARTIAL.
		assertSynchronized(PARTIAL, 1, 0, 31);
	}

}
