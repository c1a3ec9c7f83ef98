/*
 * Builds EMF adapters for objects of the umlx extension package by passing each target through a
 * UMLExtensionSwitch whose cases call overridable create methods. isFactoryForType accepts the
 * package itself or any EObject whose class belongs to it. Every create method returns null here,
 * so subclasses supply real adapters; when the MessageExtension method yields null, the switch
 * falls back to the Prunable and then the default method.
 */
package app.uml.model;

import net.dalvavo.model.extension.Prunable;
import net.dalvavo.uml2.umlx.MessageExtension;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterFactoryImpl;
import org.eclipse.emf.ecore.EObject;

public class UMLExtensionAdapterFactory extends AdapterFactoryImpl {
	/**
	 * Shared by all instances and filled on first construction; reading eINSTANCE may trigger
	 * package initialization.
	 */
	protected static UMLExtensionPackage extensionPackage;

	public UMLExtensionAdapterFactory() {
		if (extensionPackage == null) {
			extensionPackage = UMLExtensionPackage.eINSTANCE;
		}
	}

	public boolean isFactoryForType(Object object) {
		if (object == extensionPackage) {
			return true;
		}
		if (object instanceof EObject) {
			return ((EObject)object).eClass().getEPackage() == extensionPackage;
		}
		return false;
	}

	protected UMLExtensionSwitch<Adapter> adapterSwitch = new UMLExtensionSwitch<Adapter>() {
			@Override
			public Adapter caseMessageExtension(MessageExtension object) {
				return createMessageExtensionAdapter();
			}

			@Override
			public Adapter casePrunable(Prunable object) {
				return createPrunableAdapter();
			}

			@Override
			public Adapter defaultCase(EObject object) {
				return createDefaultAdapter();
			}
		};

	@Override
	public Adapter createAdapter(Notifier target) {
		// The cast means a non-EObject notifier fails with ClassCastException.
		return adapterSwitch.doSwitch((EObject)target);
	}

	public Adapter createMessageExtensionAdapter() {
		return null;
	}

	public Adapter createPrunableAdapter() {
		return null;
	}

	public Adapter createDefaultAdapter() {
		return null;
	}
}
