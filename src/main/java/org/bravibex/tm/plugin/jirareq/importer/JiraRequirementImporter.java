/*
 * Reconciles the project's requirements with the issues of one synchronization. After the four
 * setters, configure gathers the server's existing requirements as leftovers. Each page of issues
 * then moves matches into imported or creates new requirements, and setUntouchables spares the
 * folders of failed filters. deleteLeftoverRequirements and associateEpics must wait until every
 * page is in, since a match or an epic may come later. Prototype scope gives each synchronization
 * empty maps.
 */
package org.bravibex.tm.plugin.jirareq.importer;

import java.util.*;

import jirareq.com.atlassian.jira.rest.client.api.domain.*;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.domain.BugTracker;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.requirement.Requirement;
import org.bravibex.tm.plugin.jirareq.domain.FilterBinding;
import org.bravibex.tm.plugin.jirareq.service.EffectiveConfiguration;

/**
 * Turns the Jira issues of one synchronization into the project's requirements.
 *
 */
@Component
@Scope("prototype")
public class JiraRequirementImporter {
	private BugTracker server;
	private Project project;
	private EffectiveConfiguration configuration;
	private ImporterState state;

	/* by issue key: the server's requirements that no issue matched yet, and those matched */
	private final Map<String, Requirement> leftovers = new HashMap<>();
	private final Map<String, Requirement> imported = new HashMap<>();

	/* requirement -> key of its epic, or null */
	private final Map<Requirement, Object> epicLinks = new HashMap<>();

	public void setServer(BugTracker server) { this.server = server; }
	public void setProject(Project project) { this.project = project; }
	public void setConfiguration(EffectiveConfiguration configuration) { this.configuration = configuration; }
	public void setState(ImporterState state) { this.state = state; }

	public void configure() {
		project.getRequirements().stream().filter(requirement -> server.getId().equals(requirement.getServerId())).forEach(requirement -> leftovers.put(requirement.getRemoteKey(), requirement));
	}

	public void importJiraTickets(Iterable<Issue> issues, FilterBinding filter) {
		for (Issue issue : issues) {
			// An issue met earlier in this run, on another page or through another filter, is
			// taken from imported, so it stays one requirement and takes the later filter's path.
			Requirement requirement = leftovers.containsKey(issue.getKey()) ? leftovers.remove(issue.getKey()) : imported.get(issue.getKey());
			if (requirement == null) {
				requirement = new Requirement(server.getId(), issue.getKey());
				project.getRequirements().add(requirement);
			}
			requirement.setPath(filter.getPath());
			for (Map.Entry<String, String> field : configuration.getFieldIds().entrySet()) {
				// Only resolved fields are written. A missing field gives null, and values pass
				// through the value mapping, so High becomes MAJOR while Low stays Low.
				requirement.getFields().put(field.getKey(), configuration.mapValue(field.getKey(), valueOf(issue, field.getValue())));
			}
			epicLinks.put(requirement, valueOf(issue, configuration.getEpicLinkId()));
			// Counts each key once per run, existing requirements included, so a repeated
			// synchronization of 60 issues again reports 60.
			if (imported.put(issue.getKey(), requirement) == null) {
				state.requirementsImported++;
			}
		}
	}

	private Object valueOf(Issue issue, String fieldId) {
		IssueField field = issue.getField(fieldId);
		return field == null ? null : field.getValue();
	}

	/** Keeps from deletion the requirements at the path of a filter whose fetch failed. */
	public void setUntouchables(FilterBinding filter) {
		leftovers.values().removeIf(requirement -> filter.getPath().equals(requirement.getPath()));
	}

	public void deleteLeftoverRequirements() {
		project.getRequirements().removeAll(leftovers.values());
		state.requirementsDeleted += leftovers.size();
	}

	public void associateEpics() {
		// A null epic key, or one not imported in this run, leaves the parent as it was; DEMO-2,
		// linked to DEMO-1, gets DEMO-1's requirement as its parent.
		epicLinks.forEach((requirement, epic) -> requirement.setParent(imported.getOrDefault(epic, requirement.getParent())));
	}
}
