/*
 * Validation error that hands its message unchanged to PluginValidationException and adds nothing
 * else.
 */
package org.bravibex.tm.plugin.jirareq.exceptions;

import org.bravibex.tm.api.plugin.PluginValidationException;

/**
 * A validation error with a translated message.
 *
 */
public class LocalePluginValidationException extends PluginValidationException {
	public LocalePluginValidationException(String message) {
		super(message);
	}
}
