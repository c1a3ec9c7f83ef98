/*
 * Factory for umlx objects; the constant holds the registered factory, or a new one if none is
 * registered.
 */
package net.dalvavo.uml2.umlx;

import net.dalvavo.uml2.umlx.impl.UMLExtensionFactoryImpl;

import org.eclipse.emf.ecore.EFactory;

public interface UMLExtensionFactory extends EFactory {
	
	final UMLExtensionFactory factoryInstance = UMLExtensionFactoryImpl.getInstance();

	MessageExtension createMessageExtension();

	UMLExtensionPackage getUMLExtensionPackage();
}
