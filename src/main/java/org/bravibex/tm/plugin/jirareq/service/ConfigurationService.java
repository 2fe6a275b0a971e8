/*
 * Reads, edits and writes back the per-project configuration of the Jira requirement plugin. Each
 * public method loads the project's Configuration through the DAO and changes one thing: the
 * server id, the filter bindings, the field mappings or the YAML value mapping. It then stores the
 * whole object with storeConfigurationForProject. Every public method requires the admin or
 * project-manager role, and a validation failure throws before the store call. The id-based
 * removal methods turn ids into objects with byId and delegate to the collection-based ones, and
 * the three filter updaters share modifyFilterAttribute through an AttributeModifier callback.
 */
package org.bravibex.tm.plugin.jirareq.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.plugin.jirareq.domain.Configuration;
import org.bravibex.tm.plugin.jirareq.domain.FieldMapping;
import org.bravibex.tm.plugin.jirareq.domain.FilterBinding;
import org.bravibex.tm.plugin.jirareq.exceptions.LocalePluginValidationException;
import org.bravibex.tm.plugin.jirareq.exceptions.YAMLValidationException;
import org.bravibex.tm.web.i18n.InternationalizationHelper;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.MarkedYAMLException;

/**
 * Service for manipulating the {@link Configuration}s.
 *
 */
@Service("squash.tm.plugin.jirareq.configurationService")
@Transactional
public class ConfigurationService {
	/**
	 * Spring Security expression placed on every public method below; holding either role is
	 * enough.
	 */
	private static final String PROJECT_LEADER_OR_ADMIN = "hasRole('ROLE_ADMIN') or hasRole('ROLE_TM_PROJECT_MANAGER')";

	@Inject
	private PluginDao dao;

	@Inject
	private InternationalizationHelper inHelper;

