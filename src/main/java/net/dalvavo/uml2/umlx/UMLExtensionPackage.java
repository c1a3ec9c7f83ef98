/*
 * Constants and accessors describing the umlx metamodel: its name, namespace URI and prefix, the
 * MessageExtension class with its activator and predecessor references, and the numeric IDs shared
 * by the switch, factory and object implementation. Reading eINSTANCE runs the package
 * initialization on first access.
 */
package net.dalvavo.uml2.umlx;

import net.dalvavo.uml2.umlx.impl.UMLExtensionPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

public interface UMLExtensionPackage extends EPackage {
	String PACKAGE_NAME = "umlx";
	String PACKAGE_URI = "http://dalvavo.net/dalvavo/1.0.0/UMLExtension";
	String NS_PREFIX = "umlx";

	UMLExtensionPackage eINSTANCE = UMLExtensionPackageImpl.initPackage();

	EClass getMessageExtensionClass();
	EReference getActivatorReference();
	EReference getPredecessorReference();

	UMLExtensionFactory getUMLExtensionFactory();

	public interface Literals {
		/**
		 * Each literal reads eINSTANCE, so touching Literals first initializes the whole package.
		 */
		EClass MESSAGE_EXTENSION_CLASS = UMLExtensionPackage.eINSTANCE.getMessageExtensionClass();
		EReference ACTIVATOR_REFERENCE = UMLExtensionPackage.eINSTANCE.getActivatorReference();
		EReference PREDECESSOR_REFERENCE = UMLExtensionPackage.eINSTANCE.getPredecessorReference();
	}

	int MESSAGE_EXTENSION_CLASSIFIER_ID = 0;

	/**
	 * Feature ID 0 is answered by MessageExtensionImpl with its emptiness flag; 1 and 2 are
	 * activator and predecessor, giving the count of 3.
	 */
	int EMPTY_FEATURE_ID = 0;

	int ACTIVATOR_FEATURE_ID = 1;
	int PREDECESSOR_FEATURE_ID = 2;

	int FEATURE_COUNT = 3;
	int OPERATION_COUNT = 0;
}
