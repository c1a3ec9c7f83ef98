/*
 * Tests ProfileRegistryAdapter with no merger, through the shared Fixture. It covers defining a
 * profile by adding stereotypes, registering the definition under the profile's URI, redefining it
 * when stereotypes change and unregistering it when the URI is cleared. It also covers linking
 * applied definitions and lookups for the adapter and for profiles behind proxies. The effects are
 * read from the global EPackage registry and UML's namespace-URI-to-profile-location map, so each
 * test uses its own URI. The last two tests cover EPackageUtil and the root factory's delegation
 * to nested packages.
 */
package app.uml.model;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPlugin;
import org.junit.jupiter.api.Test;

class ProfileRegistryAdapterTest {
	/**
	 * A null merger, so, as the first test shows, a redefinition registers a new package object
	 * instead of updating the old one.
	 */
	final Fixture fixture = new Fixture(null);

	@Test
	void registersAppliesAndRedefinesTheDefinition() {
		String uri = "http://test/registry/flow";
		Profile profile = fixture.profile(uri);
		Stereotype entity = fixture.stereotype(profile, "Entity", "table");

		// The definition is read back from the global registry, with no define call in the test.
		EPackage definition = EPackage.Registry.INSTANCE.getEPackage(uri);
		EClass entityClass = (EClass) definition.getEClassifier("Entity");
		// base_Class refers to UML's Class metaclass, which the fixture's stereotype extends.
		assertEquals("Class", ((EReference) entityClass.getEStructuralFeature("base_Class")).getEReferenceType().getName());
		assertNotNull(entityClass.getEStructuralFeature("table"));
		// The ORIGINAL_SOURCE annotation ties the EClass to the stereotype it was made from.
		assertNotNull(entityClass.getEAnnotation(ProfileEPackageConverter.ORIGINAL_SOURCE));
		assertInstanceOf(ProfileEFactory.class, definition.getEFactoryInstance());
		// The recorded profile location is the profile's URI with an empty fragment.
		assertEquals(URI.createURI(uri + "#"), UMLPlugin.getEPackageNsURIToProfileLocationMap().get(uri));

		Model model = fixture.model(profile);
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		customer.applyStereotype(entity);
		// The application is a dynamic object, and getInstances on its class lists exactly this
		// one.
		assertInstanceOf(DynamicEObjectImpl.class, customer.getStereotypeApplication(entity));
		assertEquals(Collections.singletonList(customer.getStereotypeApplication(entity)), ProfileRegistryAdapter.getInstances(entityClass));

		// Reading the dirty state once clears anything left from setup, so the next check sees
		// only the added attribute.
		fixture.adapter.hasDirtyProfiles();
		entity.createOwnedAttribute("schema", fixture.string);
		assertTrue(fixture.adapter.isProfileDirty(profile));
		assertFalse(fixture.adapter.isProfileDirty(profile), "the dirty flag is read once");
		EPackage redefined = EPackage.Registry.INSTANCE.getEPackage(uri);
		assertNotSame(definition, redefined, "the default merger registers the new package");
		assertNotNull(((EClass) redefined.getEClassifier("Entity")).getEStructuralFeature("schema"));
	}

	@Test
	void aProfileNestedInAModelIsRedefinedToo() {
		String uri = "http://test/registry/nestedProfile";
		// A profile that is not a resource root but is packaged inside a model.
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setURI(uri);
		profile.createMetaclassReference(fixture.metaclass);
		Model model = UMLFactory.eINSTANCE.createModel();
		fixture.resourceSet.createResource(URI.createURI("nested.uml")).getContents().add(model);
		model.getPackagedElements().add(profile);
		Stereotype entity = fixture.stereotype(profile, "Entity");
		EPackage.Registry.INSTANCE.getEPackage(uri);
		// Clears the dirty state from setup before the change under test.
		fixture.adapter.hasDirtyProfiles();

		entity.createOwnedAttribute("schema", fixture.string);
		assertTrue(fixture.adapter.isProfileDirty(profile));
		assertNotNull(((EClass) EPackage.Registry.INSTANCE.getEPackage(uri).getEClassifier("Entity")).getEStructuralFeature("schema"));
	}

	@Test
	void clearingTheUriUnregistersAndKeepsTheDefinitionAside() {
		String uri = "http://test/registry/restore";
		Profile profile = fixture.profile(uri);
		fixture.stereotype(profile, "Entity");
		EPackage definition = EPackage.Registry.INSTANCE.getEPackage(uri);

		// Clearing the URI removes both the registry entry and the location entry, and leaves no
		// dirty profile.
		profile.setURI(null);
		assertNull(EPackage.Registry.INSTANCE.get(uri));
		assertNull(UMLPlugin.getEPackageNsURIToProfileLocationMap().get(uri));
		assertFalse(fixture.adapter.isProfileDirty(profile));

		// Setting the same URI again brings back the earlier definition object rather than a new
		// one.
		profile.setURI(uri);
		assertSame(definition, EPackage.Registry.INSTANCE.getEPackage(uri));
	}

