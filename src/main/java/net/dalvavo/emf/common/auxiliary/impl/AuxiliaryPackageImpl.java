package net.dalvavo.emf.common.auxiliary.impl;

import net.dalvavo.emf.common.auxiliary.AuxiliaryPackage;

import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Builds the auxiliary package in code and registers it under its namespace URI.
 */
public class AuxiliaryPackageImpl extends EPackageImpl implements AuxiliaryPackage {

	private AuxiliaryPackageImpl() {
		super(PACKAGE_URI);
	}

	private static boolean isInitialized = false;

	/**
	 * After the first call this only looks the package up in the registry.
	 */
	static public AuxiliaryPackage initPackage() {
		if (isInitialized) {
			return (AuxiliaryPackage) Registry.INSTANCE.getEPackage(PACKAGE_URI);
		}
		// Uses get, not getEPackage, so a descriptor under the URI is not resolved; only an
		// existing instance of this class is reused.
		Object obj = Registry.INSTANCE.get(PACKAGE_URI);
		AuxiliaryPackageImpl instance =
			obj instanceof AuxiliaryPackageImpl ? (AuxiliaryPackageImpl)obj : new AuxiliaryPackageImpl();

		// Set before the package is filled, so a reentrant call during the steps below reads the
		// registry instead of building again.
		isInitialized = true;

		instance.setName(PACKAGE_NAME);
		instance.setNsPrefix(NS_PREFIX);
		instance.setNsURI(PACKAGE_URI);
		instance.createResource(PACKAGE_URI);
		// Frozen before it is registered; nothing is added to it after this.
		instance.freeze();

		Registry.INSTANCE.put(PACKAGE_URI, instance);

		return instance;
	}

}
