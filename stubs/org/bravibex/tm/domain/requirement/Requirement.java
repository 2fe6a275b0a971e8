// Host stand-in: requirement.
package org.bravibex.tm.domain.requirement;

import java.util.*;

public class Requirement {
	private final Long serverId;
	private final String remoteKey;
	private String path;
	private final Map<String, Object> fields = new HashMap<>();
	private Requirement parent;

	public Requirement(Long serverId, String remoteKey) {
		this.serverId = serverId;
		this.remoteKey = remoteKey;
	}

	public Long getServerId() { return serverId; }
	public String getRemoteKey() { return remoteKey; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public Map<String, Object> getFields() { return fields; }
	public Requirement getParent() { return parent; }
	public void setParent(Requirement parent) { this.parent = parent; }
}
