/*
 * Validation error for a value mapping, which passes its message unchanged to
 * PluginValidationException.
 */
package org.bravibex.tm.plugin.jirareq.exceptions;

import org.bravibex.tm.api.plugin.PluginValidationException;

/**
 * A value mapping that is not YAML, with a translated message.
 *
 */
public class YAMLValidationException extends PluginValidationException {
	public YAMLValidationException(String message) {
		super(message);
	}
}
