/*
 * Registers a UMLConstraintValidator as the EValidator for the UML metamodel package when this
 * class is loaded, replacing any earlier entry, and reports that package as the only one it
 * validates.
 */
package net.dalvavo.uml2.constraints;

import java.util.Collection;
import java.util.Collections;

import net.dalvavo.emf.validation.uml2.AbstractPackageValidator;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.uml2.uml.UMLPackage;

public class UMLPackageValidator extends AbstractPackageValidator {
    static {
        EValidator.Registry.INSTANCE.put(UMLPackage.eINSTANCE, new UMLConstraintValidator());
    }

    @Override
    protected Collection<EPackage> getValidatedPackages() {
        return Collections.singleton(UMLPackage.eINSTANCE);
    }
}
