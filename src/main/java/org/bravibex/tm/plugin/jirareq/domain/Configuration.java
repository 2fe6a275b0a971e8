/*
 * Holds one project's synchronization settings, which PluginDao writes and reads field by field as
 * YAML. A new instance starts with one locked mapping, with the fixed id name, from the Jira
 * summary to the requirement name. The add methods never check for duplicates, so callers must
 * test hasFilterBinding or hasFieldMapping first. An unknown id finds and removes nothing.
 */
package org.bravibex.tm.plugin.jirareq.domain;

import java.util.*;

import org.apache.commons.lang.StringUtils;

/**
 * A project's synchronization settings; a new one maps the name from the summary, locked.
 *
 */
public class Configuration {
	private Long serverId;
	private List<FilterBinding> filterBindings = new ArrayList<>();
	private List<FieldMapping> fieldMappings = new ArrayList<>();
	private String yamlFieldvalueMapping = "";

	public Configuration() {
		FieldMapping name = FieldMapping.byId("name");
		name.setSquashField("name");
		name.setJiraField("summary");
		// The field has no setter, so only code in the domain package can lock a mapping.
		name.locked = true;
		fieldMappings.add(name);
	}

	public Long getServerId() { return serverId; }
	public void setServerId(Long serverId) { this.serverId = serverId; }
	public List<FilterBinding> getFilterBindings() { return filterBindings; }
	public List<FieldMapping> getFieldMappings() { return fieldMappings; }
	public String getYamlFieldvalueMapping() { return yamlFieldvalueMapping; }
	public void setYamlFieldvalueMapping(String yamlFieldvalueMapping) { this.yamlFieldvalueMapping = yamlFieldvalueMapping; }

	/** Whether another binding has the same project key and filter. */
	public boolean hasFilterBinding(FilterBinding binding) {
		// Keys are compared with equals and filters with StringUtils.equals, so two bindings
		// without a filter match, while a null filter and an empty one do not.
		return filterBindings.stream().anyMatch(other -> other.getKey().equals(binding.getKey()) && StringUtils.equals(other.getFilter(), binding.getFilter()));
	}

	public void addFilterBinding(FilterBinding binding) {
		filterBindings.add(binding);
	}

	public FilterBinding removeFilterBinding(String id) {
		FilterBinding binding = filterBindings.stream().filter(b -> b.getId().equals(id)).findFirst().orElse(null);
		filterBindings.remove(binding);
		return binding;
	}

	public FilterBinding removeFilterBinding(FilterBinding binding) {
		return removeFilterBinding(binding.getId());
	}

	public boolean hasFieldMapping(FieldMapping mapping) {
		return hasFieldMapping(mapping.getSquashField());
	}

	public boolean hasFieldMapping(String squashField) {
		return fieldMappings.stream().anyMatch(mapping -> mapping.getSquashField().equals(squashField));
	}

	public FieldMapping getFieldMapping(String id) {
		return fieldMappings.stream().filter(mapping -> mapping.getId().equals(id)).findFirst().orElse(null);
	}

	public void addFieldMapping(FieldMapping mapping) {
		fieldMappings.add(mapping);
	}

	public void removeFieldMapping(FieldMapping mapping) {
		// FieldMapping does not override equals, so only this very instance is removed, not an
		// equal copy read separately.
		fieldMappings.remove(mapping);
	}
}
