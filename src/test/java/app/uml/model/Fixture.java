package app.uml.model;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/** The host's part: a standalone resource set with a profile registry adapter, and UML content. */
final class Fixture {
	final ResourceSet resourceSet = UMLResourcesUtil.init(new ResourceSetImpl());
	/**
	 * Built on the global registry, which outlives each fixture, so tests choose distinct profile
	 * URIs.
	 */
	final ProfileRegistryAdapter adapter = new ProfileRegistryAdapter(EPackage.Registry.INSTANCE);
	final org.eclipse.uml2.uml.Class metaclass;
	final PrimitiveType string;

	/**
	 * A null merger is allowed; ProfileRegistryAdapterTest passes one and then sees a new package
	 * registered on redefinition.
	 */
	Fixture(ProfileRegistryAdapter.PackageMerger merger) {
		adapter.setMerger(merger);
		// Attached before the profile and model resources below are created in the set.
		resourceSet.eAdapters().add(adapter);
		metaclass = (org.eclipse.uml2.uml.Class) resourceSet.getEObject(URI.createURI(UMLResource.UML_METAMODEL_URI).appendFragment("Class"), true);
		string = (PrimitiveType) resourceSet.getEObject(URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI).appendFragment("String"), true);
	}

	/** A profile with the given URI, in a UML resource of the set. */
	Profile profile(String uri) {
		Profile profile = UMLFactory.eINSTANCE.createProfile();
		profile.setName("P");
		profile.setURI(uri);
		profile.createMetaclassReference(metaclass);
		// The resource count keeps names unique within the set; with three resources already
		// loaded this gives profile3.uml.
		resourceSet.createResource(URI.createURI("profile" + resourceSet.getResources().size() + ".uml")).getContents().add(profile);
		return profile;
	}

	/** A stereotype extending UML Class with String attributes. */
	Stereotype stereotype(org.eclipse.uml2.uml.Package owner, String name, String... attributes) {
		Stereotype stereotype = owner.createOwnedStereotype(name, false);
		// This extension is where base_Class comes from, which is why each definition lists it
		// first.
		stereotype.createExtension(metaclass, false);
		for (String attribute : attributes) {
			stereotype.createOwnedAttribute(attribute, string);
		}
		return stereotype;
	}

	/** A model with the profile applied, in a UML resource of the set. */
	Model model(Profile profile) {
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("M");
		resourceSet.createResource(URI.createURI("model" + resourceSet.getResources().size() + ".uml")).getContents().add(model);
		// The model is put in a resource of the set before the profile is applied.
		model.applyProfile(profile);
		return model;
	}
}
