// Host stand-in: bug tracker finder.
package org.bravibex.tm.service.bugtracker;

import org.bravibex.csp.core.bugtracker.domain.BugTracker;

public interface BugTrackerFinderService {
	BugTracker findById(Long id);
}
