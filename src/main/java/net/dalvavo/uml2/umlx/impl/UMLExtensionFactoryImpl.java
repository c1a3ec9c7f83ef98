/*
 * Creates umlx objects. getInstance prefers the factory registered under the package URI and falls
 * back to a new instance when none is registered or the lookup throws, logging the exception
 * through EcorePlugin. create dispatches on the classifier ID and only knows MessageExtension.
 */
package net.dalvavo.uml2.umlx.impl;

import net.dalvavo.uml2.umlx.MessageExtension;
import net.dalvavo.uml2.umlx.UMLExtensionFactory;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.plugin.EcorePlugin;

public class UMLExtensionFactoryImpl extends EFactoryImpl implements UMLExtensionFactory {
	
    public static UMLExtensionFactory getInstance() {
	    try {
	    	// A registered factory of the wrong type raises ClassCastException inside the try, so
	    	// it is logged and a fresh factory is returned instead.
	    	UMLExtensionFactory theExtensionFactory = (UMLExtensionFactory)EPackage.Registry.INSTANCE.getEFactory(UMLExtensionPackage.PACKAGE_URI);
	        if (theExtensionFactory != null) {
	            return theExtensionFactory;
	        }
	    } catch (Exception exception) {
	        EcorePlugin.INSTANCE.log(exception);
	    }
	    return new UMLExtensionFactoryImpl();
	}

    @Override
    public EObject create(EClass eClass) {
        switch (eClass.getClassifierID()) {
        	case UMLExtensionPackage.MESSAGE_EXTENSION_CLASSIFIER_ID: return createMessageExtension();
            default:
                // Any other classifier, for example one from another package, is rejected with the
                // class name in the message.
                throw new IllegalArgumentException
				    ("The class '" + eClass.getName() + "' is not a valid classifier");
        }
    }

    public MessageExtension createMessageExtension() {
        MessageExtensionImpl messageExtension = new MessageExtensionImpl();
        return messageExtension;
    }

	public UMLExtensionPackage getUMLExtensionPackage() {
		// Casts the package this factory was attached to, which is the umlx package when created
		// through its constructor.
		return (UMLExtensionPackage)getEPackage();
	}

	@Deprecated
	public static UMLExtensionPackage getDefaultPackage() {
		return UMLExtensionPackage.eINSTANCE;
	}
	
}
