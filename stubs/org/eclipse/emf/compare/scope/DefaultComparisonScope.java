/* Stand-in for EMF Compare, which no registry here serves: a two-way scope of two objects. */
package org.eclipse.emf.compare.scope;

import org.eclipse.emf.common.notify.Notifier;

public class DefaultComparisonScope implements IComparisonScope {
	private final Notifier left;
	private final Notifier right;

	/**
	 * Only two-way comparisons are made here, so the origin is not kept.
	 */
	public DefaultComparisonScope(Notifier left, Notifier right, Notifier origin) {
		// EMF Compare itself keeps the origin.
		this.left = left;
		this.right = right;
	}

	@Override
	public Notifier getLeft() {
		return left;
	}

	@Override
	public Notifier getRight() {
		return right;
	}
}
