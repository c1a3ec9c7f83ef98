/* Stand-in for EMF Compare, which no registry here serves: a two-way scope of two resources. */
package org.eclipse.emf.compare.scope;

import org.eclipse.emf.ecore.resource.Resource;

public class DefaultComparisonScope implements IComparisonScope {
	private final Resource left;
	private final Resource right;

	/**
	 * Only two-way comparisons are made here, so the origin is not kept.
	 */
	public DefaultComparisonScope(Resource left, Resource right, Resource origin) {
		this.left = left;
		this.right = right;
	}

	@Override
	public Resource getLeft() {
		return left;
	}

	@Override
	public Resource getRight() {
		return right;
	}
}
