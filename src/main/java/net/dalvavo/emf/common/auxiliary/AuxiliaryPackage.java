package net.dalvavo.emf.common.auxiliary;

import net.dalvavo.emf.common.auxiliary.impl.AuxiliaryPackageImpl;

import org.eclipse.emf.ecore.EPackage;

public interface AuxiliaryPackage extends EPackage {
	String PACKAGE_NAME = "auxiliary";
	/**
	 * The registry key: initPackage looks the package up under this URI and stores it there.
	 */
	String PACKAGE_URI = "http://dalvavo.net/emf/common/1.0.0/Auxiliary";
	String NS_PREFIX = "auxiliary";

	/**
	 * Reading this constant builds and registers the package on first use.
	 */
	AuxiliaryPackage eINSTANCE = AuxiliaryPackageImpl.initPackage();
}
