package app.uml.model;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.domain.EditingDomain;

/**
 * Utilities for finding the adapter factories of model objects.
 */
public class AdapterFactories {

	/**
	 * The adapter factory of the editing domain that holds the given object.
	 * 
	 * @param eObject
	 *            the object
	 * @return the adapter factory, or <code>null</code> if the object has no such editing domain
	 */
	public static AdapterFactory getAdapterFactory(EObject eObject) {
		EditingDomain domain = AdapterFactoryEditingDomain.getEditingDomainFor(eObject);
		// A null domain or a domain of another kind yields null, since only an
		// AdapterFactoryEditingDomain carries an adapter factory.
		if (domain instanceof AdapterFactoryEditingDomain) {
			return ((AdapterFactoryEditingDomain) domain).getAdapterFactory();
		}
		return null;
	}
}
