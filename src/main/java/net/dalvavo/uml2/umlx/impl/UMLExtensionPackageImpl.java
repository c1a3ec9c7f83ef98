/*
 * Builds the umlx metamodel in code and registers it: initPackage reuses a registered instance or
 * creates one, initializes the packages it depends on, creates the MessageExtension class with its
 * two references, fills in names, types, supertype and multiplicities, freezes the package and
 * puts it in the global registry under its namespace URI. The flags isInitialized, isCreated and
 * isContentsInitialized turn repeated calls into no-ops. createPackageContents must run before
 * initPackageContents, because the latter fetches the references it fills in by their position in
 * the class's feature list.
 */
package net.dalvavo.uml2.umlx.impl;

import net.dalvavo.model.extension.ExtensionPackage;
import net.dalvavo.uml2.umlx.MessageExtension;
import net.dalvavo.uml2.umlx.UMLExtensionFactory;
import net.dalvavo.uml2.umlx.UMLExtensionPackage;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.uml2.uml.UMLPackage;

public class UMLExtensionPackageImpl extends EPackageImpl implements UMLExtensionPackage {

	private UMLExtensionPackageImpl() {
		super(PACKAGE_URI, UMLExtensionFactory.factoryInstance);
	}

	private EClass messageExtensionClass = null;

	private static boolean isInitialized = false;

	static public UMLExtensionPackage initPackage() {
		// After the first run, later calls return whatever the registry holds for the URI rather
		// than building again.
		if (isInitialized) {
			return (UMLExtensionPackage) Registry.INSTANCE.getEPackage(PACKAGE_URI);
		}
		// A package of this type already registered under the URI is reused; anything else there
		// is ignored and a new instance is built.
		Object obj = Registry.INSTANCE.get(PACKAGE_URI);
		UMLExtensionPackageImpl instance =
			obj instanceof UMLExtensionPackageImpl ? (UMLExtensionPackageImpl)obj : new UMLExtensionPackageImpl();

		// Set before the dependency loading below, so a call that re-enters during that loading
		// takes the early return instead of building a second copy.
		isInitialized = true;
		EcorePackage.eINSTANCE.eClass();

		// Touching eClass() forces each dependency package to initialize, which
		// initPackageContents relies on when it looks up the Extension and UML packages by URI.
		net.dalvavo.model.extension.ExtensionPackage.eINSTANCE.eClass();
		org.eclipse.uml2.types.TypesPackage.eINSTANCE.eClass();
		org.eclipse.uml2.uml.UMLPackage.eINSTANCE.eClass();
		net.dalvavo.emf.common.auxiliary.AuxiliaryPackage.eINSTANCE.eClass();

		instance.createPackageContents();
		instance.initPackageContents();
		instance.freeze();

		Registry.INSTANCE.put(PACKAGE_URI, instance);

		return instance;
	}

	@Override
	public EClass getMessageExtensionClass() {
		return messageExtensionClass;
	}

	@Override
	public EReference getActivatorReference() {
		// The class's own features are stored in creation order, activator first and predecessor
		// second, so these indexes depend on the order in createPackageContents.
		return (EReference)messageExtensionClass.getEStructuralFeatures().get(0);
	}

	@Override
	public EReference getPredecessorReference() {
		return (EReference)messageExtensionClass.getEStructuralFeatures().get(1);
	}

	public UMLExtensionFactory getUMLExtensionFactory() {
		return (UMLExtensionFactory)getEFactoryInstance();
	}

	private boolean isCreated = false;

	public void createPackageContents() {
		if (isCreated) return;
		isCreated = true;

		messageExtensionClass = createEClass(MESSAGE_EXTENSION_CLASSIFIER_ID);
		createEReference(messageExtensionClass, ACTIVATOR_FEATURE_ID);
		createEReference(messageExtensionClass, PREDECESSOR_FEATURE_ID);
	}

	private boolean isContentsInitialized = false;

	public void initPackageContents() {
		if (isContentsInitialized) return;
		isContentsInitialized = true;

		setName(PACKAGE_NAME);
		setNsPrefix(NS_PREFIX);
		setNsURI(PACKAGE_URI);

		ExtensionPackage theExtensionPackage =
			(ExtensionPackage)EPackage.Registry.INSTANCE.getEPackage("http://dalvavo.net/model/1.0.0/Extension");
		UMLPackage theUMLPackage =
			(UMLPackage)EPackage.Registry.INSTANCE.getEPackage(UMLPackage.eNS_URI);

		// Making Prunable a supertype is why MessageExtensionImpl implements isEmpty and why the
		// switch falls back to casePrunable.
		messageExtensionClass.getESuperTypes().add(theExtensionPackage.getPrunableClass());

		initEClass(messageExtensionClass, MessageExtension.class, "MessageExtension", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Activator: an optional single reference to a UML Message that is stored, changeable, not
		// containment, and resolves proxies.
		initEReference(getActivatorReference(), theUMLPackage.getMessage(), null, "activator", null, 0, 1, net.dalvavo.uml2.umlx.MessageExtension.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// Predecessor: transient, volatile, derived and not changeable, so it is never saved and
		// its value comes only from MessageExtensionImpl.getPredecessor.
		initEReference(getPredecessorReference(), theUMLPackage.getMessage(), null, "predecessor", null, 0, 1, net.dalvavo.uml2.umlx.MessageExtension.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, !IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		// Create resource
		createResource(PACKAGE_URI);

		// Create annotations
		// http://www.eclipse.org/OCL/Import
		createImportAnnotations();
	}

	/**
	 * Initializes the annotations for <b>OCL Import</b>.
	 */
	protected void createImportAnnotations() {
		// The OCL import annotation maps the prefixes ext and uml to relative paths of the
		// Extension and UML Ecore models.
		String source = "http://www.eclipse.org/OCL/Import";		
		addAnnotation
		(this, 
				source, 
				new String[] {
				"ext", "../../net.dalvavo.model.extension/model/Extension.ecore#/",
				"uml", "../../org.eclipse.uml2.uml/model/UML.ecore#/"
		});
	}

}
