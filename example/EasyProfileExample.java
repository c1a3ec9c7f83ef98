import app.uml.model.EPackageMerger;
import app.uml.model.EasyProfiles;
import app.uml.model.ProfileRegistryAdapter;

import net.dalvavo.project.Facet;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.PrimitiveType;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.Stereotype;
import org.eclipse.uml2.uml.UMLFactory;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.resources.util.UMLResourcesUtil;

/**
 * Does the host's part for an Easy Profile: registers its definition, applies it, then changes the
 * stereotype and shows the definition merged in place with the applied value kept.
 */
public class EasyProfileExample {

	public static void main(String[] args) {
		// 1. A standalone host's resource set, with the profile registry adapter attached.
		ResourceSet resourceSet = UMLResourcesUtil.init(new ResourceSetImpl());
		// The adapter works on the global registry, which is where the lookups further down find
		// the profile's definition.
		ProfileRegistryAdapter adapter = new ProfileRegistryAdapter(EPackage.Registry.INSTANCE);
		// The merger keeps one EPackage across redefinitions; ProfileRegistryAdapterTest runs
		// without one and sees a new package registered instead.
		adapter.setMerger(new EPackageMerger());
		// Attached before any resource is created, so no profile or model enters the set unseen.
		resourceSet.eAdapters().add(adapter);

		// 2. The facet's EasyProfile, with one stereotype extending UML Class and one attribute.
		Facet facet = () -> "example.facet";
		Profile profile = EasyProfiles.createProfile(facet);
		resourceSet.createResource(URI.createURI("memory:/example/easy_profile.uml")).getContents().add(profile);
		// Fetched through the set, so the metamodel resource is loaded on demand; the cast fails
		// if the fragment names something else.
		org.eclipse.uml2.uml.Class metaclass = (org.eclipse.uml2.uml.Class) resourceSet.getEObject(
				URI.createURI(UMLResource.UML_METAMODEL_URI).appendFragment("Class"), true);
		PrimitiveType string = (PrimitiveType) resourceSet.getEObject(
				URI.createURI(UMLResource.UML_PRIMITIVE_TYPES_LIBRARY_URI).appendFragment("String"), true);
		// Referencing and then extending the metaclass gives the stereotype's definition its
		// base_Class reference.
		profile.createMetaclassReference(metaclass);
		Stereotype entity = profile.createOwnedStereotype("Entity", false);
		entity.createExtension(metaclass, false);
		entity.createOwnedAttribute("table", string);

		// 3. Apply the profile to a model and the stereotype to a class, and set the attribute.
		Model model = UMLFactory.eINSTANCE.createModel();
		model.setName("Shop");
		resourceSet.createResource(URI.createURI("memory:/example/shop.uml")).getContents().add(model);
		// Unlike EasyProfilesTest, define() is never called here; the definition applied is the
		// one the adapter registers.
		model.applyProfile(profile);
		org.eclipse.uml2.uml.Class customer = model.createOwnedClass("Customer", false);
		customer.applyStereotype(entity);
		customer.setValue(entity, "table", "CUSTOMERS");

		// Kept to compare by identity with the lookup after the stereotype changes.
		EPackage before = EPackage.Registry.INSTANCE.getEPackage(profile.getURI());
		System.out.println("registered " + profile.getURI() + ": " + before.getName());

		// 4. Change the stereotype and let the adapter redefine the profile.
		entity.createOwnedAttribute("schema", string);
		// Expected true, because adding schema changed the Entity stereotype.
		System.out.println("hasDirtyProfiles: " + adapter.hasDirtyProfiles());

		EPackage after = EPackage.Registry.INSTANCE.getEPackage(profile.getURI());
		// Expected true with the merger set above; without it a new package is registered.
		System.out.println("same EPackage object: " + (before == after));
		EClass entityClass = (EClass) after.getEClassifier("Entity");
		// Expected in this order: base_Class, table, schema, as EPackageMergerTest asserts.
		entityClass.getEStructuralFeatures().forEach(f -> System.out.println("  feature " + f.getName() + " : " + f.getEType().getName()));
		// Still CUSTOMERS, since merging in place keeps the existing application object.
		System.out.println("applied value of table: " + customer.getValue(entity, "table"));
		System.out.println("application's class is the merged one: "
				+ (customer.getStereotypeApplication(entity).eClass() == entityClass));
	}
}
