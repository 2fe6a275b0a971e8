// Host stand-in: project repository.
package org.bravibex.tm.service.internal.repository;

import org.bravibex.tm.domain.project.Project;

public interface ProjectDao {
	Project getOne(Long id);
}
