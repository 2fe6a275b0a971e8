/*
 * Collects what a synchronization did: JiraRequirementImporter raises the two counters, and the
 * caller sets the fetch flags. hasAllFetchFailed starts true, so a run that never clears it
 * reports FAILURE even when the other flag stays false.
 */
package org.bravibex.tm.plugin.jirareq.importer;

import static org.bravibex.tm.plugin.jirareq.domain.ImportStatus.Status.*;

import org.bravibex.tm.plugin.jirareq.domain.ImportStatus;

/**
 * What a synchronization has done so far.
 *
 */
public class ImporterState {
	private boolean hasAllFetchFailed = true;
	private boolean hadFailureOnFilterFetch;
	int requirementsImported;
	int requirementsDeleted;

	public void setHasAllFetchFailed(boolean hasAllFetchFailed) { this.hasAllFetchFailed = hasAllFetchFailed; }
	public void setHadFailureOnFilterFetch(boolean hadFailureOnFilterFetch) { this.hadFailureOnFilterFetch = hadFailureOnFilterFetch; }

	public ImportStatus toImportStatus() {
		return new ImportStatus(hasAllFetchFailed ? FAILURE : hadFailureOnFilterFetch ? PARTIAL : SUCCESS, requirementsImported, requirementsDeleted);
	}
}
