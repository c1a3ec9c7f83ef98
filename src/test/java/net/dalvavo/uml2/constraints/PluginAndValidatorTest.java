/*
 * Checks two pieces of start-up behaviour in a plain JVM. First, the plugin singleton is created
 * once and is shared by the plugin accessor and the resource locator. Second, constructing the
 * package validator registers a constraint validator for UML. That validator turns a package
 * holding two same-named classes into a diagnostic that is not OK.
 */
package net.dalvavo.uml2.constraints;

import static org.junit.jupiter.api.Assertions.*;

import net.dalvavo.uml2.umlx.UMLExtensionPlugin;
import net.dalvavo.uml2.umlx.UMLXPlugin;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.ecore.EValidator;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.junit.jupiter.api.Test;

class PluginAndValidatorTest {

	@Test
	void pluginStartsOnceInAPlainJvm() {
		// ensureInitialized is called a second time below to show that a repeated call keeps the
		// same bundle rather than replacing it.
		UMLExtensionPlugin.ensureInitialized();
		UMLXPlugin.EclipseBundle bundle = UMLXPlugin.getPlugin();
		assertInstanceOf(UMLExtensionPlugin.class, bundle);
		assertSame(bundle, UMLXPlugin.INSTANCE.getPluginResourceLocator());
		UMLExtensionPlugin.ensureInitialized();
		assertSame(bundle, UMLXPlugin.getPlugin());
	}

	@Test
	void validatorReportsIndistinguishableMembers() {
		// The instance is discarded; only the side effect of construction matters, which the next
		// assertion observes in the global EValidator registry.
		new UMLPackageValidator();
		assertInstanceOf(UMLConstraintValidator.class, EValidator.Registry.INSTANCE.get(UMLPackage.eINSTANCE));

		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("M");
		org.eclipse.uml2.uml.Package pkg = model.createNestedPackage("p");
		pkg.createOwnedClass("A", false);
		assertEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(model).getSeverity());
		// A second class named "A" in the same package makes the two members indistinguishable, so
		// the severity must rise above OK.
		pkg.createOwnedClass("A", false);
		assertNotEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(model).getSeverity());
	}
}
