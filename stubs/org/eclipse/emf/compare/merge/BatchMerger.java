/* Stand-in for EMF Compare, which no registry here serves: merges differences, requirements first. */
package org.eclipse.emf.compare.merge;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Diff;

public class BatchMerger implements IBatchMerger {
	private final IMerger.Registry registry;

	public BatchMerger(IMerger.Registry registry) {
		this.registry = registry;
	}

	/**
	 * Merges each difference once, after the differences it requires; discarded ones are skipped.
	 */
	@Override
	public void copyAllRightToLeft(Iterable<Diff> differences, Monitor monitor) {
		Set<Diff> merged = new HashSet<>();
		for (Diff diff : differences) {
			merge(diff, merged, monitor);
		}
	}

	private void merge(Diff diff, Set<Diff> merged, Monitor monitor) {
		if (merged.add(diff)) {
			for (Diff require : diff.getRequires()) {
				merge(require, merged, monitor);
			}
			if (!diff.isDiscarded()) {
				registry.getMerger(diff).copyRightToLeft(diff, monitor);
			}
		}
	}
}
