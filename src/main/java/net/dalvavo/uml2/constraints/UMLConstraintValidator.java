package net.dalvavo.uml2.constraints;

import org.eclipse.uml2.uml.util.UMLValidator;

/**
 * The validator of UML's constraints, registered for the UML package by UMLPackageValidator.
 */
public class UMLConstraintValidator extends UMLValidator {
}
