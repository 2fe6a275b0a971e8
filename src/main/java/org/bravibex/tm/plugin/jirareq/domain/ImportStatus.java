/*
 * Immutable result of one synchronization: its status and how many requirements it imported and
 * deleted.
 */
package org.bravibex.tm.plugin.jirareq.domain;

/**
 * Outcome of a synchronization.
 *
 */
public class ImportStatus {
	/**
	 * ImporterState picks FAILURE when every fetch failed, PARTIAL when only some failed, and
	 * SUCCESS otherwise.
	 */
	public enum Status {
		SUCCESS, PARTIAL, FAILURE
	}

	private final Status status;
	private final int requirementsImported;
	private final int requirementsDeleted;

	public ImportStatus(Status status, int requirementsImported, int requirementsDeleted) {
		this.status = status;
		this.requirementsImported = requirementsImported;
		this.requirementsDeleted = requirementsDeleted;
	}

	public Status getStatus() { return status; }
	public int getRequirementsImported() { return requirementsImported; }
	public int getRequirementsDeleted() { return requirementsDeleted; }
}
