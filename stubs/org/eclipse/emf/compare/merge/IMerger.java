/* Stand-in for EMF Compare, which no registry here serves: merges one difference. */
package org.eclipse.emf.compare.merge;

import org.eclipse.emf.common.util.Monitor;
import org.eclipse.emf.compare.Diff;

public interface IMerger {

	/**
	 * Applies the right side of the difference to the left side.
	 */
	void copyRightToLeft(Diff diff, Monitor monitor);

	interface Registry {

		IMerger getMerger(Diff diff);
	}

	class RegistryImpl implements Registry {
		private final IMerger merger = new DefaultMerger();

		public static Registry createStandaloneInstance() {
			return new RegistryImpl();
		}

		@Override
		public IMerger getMerger(Diff diff) {
			// Ignores the diff, unlike EMF Compare's ranked lookup.
			return merger;
		}
	}
}