	@Test
	void linksDefinitionsAndFindsProfilesBehindProxies() {
		String uri = "http://test/registry/links";
		Profile profile = fixture.profile(uri);
		Model model = fixture.model(profile);
		ProfileApplication application = model.getProfileApplication(profile);
		// Removing the application's annotations drops its link to the definition, so
		// linkAppliedDefinitions has a link to restore.
		application.getEAnnotations().clear();
		assertNull(application.getAppliedDefinition());
		fixture.adapter.linkAppliedDefinitions(model.eResource());
		assertSame(EPackage.Registry.INSTANCE.getEPackage(uri), application.getAppliedDefinition());

		// A resolved profile does not count; one behind a proxy does once it resolves.
		assertFalse(fixture.adapter.hasProfileWithUri(uri));
		// An unresolved profile whose proxy URI points at the real profile.
		Profile proxy = UMLFactory.eINSTANCE.createProfile();
		((InternalEObject) proxy).eSetProxyURI(EcoreUtil.getURI(profile));
		application.setAppliedProfile(proxy);
		// A different URI does not match the proxied profile.
		assertFalse(fixture.adapter.hasProfileWithUri("http://test/registry/other"));
		application.setAppliedProfile(proxy);
		assertTrue(fixture.adapter.hasProfileWithUri(uri));
	}

	@Test
	void findsTheAdapterAndDisablesSchemaLocationsOnlyInAdaptedSets() {
		Model model = UMLFactory.eINSTANCE.createModel();
		XMLResource resource = new XMIResourceImpl(URI.createURI("m.xmi"));
		resource.getContents().add(model);
		Map<String, Object> options = Collections.emptyMap();
		// Outside the fixture's resource set there is no adapter, and the options map comes back
		// as the same object.
		assertNull(ProfileRegistryAdapter.findAdapter(model));
		assertSame(options, ProfileRegistryAdapter.disableSchemaLocation(resource, options));

		fixture.resourceSet.getResources().add(resource);
		assertSame(fixture.adapter, ProfileRegistryAdapter.findAdapter(model));
		assertSame(fixture.adapter, ProfileRegistryAdapter.findAdapter(resource));
		assertSame(fixture.adapter, ProfileRegistryAdapter.findAdapter(fixture.resourceSet));
		// Inside the adapted set, the returned map turns both schema location options off.
		Map<?, ?> disabled = ProfileRegistryAdapter.disableSchemaLocation(resource, options);
		assertEquals(false, disabled.get(XMLResource.OPTION_SCHEMA_LOCATION));
		assertEquals(false, disabled.get(XMLResource.OPTION_SCHEMA_LOCATION_IMPLEMENTATION));
	}

	@Test
	void theRootFactoryDelegatesToRelatedPackagesOnly() {
		String uri = "http://test/registry/nested";
		Profile profile = fixture.profile(uri);
		fixture.stereotype(profile.createNestedPackage("inner"), "Nested");
		EPackage definition = EPackage.Registry.INSTANCE.getEPackage(uri);
		EPackage inner = definition.getESubpackages().get(0);
		EClass nested = (EClass) inner.getEClassifier("Nested");

		assertTrue(EPackageUtil.isRelatedPackage(definition, inner));
		// The root package's factory creates instances of a class in its nested package.
		assertSame(nested, definition.getEFactoryInstance().create(nested).eClass());

		EPackage unrelated = EcoreFactory.eINSTANCE.createEPackage();
		EClass foreign = EcoreFactory.eINSTANCE.createEClass();
		unrelated.getEClassifiers().add(foreign);
		assertFalse(EPackageUtil.isRelatedPackage(definition, unrelated));
		// A class from an unrelated package is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> definition.getEFactoryInstance().create(foreign));
	}

	@Test
	void prepareClearsInstanceClassNamesThatCannotBeLoaded() {
		EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
		EClass missing = EcoreFactory.eINSTANCE.createEClass();
		// A name that cannot be loaded is cleared, while a loadable one, here java.lang.Runnable,
		// is kept.
		missing.setInstanceClassName("no.such.Type");
		EClass present = EcoreFactory.eINSTANCE.createEClass();
		present.setInstanceClassName("java.lang.Runnable");
		ePackage.getEClassifiers().add(missing);
		ePackage.getEClassifiers().add(present);

		EPackageUtil.prepare(ePackage);
		assertNull(missing.getInstanceClassName());
		assertEquals("java.lang.Runnable", present.getInstanceClassName());
	}
}
