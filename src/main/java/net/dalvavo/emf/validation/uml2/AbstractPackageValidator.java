package net.dalvavo.emf.validation.uml2;

import java.util.Collection;

import org.eclipse.emf.ecore.EPackage;

/**
 * A validator for the packages that a subclass names.
 */
public abstract class AbstractPackageValidator {

    /**
     * The packages this validator is for; each subclass decides what they are.
     */
    protected abstract Collection<EPackage> getValidatedPackages();
}
