// Host stand-in: plug-in validation error.
package org.bravibex.tm.api.plugin;

public class PluginValidationException extends RuntimeException {
	public PluginValidationException(String message) {
		super(message);
	}
}
