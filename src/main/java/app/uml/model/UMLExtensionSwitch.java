/*
 * Maps an EObject of the umlx package to a result by calling type-specific case methods, most
 * specific type first, with defaultCase as the last resort. EMF's Switch base only calls the
 * classifier-ID dispatch for packages accepted by isSwitchFor, which here is the single umlx
 * package.
 */
package app.uml.model;

import net.dalvavo.model.extension.Prunable;
import net.dalvavo.uml2.umlx.MessageExtension;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.Switch;

public class UMLExtensionSwitch<T> extends Switch<T> {
	protected static UMLExtensionPackage extensionPackage;

	public UMLExtensionSwitch() {
		if (extensionPackage == null) {
			extensionPackage = UMLExtensionPackage.eINSTANCE;
		}
	}

	protected boolean isSwitchFor(EPackage ePackage) {
		return ePackage == extensionPackage;
	}

	@Override
	protected T doSwitch(int classifierID, EObject theEObject) {
		switch (classifierID) {
			// The first non-null result wins: the MessageExtension case, then its Prunable
			// supertype, then defaultCase; for example, a subclass overriding only casePrunable
			// still gets its result for a MessageExtension.
			case UMLExtensionPackage.MESSAGE_EXTENSION_CLASSIFIER_ID: {
				MessageExtension messageExtension = (MessageExtension)theEObject;
				T result = caseMessageExtension(messageExtension);
				if (result == null) {
					result = casePrunable(messageExtension);
				}
				if (result == null) {
					result = defaultCase(theEObject);
				}
				return result;
			}
			// Classifier IDs other than MessageExtension's go straight to defaultCase.
			default: return defaultCase(theEObject);
		}
	}

	public T caseMessageExtension(MessageExtension object) {
		return null;
	}

	public T casePrunable(Prunable object) {
		return null;
	}

	public T defaultCase(EObject object) {
		return null;
	}
}
