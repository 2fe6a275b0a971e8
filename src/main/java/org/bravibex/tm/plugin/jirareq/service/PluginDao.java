/*
 * Stores a project's Configuration as YAML text on the project and parses it again on every read.
 * Edits to a returned object are therefore lost until storeConfigurationForProject writes them. A
 * project without text gets a new default Configuration.
 */
package org.bravibex.tm.plugin.jirareq.service;

import javax.inject.Inject;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.plugin.jirareq.domain.Configuration;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.introspector.BeanAccess;

/**
 * Keeps a project's {@link Configuration} as YAML on the project; each read gives a fresh object.
 *
 */
@Repository
public class PluginDao {
	@Inject
	private ProjectDao projectDao;

	public Configuration getConfigurationForProject(Long projectId) {
		String text = projectDao.getOne(projectId).getPluginConfiguration();
		return text == null ? new Configuration() : yaml().loadAs(text, Configuration.class);
	}

	public void storeConfigurationForProject(Long projectId, Configuration conf) {
		projectDao.getOne(projectId).setPluginConfiguration(yaml().dumpAsMap(conf));
	}

	private Yaml yaml() {
		Yaml yaml = new Yaml();
		// Field access lets SnakeYAML write and read private fields that have no setters, such as
		// the ids and locked.
		yaml.setBeanAccess(BeanAccess.FIELD);
		return yaml;
	}
}
