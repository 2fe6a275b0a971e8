// Host stand-in: authentication policies.
package org.bravibex.tm.domain.servers;

public enum AuthenticationPolicy {
	USER, APP_LEVEL
}
