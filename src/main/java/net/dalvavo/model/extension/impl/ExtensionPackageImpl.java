package net.dalvavo.model.extension.impl;

import net.dalvavo.model.extension.ExtensionPackage;
import net.dalvavo.model.extension.Prunable;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Builds the extension framework metamodel in code: the abstract interface Prunable with its
 * derived empty flag.
 */
public class ExtensionPackageImpl extends EPackageImpl implements ExtensionPackage {

	private ExtensionPackageImpl() {
		super(PACKAGE_URI);
	}

	private EClass prunableClass = null;

	private static boolean isInitialized = false;

	/**
	 * After the first call this only looks the package up in the registry.
	 */
	static public ExtensionPackage initPackage() {
		if (isInitialized) {
			return (ExtensionPackage) Registry.INSTANCE.getEPackage(PACKAGE_URI);
		}
		// Uses get, not getEPackage, so a descriptor is not resolved; only an existing instance of
		// this class is reused.
		Object obj = Registry.INSTANCE.get(PACKAGE_URI);
		ExtensionPackageImpl instance =
			obj instanceof ExtensionPackageImpl ? (ExtensionPackageImpl)obj : new ExtensionPackageImpl();

		// Set before the contents are built, so a reentrant call reads the registry instead of
		// building a second time.
		isInitialized = true;

		// Creation must come first, because initPackageContents reads feature 0 of prunableClass,
		// which only exists afterwards.
		instance.createPackageContents();
		instance.initPackageContents();
		instance.freeze();

		Registry.INSTANCE.put(PACKAGE_URI, instance);

		return instance;
	}

	@Override
	public EClass getPrunableClass() {
		return prunableClass;
	}

	public void createPackageContents() {
		// The IDs passed are the constants from ExtensionPackage; the attribute made here is
		// feature 0, the empty flag.
		prunableClass = createEClass(PRUNABLE_CLASSIFIER_ID);
		createEAttribute(prunableClass, PRUNABLE_EMPTY_FEATURE_ID);
	}

	public void initPackageContents() {
		setName(PACKAGE_NAME);
		setNsPrefix(NS_PREFIX);
		setNsURI(PACKAGE_URI);

		// The Prunable interface is the instance class, so the EClass is abstract and an interface
		// and is never instantiated directly.
		initEClass(prunableClass, Prunable.class, "Prunable", IS_ABSTRACT, IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		// Empty is derived from the subclass's own state: never stored and not changeable.
		initEAttribute((EAttribute)prunableClass.getEStructuralFeatures().get(0), ecorePackage.getEBoolean(), "empty", null, 0, 1, Prunable.class, IS_TRANSIENT, IS_VOLATILE, !IS_CHANGEABLE, !IS_UNSETTABLE, !IS_ID, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		// Puts the package in a resource under its own URI, so references to it resolve by that
		// URI.
		createResource(PACKAGE_URI);
	}

}
