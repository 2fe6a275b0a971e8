// Host stand-in: bug tracker server.
package org.bravibex.csp.core.bugtracker.domain;

import org.bravibex.tm.domain.servers.AuthenticationPolicy;

public class BugTracker {
	private final Long id;
	private final String name;
	private final String url;
	private final AuthenticationPolicy authenticationPolicy;

	public BugTracker(Long id, String name, String url, AuthenticationPolicy authenticationPolicy) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.authenticationPolicy = authenticationPolicy;
	}

	public Long getId() { return id; }
	public String getName() { return name; }
	public String getUrl() { return url; }
	public AuthenticationPolicy getAuthenticationPolicy() { return authenticationPolicy; }
}
