/*
 * Tests a package merger plugged into the profile registry adapter through the shared Fixture.
 * Each merging test builds a profile, often with a model holding stereotype applications, then
 * changes the profile and calls hasDirtyProfiles. It then checks that the registered definition is
 * still the same object while its contents took the change. Every test gets its own resource set
 * and adapter, but all of them share the global EPackage registry, so each uses a distinct
 * namespace URI. The last two tests call merge directly, one on a master kept in the profile's own
 * resource and one with no old package.
 */
package app.uml.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.junit.jupiter.api.Test;

class EPackageMergerTest {
	/**
	 * A new fixture per test method under JUnit Jupiter's default lifecycle, so no adapter or
	 * resource set carries over between tests.
	 */
	final Fixture fixture = new Fixture(new EPackageMerger());

	/**
	 * Maps features or classifiers to their names in list order, so the assertions check both
	 * membership and order.
	 */
	static List<String> names(List<? extends ENamedElement> elements) {
		return elements.stream().map(ENamedElement::getName).collect(Collectors.toList());
	}

	@Test
	void redefinitionIsMergedIntoTheRegisteredPackage() {
		String uri = "http://test/merger/redefine";
		Profile profile = fixture.profile(uri);
		Stereotype entity = fixture.stereotype(profile, "Entity", "table", "note");
		Model model = fixture.model(profile);
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		customer.applyStereotype(entity);
		customer.setValue(entity, "table", "CUSTOMERS");
		// The definition as registered before any change, kept to check that this very object is
		// updated rather than replaced.
		EPackage definition = EPackage.Registry.INSTANCE.getEPackage(uri);

		// Three kinds of change in one redefinition: an added attribute, a renamed attribute and a
		// whole new stereotype with two attributes.
		entity.createOwnedAttribute("schema", fixture.string);
		entity.getOwnedAttribute("note", null).setName("remark");
		fixture.stereotype(profile, "View", "query", "cache");
		// The dirty check is where the redefinition happens here, so it must run before the
		// assertions that follow.
		assertTrue(fixture.adapter.hasDirtyProfiles());

		assertSame(definition, EPackage.Registry.INSTANCE.getEPackage(uri));
		EClass entityClass = (EClass) definition.getEClassifier("Entity");
		// The renamed feature stays where note was and schema is appended after it.
		assertEquals(Arrays.asList("base_Class", "table", "remark", "schema"), names(entityClass.getEStructuralFeatures()));
		// The applied value survives because the application's eClass is still the merged class,
		// as the next assertion checks.
		assertEquals("CUSTOMERS", customer.getValue(entity, "table"));
		assertSame(entityClass, customer.getStereotypeApplication(entity).eClass());

		// The added class arrives once, with its attributes once: the diffs inside it are discarded.
		assertEquals(Arrays.asList("Entity", "View"), names(definition.getEClassifiers()));
		EClass view = (EClass) definition.getEClassifier("View");
		assertEquals(Arrays.asList("base_Class", "query", "cache"), names(view.getEStructuralFeatures()));
		// The added class's features are contained in the very class that reached the registered
		// package.
		assertSame(view, view.getEStructuralFeature("base_Class").getEContainingClass());
	}

	@Test
	void aClassMovedToAnotherPackageLosesItsInstances() {
		String uri = "http://test/merger/move";
		Profile profile = fixture.profile(uri);
		org.eclipse.uml2.uml.Package from = profile.createNestedPackage("from");
		org.eclipse.uml2.uml.Package to = profile.createNestedPackage("to");
		Stereotype moved = fixture.stereotype(from, "Moved", "a");
		Stereotype kept = fixture.stereotype(from, "Kept");
		fixture.stereotype(to, "Other");
		Model model = fixture.model(profile);
		org.eclipse.uml2.uml.Class element = model.createOwnedClass("C", false);
		// Both applications are kept to see which one still has a resource after the move.
		EObject movedApplication = element.applyStereotype(moved);
		EObject keptApplication = element.applyStereotype(kept);
		EPackage definition = EPackage.Registry.INSTANCE.getEPackage(uri);

		// Moving the stereotype to the other nested package moves its EClass to a different
		// subpackage of the definition.
		to.getPackagedElements().add(moved);
		assertTrue(fixture.adapter.hasDirtyProfiles());

		assertNull(movedApplication.eResource(), "the moved class's instance is destroyed");
		assertSame(model.eResource(), keptApplication.eResource());
		assertSame(definition, EPackage.Registry.INSTANCE.getEPackage(uri));
		// Subpackages follow the nested packages' creation order: index 0 is from, index 1 is to.
		EPackage toPackage = definition.getESubpackages().get(1);
		// The moved class is appended after the class already in to, and keeps its own features.
		assertEquals(Arrays.asList("Other", "Moved"), names(toPackage.getEClassifiers()));
		assertEquals(Arrays.asList("Kept"), names(definition.getESubpackages().get(0).getEClassifiers()));
		assertEquals(Arrays.asList("base_Class", "a"), names(((EClass) toPackage.getEClassifier("Moved")).getEStructuralFeatures()));
	}

	@Test
	void aPackageSharingTheProfilesResourceIsMergedAlone() {
		Profile profile = fixture.profile("http://test/merger/shared");
		Stereotype entity = fixture.stereotype(profile, "Entity", "table");
		// Converts the profile directly, without the registry, and stores the result in the
		// profile's own resource as the master.
		EPackage master = new DefinitionCollector().findDefinitions(profile, null).iterator().next();
		profile.eResource().getContents().add(master);
		entity.createOwnedAttribute("schema", fixture.string);
		// A second conversion after the change, placed in a separate XMI resource as the source to
		// merge from.
		EPackage overrides = new DefinitionCollector().findDefinitions(profile, null).iterator().next();
		new XMIResourceImpl().getContents().add(overrides);

		// merge returns the master it updated, not the overrides.
		assertSame(master, new EPackageMerger().merge(master, overrides, null));
		assertEquals(Arrays.asList("base_Class", "table", "schema"), names(((EClass) master.getEClassifier("Entity")).getEStructuralFeatures()));
		// The profile's resource still holds only the profile and the master, in that order.
		assertEquals(Arrays.asList(profile, master), profile.eResource().getContents());
		// The stereotype keeps three attributes: base_Class, table and schema.
		assertEquals(3, entity.getOwnedAttributes().size());
	}

	@Test
	void withoutAnOldPackageTheNewOneIsReturnedUntouched() {
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		ePackage.setName("p");
		// With a null old package the new one comes back as the same object, with its name
		// unchanged.
		assertSame(ePackage, new EPackageMerger().merge(null, ePackage, null));
		assertEquals("p", ePackage.getName());
	}
}
