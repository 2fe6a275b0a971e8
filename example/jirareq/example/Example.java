// The host's part, and a main that synchronizes a project.
package jirareq.example;

import java.io.File;
import java.util.*;

import org.springframework.context.annotation.*;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.domain.servers.*;
import org.bravibex.tm.plugin.jirareq.domain.*;
import org.bravibex.tm.plugin.jirareq.service.*;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.servers.*;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

@Configuration
@ComponentScan("org.bravibex.tm.plugin.jirareq")
@EnableMethodSecurity
public class Example implements ProjectDao, BugTrackerFinderService, CredentialsProvider, StoredCredentialsManager {
	public final Map<Long, Project> projects = new HashMap<>();
	public final Map<Long, BugTracker> servers = new HashMap<>();
	/**
	 * Both credential maps are keyed by server id, not by user.
	 */
	public final Map<Long, Credentials> userCredentials = new HashMap<>();
	public final Map<Long, Credentials> appLevelCredentials = new HashMap<>();

	public Project getOne(Long id) { return projects.get(id); }
	public BugTracker findById(Long id) { return servers.get(id); }
	/**
	 * An id with no entry gives an empty Optional, and a null server throws NullPointerException
	 * at getId.
	 */
	public Optional<Credentials> getCredentials(BugTracker server) { return Optional.ofNullable(userCredentials.get(server.getId())); }
	public Optional<Credentials> getAppLevelCredentials(BugTracker server) { return Optional.ofNullable(appLevelCredentials.get(server.getId())); }

	/**
	 * Spring takes the bean named messageSource as the context's message source, so the method
	 * name matters. The basename resolves to jirareq/messages properties files on the classpath.
	 */
	@Bean
	public InternationalizationHelper messageSource() {
		InternationalizationHelper helper = new InternationalizationHelper();
		helper.setBasename("jirareq.messages");
		return helper;
	}

	public static void main(String[] args) {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
			Example host = setUp(context, new File(args.length > 0 ? args[0] : "example/jira.yaml"));
			// Runs only after setUp has stored the project, server, credentials and configuration
			// under id 1.
			ImportStatus status = context.getBean(SynchronizationService.class).synchronizeProject(1L);
			System.out.println(status.getStatus() + ": " + status.getRequirementsImported() + " imported, " + status.getRequirementsDeleted() + " deleted");
			// This is the same Project instance that setUp put in, so its list shows the
			// requirements the synchronization left there.
			for (Requirement requirement : host.projects.get(1L).getRequirements()) {
				System.out.println(requirement.getRemoteKey() + " in " + requirement.getPath() + " " + requirement.getFields() + (requirement.getParent() == null ? "" : ", child of " + requirement.getParent().getRemoteKey()));
			}
		}
	}

	/** Logs in an admin; project 1 gets DEMO's issues from server 1 on that data. */
	public static Example setUp(AnnotationConfigApplicationContext context, File data) {
		// The admin authentication goes onto the thread's security context before any service
		// call, since method security is enabled.
		login("ROLE_ADMIN");
		// getBean returns the context's own instance, so the entries put into it are the ones the
		// scanned components read.
		Example host = context.getBean(Example.class);
		host.projects.put(1L, new Project());
		// The server URL is the data file's file: URI, and the APP_LEVEL policy matches the
		// credentials stored next under the same id 1.
		host.servers.put(1L, new BugTracker(1L, "Jira", data.toURI().toString(), AuthenticationPolicy.APP_LEVEL));
		host.appLevelCredentials.put(1L, new Credentials("jira", "secret"));
		ConfigurationService configuration = context.getBean(ConfigurationService.class);
		configuration.setServerId(1L, 1L);
		addFilter(configuration, "DEMO");
		// Pairs Jira's Priority field with the host field criticality. The value mapping below
		// then turns Highest into CRITICAL and High into MAJOR.
		FieldMapping mapping = new FieldMapping();
		mapping.setSquashField("criticality");
		mapping.setJiraField("Priority");
		configuration.addFieldMapping(1L, mapping);
		configuration.updateValueMappings(1L, "criticality: {Highest: CRITICAL, High: MAJOR}");
		return host;
	}

	public static void login(String role) {
		// The role serves as both the principal name and the only authority, and passing
		// authorities marks the token as authenticated.
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(role, null, role));
	}

	public static FilterBinding addFilter(ConfigurationService configuration, String key) {
		FilterBinding filter = new FilterBinding();
		filter.setKey(key);
		// Example: key DEMO gives path Jira/DEMO, and the filter is always added to project 1.
		filter.setPath("Jira/" + key);
		configuration.addFilter(1L, filter);
		return filter;
	}
}
