/* Stand-in for EMF Compare, which no registry here serves: the two sides of a comparison. */
package org.eclipse.emf.compare.scope;

import org.eclipse.emf.common.notify.Notifier;

/**
 * EMF Compare's interface also declares getOrigin.
 */
public interface IComparisonScope {

	Notifier getLeft();

	Notifier getRight();
}
