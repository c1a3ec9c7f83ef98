/*
 * Tests the EasyProfiles helpers without a resource set or registry adapter: making a facet's
 * profile, recognising it, finding it from a deeply nested element and placing its file in a
 * project. Facet and Project are given as lambdas, since each interface has a single method.
 */
package app.uml.model;

import static org.junit.jupiter.api.Assertions.*;

import net.dalvavo.project.Facet;
import net.dalvavo.project.Project;

import org.eclipse.emf.common.util.URI;
import org.eclipse.uml2.uml.Model;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.UMLFactory;
import org.junit.jupiter.api.Test;

class EasyProfilesTest {

	@Test
	void makesFindsAndLocatesTheFacetsProfile() {
		Facet facet = () -> "shop";
		// Resolves names under a fixed folder, so the expected location is easy_profile.uml inside
		// it.
		Project project = fileName -> URI.createFileURI("/work/shop/" + fileName);
		Profile profile = EasyProfiles.createProfile(facet);
		assertEquals("EasyProfile", profile.getName());
		assertTrue(EasyProfiles.isEasyProfile(profile));

		// Defined directly, since this test has no registry adapter.
		profile.define();
		Model model = UMLFactory.eINSTANCE.createModel();
		model.applyProfile(profile);
		org.eclipse.uml2.uml.Class element = model.createNestedPackage("a").createNestedPackage("b").createOwnedClass("C", false);
		assertSame(profile, EasyProfiles.findEasyProfile(element));
		assertEquals(URI.createFileURI("/work/shop/easy_profile.uml"), EasyProfiles.profileFileUri(project));
	}

	@Test
	void uriAndRecognitionRules() {
		Profile slashed = EasyProfiles.createProfile(() -> "a/b");
		// A slash in the symbolic name is percent-encoded, so the URI has the same segment count
		// as for a plain name.
		assertEquals("a%2Fb", URI.createURI(slashed.getURI()).lastSegment());
		assertEquals(URI.createURI(EasyProfiles.profileUriFor(() -> "ab")).segmentCount(), URI.createURI(slashed.getURI()).segmentCount());
		// Without a facet, each created profile gets a different URI.
		assertNotEquals(EasyProfiles.createProfile(null).getURI(), EasyProfiles.createProfile(null).getURI());

		Profile foreign = EasyProfiles.createProfile(null);
		// Recognition depends on both URI and name: a foreign URI, no URI or another name each
		// fail it.
		foreign.setURI("http://example.org/EasyProfile/x");
		assertFalse(EasyProfiles.isEasyProfile(foreign));
		foreign.setURI(null);
		assertFalse(EasyProfiles.isEasyProfile(foreign));
		Profile renamed = EasyProfiles.createProfile(null);
		renamed.setName("Other");
		assertFalse(EasyProfiles.isEasyProfile(renamed));

		Model model = UMLFactory.eINSTANCE.createModel();
		assertNull(EasyProfiles.findEasyProfile(model.createOwnedClass("C", false)));
	}
}
