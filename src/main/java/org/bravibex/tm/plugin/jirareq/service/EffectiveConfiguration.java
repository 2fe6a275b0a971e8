/*
 * Resolves a Configuration against the fields Jira reports, once per synchronization. Mappings get
 * Jira field ids, the Epic Link field id is found by name, and the YAML value mapping is parsed.
 * The importer then reads the field ids, the epic link id and the mapped values from it.
 */
package org.bravibex.tm.plugin.jirareq.service;

import java.util.*;
import java.util.stream.Collectors;

import jirareq.com.atlassian.jira.rest.client.api.domain.Field;

import org.bravibex.tm.plugin.jirareq.domain.*;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * A {@link Configuration} resolved against the fields that Jira knows.
 *
 */
public class EffectiveConfiguration {
	private final Configuration conf;

	/* requirement field -> Jira field id */
	private final Map<String, String> fieldIds = new HashMap<>();

	/* requirement field -> (Jira value -> requirement value) */
	private final Map<String, Map<Object, Object>> valueMapping;

	private String epicLinkId;

	public EffectiveConfiguration(Configuration conf, Iterable<Field> jiraFields) {
		this.conf = conf;
		for (Field field : jiraFields) {
			if ("Epic Link".equals(field.getName())) {
				epicLinkId = field.getId();
			}
			for (FieldMapping mapping : conf.getFieldMappings()) {
				// A mapping matches by Jira id or by display name, so Priority resolves to the id
				// priority; if two Jira fields match, the later one wins.
				if (field.getId().equals(mapping.getJiraField()) || field.getName().equals(mapping.getJiraField())) {
					fieldIds.put(mapping.getSquashField(), field.getId());
				}
			}
		}
		Map<String, Map<Object, Object>> parsed = new Yaml(new SafeConstructor()).load(conf.getYamlFieldvalueMapping());
		// Empty mapping text loads as null, which becomes an empty map, so mapValue returns every
		// value unchanged.
		valueMapping = parsed == null ? new HashMap<>() : parsed;
	}

	public Set<String> getQueryFields() { return new HashSet<>(fieldIds.values()); }
	public String getEpicLinkId() { return epicLinkId; }
	public Map<String, String> getFieldIds() { return fieldIds; }

	public List<FilterBinding> getSortedFilterBindings() {
		// Sorted by path: Jira/A comes before Jira/B, so an issue in both filters ends under
		// Jira/B.
		return conf.getFilterBindings().stream().sorted(Comparator.comparing(FilterBinding::getPath)).collect(Collectors.toList());
	}

	public Object mapValue(String squashField, Object jiraValue) {
		return valueMapping.getOrDefault(squashField, Collections.emptyMap()).getOrDefault(jiraValue, jiraValue);
	}
}