	//------------------ general configuration ----------------

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public Configuration getConfigurationForProject(Long projectId){

		return dao.getConfigurationForProject(projectId);

	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void setServerId(Long projectId, Long serverId){

		// Read-modify-write: the whole configuration is reloaded and stored again with only the
		// server id changed.
		Configuration conf = dao.getConfigurationForProject(projectId);
		conf.setServerId(serverId);
		dao.storeConfigurationForProject(projectId, conf);

	}

	// -------------------- filters ---------------------------

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void addFilter(Long projectId, FilterBinding filter) {

		Configuration conf = dao.getConfigurationForProject(projectId);

		// A key that StringUtils.isBlank rejects (null, empty or whitespace) is refused before the
		// duplicate check; both messages are resolved in the locale of the current request.
		if (StringUtils.isBlank(filter.getKey())) {
			throw new PluginValidationException(inHelper.internationalize("henix.jirareq.filters.dialog.add.projectempty", LocaleContextHolder.getLocale()));
		} else if (conf.hasFilterBinding(filter)) {
			throw new PluginValidationException(inHelper.internationalize("henix.jirareq.filters.dialog.add.nonunique", LocaleContextHolder.getLocale()));
		}

		// Reached only when both checks pass, so nothing is stored for a rejected binding.
		conf.addFilterBinding(filter);
		dao.storeConfigurationForProject(projectId, conf);

	}


	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void removeFilters(Long projectId, Collection<FilterBinding> toremove) {

		Configuration conf = dao.getConfigurationForProject(projectId);

		// Every removal is applied to the one loaded configuration, which is then stored once
		// rather than once per element.
		for (FilterBinding f : toremove) {
			conf.removeFilterBinding(f);
		}

		dao.storeConfigurationForProject(projectId, conf);
	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void removeFiltersById(Long projectId, Collection<String> filterIds) {

		// Each id is turned into a binding through byId, so removal by id and removal by object
		// end in the same single store call.
		Collection<FilterBinding> toremove = new HashSet<>();

		for (String id : filterIds) {
			FilterBinding filter = FilterBinding.byId(id);
			toremove.add(filter);
		}

		removeFilters(projectId, toremove);

	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateFilterKey(Long projectId, String filterId, String newKey) {

		// The callback only sets the key; lookup, validation and storing happen in
		// modifyFilterAttribute.
		modifyFilterAttribute(projectId, filterId, newKey, new AttributeModifier() {
			@Override
			public void modify(FilterBinding filter, String value) {
				filter.setKey(value);
			}
		});
	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateFilterFilter(Long projectId, String filterId, String newFilter) {

		modifyFilterAttribute(projectId, filterId, newFilter, new AttributeModifier() {
			@Override
			public void modify(FilterBinding filter, String value) {
				filter.setFilter(value);
			}
		});
	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateFilterPath(Long projectId, String filterId, String newPath) {

		modifyFilterAttribute(projectId, filterId, newPath, new AttributeModifier() {
			@Override
			public void modify(FilterBinding filter, String value) {
				filter.setPath(value);
			}
		});
	}

	/**
	 * Callback that applies one attribute change to a binding already taken out of the
	 * configuration.
	 */
	private interface AttributeModifier {
		void modify(FilterBinding filter, String value);
	}

	private void modifyFilterAttribute(Long projectId, String filterId, String newValue, AttributeModifier action) {

		Configuration conf = dao.getConfigurationForProject(projectId);

		// The binding is removed before it is edited, so the hasFilterBinding check below compares
		// it only with the other bindings and cannot match itself.
		FilterBinding filter = conf.removeFilterBinding(filterId);

		// An unknown filter id fails here with a localized validation error, before any change is
		// made.
		if (filter == null) {
			throw new LocalePluginValidationException(inHelper.internationalize("henix.jirareq.filters.dialog.add.pathinvalid", LocaleContextHolder.getLocale()));
		}

		// The change is applied to the removed instance, which is the one added back below.
		action.modify(filter, newValue);

		// Same checks as addFilter, but thrown as LocalePluginValidationException; on failure
		// nothing is stored, so the persisted configuration still holds the unedited binding.
		if (StringUtils.isBlank(filter.getKey())) {
			throw new LocalePluginValidationException(inHelper.internationalize("henix.jirareq.filters.dialog.add.projectempty", LocaleContextHolder.getLocale()));
		} else if (conf.hasFilterBinding(filter)) {
			throw new LocalePluginValidationException(inHelper.internationalize("henix.jirareq.filters.dialog.add.nonunique", LocaleContextHolder.getLocale()));
		}

		conf.addFilterBinding(filter);
		dao.storeConfigurationForProject(projectId, conf);

	}


	//--------------------- field mappings ------------------------



	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void addFieldMapping(Long projectId, FieldMapping mapping) {

		Configuration conf = dao.getConfigurationForProject(projectId);
		// A mapping judged a duplicate by hasFieldMapping is refused; the message includes its
		// Squash field, and "field mapping invalid" is the fallback text when the key has no
		// translation.
		if (conf.hasFieldMapping(mapping)) {
			throw new PluginValidationException(inHelper.getMessage("henix.jirareq.mappings.add.invalid", new Object[] { mapping.getSquashField() }, "field mapping invalid", LocaleContextHolder.getLocale()));
		} else {
			conf.addFieldMapping(mapping);
			dao.storeConfigurationForProject(projectId, conf);

		}
	}


	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void removeFieldMappings(Long projectId, Collection<FieldMapping> mappings) {

		Configuration conf = dao.getConfigurationForProject(projectId);

		for (FieldMapping map : mappings) {
			// The passed mappings only supply ids; the stored instance is looked up, and ids with
			// no match or with a locked mapping are skipped without error.
			FieldMapping realItem = conf.getFieldMapping(map.getId());
			if (realItem != null && ! realItem.isLocked()) {
				conf.removeFieldMapping(realItem);
			}
		}
		dao.storeConfigurationForProject(projectId, conf);
	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void removeFieldMappingsByIds(Long projectId, Collection<String> ids) {

		Collection<FieldMapping> keys = new ArrayList<>(ids.size());

		for (String id : ids) {
			// Each id becomes a mapping whose only use in removeFieldMappings is its getId value.
			FieldMapping key = FieldMapping.byId(id);
			keys.add(key);
		}

		removeFieldMappings(projectId, keys);

	}

	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateFieldMappingSquashField(Long projectId, String mappingId, String newValue) {

		Configuration conf = dao.getConfigurationForProject(projectId);
		FieldMapping mapping = conf.getFieldMapping(mappingId);

		// Check order matters. Setting a mapping's Squash field to its current value returns
		// without storing; this has to come first, or the duplicate check would reject the
		// mapping's own name. With a null mapping the duplicate check still runs first, so an
		// unknown id paired with a taken name reports a duplicate, not an unknown mapping.
		if (mapping != null && mapping.getSquashField().equals(newValue)) {
			return;
		} else if (conf.hasFieldMapping(newValue)) {
			throw new PluginValidationException(inHelper.getMessage("henix.jirareq.mappings.add.invalid", new Object[] { newValue }, "field mapping invalid", LocaleContextHolder.getLocale()));
		} else if (mapping == null) {
			throw new PluginValidationException("unknown field mapping '"+mappingId+"' !");
		} else if (mapping.isLocked()) {
			// A locked mapping raises a plain RuntimeException, not a validation error.
			throw new RuntimeException("atempted to modify a locked field mapping '"+mappingId+"' !");
		} else {
			// The mapping is changed in place inside the loaded configuration, and then that
			// configuration is stored.
			mapping.setSquashField(newValue);
			dao.storeConfigurationForProject(projectId, conf);
		}
	}



	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateFieldMappingJiraField(Long projectId, String mappingId, String newValue) {

		Configuration conf = dao.getConfigurationForProject(projectId);
		FieldMapping mapping = conf.getFieldMapping(mappingId);

		// Only existence and the lock are checked; unlike the Squash field, the Jira field gets no
		// uniqueness check.
		if (mapping == null) {
			throw new PluginValidationException("unknown field mapping '"+mappingId+"' !");
		} else if (mapping.isLocked()) {
			throw new RuntimeException("atempted to modify a locked field mapping '"+mappingId+"' !");
		}

		mapping.setJiraField(newValue);
		dao.storeConfigurationForProject(projectId, conf);

	}

	//--------------------- value mapping -----------------------------------

	/*
	 * The new value mapping is rejected if it cannot be parsed as YAML.
	 */
	@PreAuthorize(PROJECT_LEADER_OR_ADMIN)
	public void updateValueMappings(Long projectId, String newValueMapping){

		try{
			// The text is parsed only to validate it; the parsed result is discarded and the raw
			// string is stored.
			Yaml yaml = new Yaml(new SafeConstructor());
			yaml.load(newValueMapping);
		}
		catch(MarkedYAMLException ex){
			String parseError = ex.getMessage();
			String msg = inHelper.getMessage("henix.jirareq.valuemappings.invalid", new Object[] { parseError }, "Value mapping is invalid, check again your YAML syntax", LocaleContextHolder.getLocale());
			throw new YAMLValidationException(msg);
		}

		// The configuration is loaded only after the YAML has been accepted.
		Configuration conf = dao.getConfigurationForProject(projectId);
		conf.setYamlFieldvalueMapping(newValueMapping);
		dao.storeConfigurationForProject(projectId, conf);

	}



}
