// Host stand-in: project.
package org.bravibex.tm.domain.project;

import java.util.*;

import org.bravibex.tm.domain.requirement.Requirement;

public class Project {
	private String pluginConfiguration;
	private final List<Requirement> requirements = new ArrayList<>();

	public String getPluginConfiguration() { return pluginConfiguration; }
	public void setPluginConfiguration(String pluginConfiguration) { this.pluginConfiguration = pluginConfiguration; }
	public List<Requirement> getRequirements() { return requirements; }
}
