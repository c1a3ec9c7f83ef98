/* Stand-in for EMF Compare, which no registry here serves: merges many differences. */
package org.eclipse.emf.compare.merge;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Diff;

public interface IBatchMerger {

	void copyAllRightToLeft(Iterable<Diff> differences, Monitor monitor);
}
