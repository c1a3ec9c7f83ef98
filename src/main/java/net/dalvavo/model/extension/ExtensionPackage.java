package net.dalvavo.model.extension;

import net.dalvavo.model.extension.impl.ExtensionPackageImpl;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;

public interface ExtensionPackage extends EPackage {
	String PACKAGE_NAME = "ext";
	String PACKAGE_URI = "http://dalvavo.net/model/1.0.0/Extension";
	String NS_PREFIX = "ext";

	/**
	 * Reading this constant builds and registers the whole package on first use.
	 */
	ExtensionPackage eINSTANCE = ExtensionPackageImpl.initPackage();

	/**
	 * The Prunable EClass that ExtensionPackageImpl.createPackageContents makes.
	 */
	EClass getPrunableClass();

	/**
	 * Prunable's index among the classifiers; it is the only classifier created.
	 */
	int PRUNABLE_CLASSIFIER_ID = 0;

	/**
	 * The derived empty flag is the only feature of Prunable, so it comes first in every subclass.
	 */
	int PRUNABLE_EMPTY_FEATURE_ID = 0;
}
