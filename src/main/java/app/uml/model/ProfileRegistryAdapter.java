/*
 * Watches the UML models in a resource set for Profiles, ProfileApplications, Ecore-profile
 * EPackage stereotype applications and dynamic objects. Each registered Profile gets a
 * ProfileResource, keyed by identity, whose URI is the profile's nsURI: the stereotype's nsURI if
 * present, otherwise the profile's own URI. Setting that URI publishes the resource, acting as a
 * lazy descriptor, or its built definition in the package registry and in UMLPlugin's
 * nsURI-to-profile-location map. Definitions are built on first getEPackage through
 * DefinitionCollector and the PackageMerger, and rebuilt by isDirty after any real change under
 * the profile. Static reference counts shared by every adapter decide which registrant adds and
 * which removes the global location map entry.
 */
package app.uml.model;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.ENamedElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.DynamicEObjectImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EContentAdapter;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.eclipse.uml2.common.util.UML2Util;
import org.eclipse.uml2.uml.Element;
import org.eclipse.uml2.uml.Profile;
import org.eclipse.uml2.uml.ProfileApplication;
import org.eclipse.uml2.uml.UMLPackage;
import org.eclipse.uml2.uml.UMLPlugin;
import org.eclipse.uml2.uml.internal.operations.ProfileOperations;
import org.eclipse.uml2.uml.resource.UMLResource;
import org.eclipse.uml2.uml.util.UMLUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks profile definitions and registers them in the package registry.
 */
public class ProfileRegistryAdapter extends EContentAdapter {

    private static final Logger logger = LoggerFactory.getLogger(ProfileRegistryAdapter.class);

    /** Built-in URIs that should not be adapted. */
    private static final Set<URI> builtInUris = new HashSet<>(Arrays.asList(
            URI.createURI("pathmap://UML_METAMODELS/UML.metamodel.uml"),
            URI.createURI("pathmap://UML_METAMODELS/Ecore.metamodel.uml"),
            URI.createURI("pathmap://UML_LIBRARIES/UMLPrimitiveTypes.library.uml"),
            URI.createURI("pathmap://UML_PROFILES/Ecore.profile.uml"),
            URI.createURI("pathmap://UML_PROFILES/Standard.profile.uml")
    ));

    /** Map of profiles to their resources. */
    protected final Map<Profile, ProfileResource> resourcesByProfile = new IdentityHashMap<>();

    /** Set of profile applications. */
    protected final Set<ProfileApplication> profileApplications = new LinkedHashSet<>();

    /** Set of dynamic eObjects. */
    protected final Set<DynamicEObjectImpl> dynamicObjects = new LinkedHashSet<>();

    /** Options for converting profiles to Ecore definitions. */
    protected final Map<String, String> options = defaultOptions();

    /** The package registry */
    protected EPackage.Registry packageRegistry;

    /** Merger for definitions. */
    protected PackageMerger merger;

    /**
     * Merges a freshly built definition with the existing one.
     */
    public interface PackageMerger {
        /**
         * Returns the new package unchanged and ignores the old package and the dynamic objects,
         * so a rebuilt definition simply replaces the previous one.
         */
        PackageMerger DEFAULT = (oldPkg, newPkg, dynObjects) -> newPkg;

        /**
         * oldPkg is null on the first build. If the result differs from newPkg it takes newPkg's
         * place in the ProfileResource, and after a rebuild its nsURI becomes the resource URI.
         */
        EPackage merge(EPackage oldPkg, EPackage newPkg, Set<DynamicEObjectImpl> dynamicObjects);
    }

    /**
     * The registry receives nsURI entries mapped to ProfileResource descriptors or built
     * definitions. Nothing is tracked until the adapter is added to a resource set's eAdapters.
     */
    public ProfileRegistryAdapter(EPackage.Registry packageRegistry) {
        this.packageRegistry = packageRegistry;
    }

    /**
     * Resolves the notifier's resource set and returns the adapter attached to it. Returns null
     * for other notifier types, for objects outside any resource set, and when no such adapter is
     * attached.
     */
    public static ProfileRegistryAdapter findAdapter(Notifier notifier) {
        ResourceSet resourceSet;

        if (notifier instanceof EObject)
            resourceSet = UML2Util.getResourceSet((EObject) notifier);
        else if (notifier instanceof Resource)
            resourceSet = ((Resource) notifier).getResourceSet();
        else if (notifier instanceof ResourceSet)
            resourceSet = (ResourceSet) notifier;
        else
            return null;

        if (resourceSet == null)
            return null;

        return (ProfileRegistryAdapter) EcoreUtil.getAdapter(resourceSet.eAdapters(), ProfileRegistryAdapter.class);
    }

    /**
     * True only for elements that live in a ProfileResource, which are parts of a definition built
     * by this adapter.
     */
    public static boolean isUmlProfileElement(ENamedElement element) {
        return element != null && element.eResource() instanceof ProfileResource;
    }

    /**
     * Returns the tracked dynamic objects whose eClass is exactly this class; instances of
     * subclasses are not included. Null classes and classes outside a ProfileResource give an
     * empty list.
     */
    public static Collection<EObject> getInstances(EClass eClass) {
        Resource eResource;

        if (eClass != null && (eResource = eClass.eResource()) instanceof ProfileResource) {
            return ((ProfileResource) eResource).getInstances(eClass);
        }

        return ECollections.emptyEList();
    }

    /**
     * When the resource's resource set has the adapter, returns a copy of the options with both
     * schema-location options turned off. Otherwise it returns the given map unchanged; the
     * caller's map is never modified.
     */
    public static Map<?, ?> disableSchemaLocation(XMLResource resource, Map<?, ?> options) {
        if (findAdapter(resource) != null) {
            Map<Object, Object> map = new HashMap<>();
            map.putAll(options);
            map.put(XMLResource.OPTION_SCHEMA_LOCATION, false);
            map.put(XMLResource.OPTION_SCHEMA_LOCATION_IMPLEMENTATION, false);
            return map;
        }
        return options;
    }

    /**
     * Returns the live map, so changes affect the next loadDefinition.
     */
    public Map<String, String> getOptions() {
        return options;
    }

    public PackageMerger getMerger() {
        return this.merger != null ? this.merger : PackageMerger.DEFAULT;
    }

    public void setMerger(PackageMerger merger) {
        this.merger = merger;
    }

    /**
     * Uses |= instead of returning early, so isDirty runs on every resource and every dirty
     * profile is redefined in this one call.
     */
    public boolean hasDirtyProfiles() {
        boolean result = false;

        for (ProfileResource resource : resourcesByProfile.values()) {
            result |= resource.isDirty();
        }

        return result;
    }

    /**
     * Has the same side effect as hasDirtyProfiles for one profile: a dirty profile with a built
     * definition is rebuilt here.
     */
    public boolean isProfileDirty(Profile base) {
        ProfileResource resource = resourcesByProfile.get(base);
        return resource != null && resource.isDirty();
    }

    /**
     * Works on a snapshot of this resource's applications. For each application that has no
     * applied definition but whose profile has a definition, it adds that definition to the
     * application's UML annotation, creating the annotation if needed.
     */
    public void linkAppliedDefinitions(Resource resource) {
        List<ProfileApplication> applications = new ArrayList<>();

        for (ProfileApplication application : profileApplications) {
            if (application.eResource() == resource)
                applications.add(application);
        }

        for (ProfileApplication application : applications) {
            if (application.getAppliedDefinition() == null) {
                Profile base = application.getAppliedProfile();
                if (base != null) {
                    EPackage definition = base.getDefinition();
                    if (definition != null) {
                        EAnnotation annotation = UML2Util.getEAnnotation(application,
                                "http://www.eclipse.org/uml2/2.0.0/UML", true);
                        annotation.getReferences().add(definition);
                    }
                }
            }
        }
    }

    /**
     * The first pass reads the applied profile with resolve=false and keeps only applications that
     * still hold proxies. The second pass resolves those proxies and compares the URI of each
     * resolved profile's registered resource with nsUri. Profiles already resolved before the call
     * are never checked.
     */
    public boolean hasProfileWithUri(String nsUri) {
        List<ProfileApplication> proxyProfileReferences = new ArrayList<>();

        for (ProfileApplication application : profileApplications) {
            Object value = application.eGet(UMLPackage.Literals.PROFILE_APPLICATION__APPLIED_PROFILE, false);
            if (value instanceof Profile && ((Profile) value).eIsProxy()) {
                proxyProfileReferences.add(application);
            }
        }

        for (ProfileApplication application : proxyProfileReferences) {
            Profile profile = application.getAppliedProfile();
            if (profile != null && !profile.eIsProxy()) {
                ProfileResource profileResource = resourcesByProfile.get(profile);
                if (profileResource != null && profileResource.getURI().toString().equals(nsUri))
                    return true;
            }
        }

        return false;
    }


    /**
     * Lets findAdapter and isInProfileResourceSet locate this adapter through
     * EcoreUtil.getAdapter.
     */
    @Override
    public boolean isAdapterForType(Object type) {
        return type == ProfileRegistryAdapter.class;
    }

    /**
     * EContentAdapter reaches children through addAdapter, so a rejected notifier's whole subtree
     * is left unadapted.
     */
    @Override
    protected void addAdapter(Notifier notifier) {
        if (shouldAdapt(notifier)) {
            super.addAdapter(notifier);
        }
    }

    /**
     * Bookkeeping runs before super.setTarget descends into the contents. A profile is therefore
     * already a key in resourcesByProfile when its children reach shouldAdaptObject, whose
     * ancestor check then accepts them.
     */
    @Override
    protected void setTarget(EObject target) {
        if (target instanceof Profile) {
            registerProfile((Profile) target);
        } else if (target instanceof ProfileApplication) {
            profileApplications.add((ProfileApplication) target);
        } else if (isEPackageClass(target.eClass())) {
            Element base = UMLUtil.getBaseElement(target);
            if (base instanceof Profile) {
                updateProfileUri((Profile) base, target);
            }
        } else if (target instanceof DynamicEObjectImpl) {
            dynamicObjects.add((DynamicEObjectImpl) target);
        }

        super.setTarget(target);
    }

    @Override
    protected void unsetTarget(EObject target) {
        // Runs super first so the contents are released before the bookkeeping for this target is
        // undone.
        super.unsetTarget(target);

        if (target instanceof Profile) {
            // Removes the registry entry; any built definition is parked on the profile through
            // setURI(null).
            unregisterProfile((Profile) target);
        } else if (target instanceof ProfileApplication) {
            profileApplications.remove(target);
        } else if (isEPackageClass(target.eClass())) {
            Element base = UMLUtil.getBaseElement(target);
            if (base instanceof Profile) {
                // The stereotype application is gone, so the profile falls back to its own URI.
                updateProfileUri((Profile) base, null);
            }
        } else if (target instanceof DynamicEObjectImpl) {
            dynamicObjects.remove(target);
        }
    }

    @Override
    protected void selfAdapt(Notification notification) {
        // super handles containment changes and calls setTarget and unsetTarget for added and
        // removed objects. Touch notifications carry no change and stop here.
        super.selfAdapt(notification);

        if (notification.isTouch())
            return;

        Object notifier = notification.getNotifier();

        if (notifier instanceof EObject) {
            EObject eObject = (EObject) notifier;

            if (notifier instanceof Profile) {
                onProfileChanged((Profile) notifier, notification);
            } else if (notifier instanceof EAnnotation) {
                onAnnotationChanged((EAnnotation) notifier, notification);
            } else if (isEPackageClass(eObject.eClass())) {
                onBaseReferenceChanged(eObject, notification);
            }

            // Any real change inside a registered profile makes its definition stale; it is
            // rebuilt lazily on the next isDirty check.
            // Every registered profile that contains the object is marked, whether or not it is the
            // root of its resource.
            for (EObject container = eObject; container != null; container = container.eContainer()) {
                // The map is an IdentityHashMap, so a container that is not a registered profile
                // simply misses.
                ProfileResource resource = resourcesByProfile.get(container);
                if (resource != null) {
                    resource.markDirty();
                }
            }
        }
    }

    /**
     * Profiles that already carry a definition of their own are skipped. A profile whose nsURI is
     * empty is not registered. putIfAbsent keeps an existing resource, so the new one is discarded
     * and no URI is set.
     */
    protected void registerProfile(Profile profile) {
        if (!hasDefinition(profile)) {
            EObject rep = findDefiningEPackage(profile);

            String nsURIValue = getNsUri(profile, rep);

            if (!UML2Util.isEmpty(nsURIValue)) {
                URI nsURI = URI.createURI(nsURIValue);
                // The registry key and the resource URI are compared as strings, so the nsURI must
                // survive the URI round trip unchanged.
                assert nsURIValue.equals(nsURI.toString());

                ProfileResource newResource = new ProfileResource(profile);

                // The resource is in the map before setURI publishes it, which keeps a profile
                // from being registered twice.
                if (resourcesByProfile.putIfAbsent(profile, newResource) == null) {
                    newResource.setURI(nsURI);
                }
            }
        }
    }

    /**
     * setURI(null) removes the registry entry and location claim and parks any built definition in
     * a DefinitionAdapter, ready for re-registration.
     */
    protected void unregisterProfile(Profile profile) {
        ProfileResource resource = resourcesByProfile.remove(profile);
        if (resource != null) {
            resource.setURI(null);
        }
    }

    /**
     * Example with rep null: the profile's own URI is used. An empty nsURI or a resource set
     * without the adapter unregisters the profile. With no resource yet it registers the profile.
     * If the profile now has a definition of its own while none was built here, it unregisters.
     * Otherwise the new URI moves the registry entry.
     */
    protected void updateProfileUri(Profile profile, EObject rep) {
        String nsURIValue = getNsUri(profile, rep);

        if (!UML2Util.isEmpty(nsURIValue) && isInProfileResourceSet(profile)) {
            ProfileResource resource = resourcesByProfile.get(profile);
            if (resource == null) {
                registerProfile(profile);
            } else if (hasDefinition(profile) && resource.getDefinition() == null) {
                unregisterProfile(profile);
            } else {
                URI nsURI = URI.createURI(nsURIValue);
                assert nsURIValue.equals(nsURI.toString());

                resource.setURI(nsURI);
            }
        } else {
            unregisterProfile(profile);
        }
    }

    /**
     * Takes only the first package found by DefinitionCollector and returns null when there is
     * none. ProfileEFactory is installed before EPackageUtil.prepare, so the root and every nested
     * package create objects through it.
     */
    protected EPackage loadDefinition(Profile profile) {
        DefinitionCollector definitionCollector = new DefinitionCollector();
        Collection<EPackage> definitions = definitionCollector.findDefinitions(profile, options);

        Iterator<EPackage> defIt = definitions.iterator();
        if (defIt.hasNext()) {
            EPackage definition = defIt.next();
            setFactoryInstances(definition);

            EPackageUtil.prepare(definition);

            // Apply nsPrefix of the subpackages
            Queue<EPackage> pending = new ArrayDeque<>(definition.getESubpackages());

            EPackage subpackage;
            // Breadth-first walk: each polled package queues its own subpackages, so every nesting
            // depth is visited.
            while ((subpackage = pending.poll()) != null) {
                pending.addAll(subpackage.getESubpackages());

                applyNsPrefix(subpackage, profile, definition);
            }

            return definition;
        } else {
            return null;
        }
    }

    /**
     * Only the first UML Package referenced by the UML annotation is checked, because the loop
     * breaks even when the test fails. That package receives the root's nsPrefix only if it
     * belongs directly to this profile and has neither a stereotype nsURI nor a URI of its own.
     */
    protected void applyNsPrefix(EPackage subpackage, Profile profile, EPackage definition) {
        EAnnotation ann = subpackage.getEAnnotation("http://www.eclipse.org/uml2/4.0.0/UML");
        if (ann != null) {
            for (Iterator<EObject> itt = ann.getReferences().iterator(); itt.hasNext(); ) {
                EObject origin = itt.next();
                if (origin instanceof org.eclipse.uml2.uml.Package) {
                    org.eclipse.uml2.uml.Package umlSubpackage = (org.eclipse.uml2.uml.Package) origin;
                    if (umlSubpackage.containingProfile() == profile && !hasDefinedNsUri(umlSubpackage)) {
                        subpackage.setNsPrefix(definition.getNsPrefix());
                    }

                    break;
                }
            }
        }
    }

    protected void onProfileChanged(Profile profile, Notification notification) {
        // Changes to the annotations and the URI of a Profile are handled here; each triggers a
        // fresh lookup of the defining EPackage stereotype.
        switch (notification.getFeatureID(Profile.class)) {
            case UMLPackage.PROFILE__EANNOTATIONS:
            case UMLPackage.PROFILE__URI:
                // Rescans the inverse references, so a stereotype nsURI still takes precedence
                // over the profile's own URI.
                updateProfileUri(profile, findDefiningEPackage(profile));
                break;
        }
    }

    protected void onAnnotationChanged(EAnnotation annotation, Notification notification) {
        EModelElement source = annotation.getEModelElement();
        if (source instanceof Profile) {
            // Only changes to the source and the contents of an annotation on a Profile can move
            // its nsURI.
            switch (notification.getFeatureID(EAnnotation.class)) {
                case EcorePackage.EANNOTATION__SOURCE:
                case EcorePackage.EANNOTATION__CONTENTS:
                    Profile profile = (Profile) source;
                    updateProfileUri(profile, findDefiningEPackage(profile));
                    break;
            }
        }
    }

    /**
     * When a base_ reference moves, the old profile falls back to its own URI and the new profile
     * takes this stereotype's nsURI. A change to the stereotype's nsURI attribute re-applies it to
     * its current base profile.
     */
    protected void onBaseReferenceChanged(EObject ePackage, Notification notification) {
        Object feature = notification.getFeature();

        if (feature instanceof EReference) {
            if (((EReference) feature).getName().startsWith("base_")) {
                Object oldValue = notification.getOldValue();
                if (oldValue instanceof Profile) {
                    updateProfileUri((Profile) oldValue, null);
                }

                Object newValue = notification.getNewValue();
                if (newValue instanceof Profile) {
                    updateProfileUri((Profile) newValue, ePackage);
                }
            }
        } else if (feature instanceof EAttribute && "nsURI".equals(((EAttribute) feature).getName())) {
            Element base = UMLUtil.getBaseElement(ePackage);
            if (base instanceof Profile) {
                updateProfileUri((Profile) base, ePackage);
            }
        }
    }

    /**
     * Resources that are not UMLResources are never adapted, and UML resources are adapted only
     * when their URI is not one of the built-in URIs.
     */
    protected boolean shouldAdapt(Notifier notifier) {
        if (notifier instanceof EObject)
            return shouldAdaptObject((EObject) notifier);
        else if (notifier instanceof UMLResource)
            return isUserResource((UMLResource) notifier);
        else if (notifier instanceof ResourceSet)
            return shouldAdaptResourceSet((ResourceSet) notifier);

        return false;
    }

    /**
     * Every UML Package is adapted, so nested profiles are reached. Annotations are adapted only
     * when they sit on a Profile. Any other object is adapted only if a registered profile is the
     * object itself or one of its ancestors.
     */
    protected boolean shouldAdaptObject(EObject eObject) {
        if (eObject instanceof DynamicEObjectImpl) {
            return true;
        }

        if (eObject instanceof org.eclipse.uml2.uml.Package)
            return true;

        if (eObject instanceof ProfileApplication)
            return true;

        if (eObject instanceof EAnnotation) {
            EAnnotation eAnnotation = (EAnnotation) eObject;
            return eAnnotation.getEModelElement() instanceof Profile;
        }

        if (EcoreUtil.isAncestor(resourcesByProfile.keySet(), eObject))
            return true;

        return false;
    }

    protected boolean isUserResource(Resource resource) {
        return !builtInUris.contains(resource.getURI());
    }

    /**
     * Accepts every resource set; subclasses can override this hook.
     */
    protected boolean shouldAdaptResourceSet(ResourceSet resourceSet) {
        return true;
    }

    /**
     * Any ProfileRegistryAdapter on the resource set counts, not only this instance.
     */
    protected boolean isInProfileResourceSet(EObject eObject) {
        ResourceSet resourceSet = UML2Util.getResourceSet(eObject);
        if (resourceSet == null)
            return false;

        return EcoreUtil.getAdapter(resourceSet.eAdapters(), ProfileRegistryAdapter.class) != null;
    }

    protected static boolean hasDefinition(Profile profile) {
        return ProfileOperations.getDefinition(profile) != null;
    }

    /**
     * Called from a field initializer, so an override runs before a subclass's own fields are
     * initialized. The map is passed to DefinitionCollector.findDefinitions on every build.
     */
    protected Map<String, String> defaultOptions() {
        Map<String, String> options = new HashMap<>();

        options.put("ECORE_TAGGED_VALUES", "PROCESS");
        options.put("DUPLICATE_FEATURES", "PROCESS");
        options.put("DUPLICATE_FEATURE_INHERITANCE", "PROCESS");
        options.put("INVARIANT_CONSTRAINTS", "IGNORE");
        options.put("OPERATION_BODIES", "IGNORE");
        options.put("PROPERTY_DEFAULT_EXPRESSIONS", "IGNORE");
        options.put("COMMENTS", "IGNORE");

        return options;
    }

    /**
     * A resource for a profile.
     */
    protected class ProfileResource extends XMIResourceImpl implements EPackage.Descriptor {
        /**
         * The ID given to the profile in this resource and appended as fragment in registerNsUri.
         * IDs equal to it are not copied in replaceDefinition.
         */
        private static final String EMPTY_ID = "";

        /**
         * The nsURI and profile location this resource currently counts in profileUriCounts; null
         * while nothing is claimed.
         */
        private Map<String, URI> registeredUris;

        protected final Profile profile;

        /**
         * Set by markDirty or when a stray package is adopted in setURI, and cleared by isDirty.
         */
        private boolean dirty;


        public ProfileResource(Profile profile) {
            this.profile = Objects.requireNonNull(profile, "profile");
            setID(profile, EMPTY_ID);
        }

        /**
         * Does nothing beyond super when the URI is unchanged. The registry value is the built
         * definition if there is one, otherwise this descriptor. The old entry is removed only if
         * it still maps to that value.
         */
        @Override
        public void setURI(URI uri) {
            URI oldURI = this.uri;
            super.setURI(uri);

            if (!Objects.equals(oldURI, uri)) {
                EPackage definition = getDefinition();
                Object rep = (definition != null) ? definition : this;

                if (oldURI != null) {
                    unregisterNsUri();
                    String nsURI = oldURI.toString();
                    packageRegistry.remove(nsURI, rep);
                }

                if (uri != null) {
                    String nsURI = uri.toString();

                    // Trace with no built definition: a parked definition is put under the nsURI
                    // only if the slot is empty, then put(nsURI, this) returns it as oldRep. It is
                    // then adopted into the contents and marked dirty, so the next isDirty
                    // rebuilds it.
                    EPackage existingDefinition = DefinitionAdapter.detachDefinition(profile);
                    if (existingDefinition != null) {
                        packageRegistry.putIfAbsent(nsURI, existingDefinition);
                    }

                    Object oldRep = packageRegistry.put(nsURI, rep);

                    if (definition != null) {
                        logger.debug("Setting nsURI of {} to '{}'", definition, nsURI);
                        // Keeps the definition's nsURI equal to the resource URI.
                        definition.setNsURI(nsURI);
                    } else if (oldRep instanceof EPackage) {
                        getContents().add((EPackage) oldRep);
                        dirty = true;
                    }

                    registerNsUri();
                } else if (definition != null) {
                    // With no URI, the definition is parked on the profile and dropped from the
                    // contents, so a later registration can reclaim it.
                    new DefinitionAdapter(profile, definition);
                    getContents().clear();
                }
            }
        }

        /**
         * Builds the definition lazily the first time it is asked for; the merger is called with
         * no old package. Null when the profile yields no definition.
         */
        public EPackage getEPackage() {
            EPackage definition = getDefinition();

            if (definition == null) {
                definition = loadDefinition(profile);
                if (definition == null) {
                    return null;
                }
                // Added before merging so that getDefinition sees it and replaceDefinition can
                // find its index.
                this.contents.add(definition);

                EPackage merged = getMerger().merge(null, definition, dynamicObjects);
                if (merged != definition) {
                    replaceDefinition(definition, merged);
                    definition = merged;
                }
            }

            return definition;
        }

        /**
         * Builds the definition if needed; returns null when the profile yields none.
         */
        public EFactory getEFactory() {
            EPackage definition = getEPackage();
            return definition != null ? definition.getEFactoryInstance() : null;
        }

        /**
         * Returns the first EPackage in the contents. It is null before the first build and after
         * setURI(null).
         */
        public EPackage getDefinition() {
            for (EObject next : getContents()) {
                if (next instanceof EPackage) {
                    return (EPackage) next;
                }
            }

            return null;
        }

        public Profile getProfile() {
            return profile;
        }

        public void markDirty() {
            this.dirty = true;
        }

        /**
         * The flag is cleared before rebuilding, so a failed rebuild keeps the old definition and
         * is not retried until the next change. A profile never built stays dirty and returns
         * false.
         */
        public boolean isDirty() {
            EPackage definition = getDefinition();
            if (definition != null) {
                if (dirty) {
                    dirty = false;
                    return redefine(definition);
                } else {
                    logger.trace("UML profile {} is not dirty", profile);
                }
            }

            return false;
        }

        @Override
        public void save(Map<?, ?> options) throws IOException {
            // Always fails; the resource is never written.
            throw new IOException("Readonly: " + getURI());
        }

        protected boolean redefine(EPackage oldDefinition) {
            EPackage newDefinition = loadDefinition(profile);

            if (newDefinition != null) {
                // Gives the new package a resource with the same URI before the merger sees it.
                // replaceDefinition later takes it from there and copies any IDs set in that
                // resource.
                XMIResourceImpl tempResource = new XMIResourceImpl(getURI());
                tempResource.getContents().add(newDefinition);

                EPackage merged = getMerger().merge(oldDefinition, newDefinition, dynamicObjects);
                String nsURI = merged.getNsURI();

                // If the merger returned the old package, it updated it in place and the registry
                // already holds it.
                if (merged != oldDefinition) {
                    replaceDefinition(oldDefinition, merged);
                    packageRegistry.put(nsURI, merged);
                }

                // Moves the registry entry if the merged nsURI changed. registerNsUri is called
                // again because setURI skips it when the URI is unchanged.
                setURI(URI.createURI(nsURI));
                registerNsUri();

                logger.debug("UML profile {} has been redefined", profile);

                return true;
            }

            return false;
        }

        private void registerNsUri() {
            String nsURI = getURI().toString();
            URI profileURI = getURI().appendFragment(EMPTY_ID);

            // Releases this resource's previous claim first, so re-registering the same nsURI
            // leaves the count unchanged. Example: two resources register one nsURI. Counts go
            // 0→1, which puts the location, then 1→2, which does not. putIfAbsent never overwrites
            // an existing location.
            synchronized (profileUriCounts) {
                unregisterNsUri();
                registeredUris = Collections.singletonMap(nsURI, profileURI);

                if (acquireUri(nsURI)) {
                    UMLPlugin.getEPackageNsURIToProfileLocationMap().putIfAbsent(nsURI, profileURI);
                }
            }
        }

        private void unregisterNsUri() {
            synchronized (profileUriCounts) {
                if (registeredUris != null) {
                    Map<String, URI> map = UMLPlugin.getEPackageNsURIToProfileLocationMap();

                    for (Iterator<Map.Entry<String, URI>> it = registeredUris.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<String, URI> next = it.next();
                        String nsURI = next.getKey();
                        if (releaseUri(nsURI)) {
                            // The two-argument remove keeps an entry that now maps to a different
                            // location.
                            map.remove(nsURI, next.getValue());
                        }
                    }

                    registeredUris = null;
                }
            }
        }

        /**
         * Does nothing when old is not in the contents. IDs from the replacement's previous
         * XMLResource are copied before it is moved in. The root needs its own step because
         * eAllContents excludes it.
         */
        private void replaceDefinition(EPackage old, EPackage replacement) {
            int index = this.contents.indexOf(old);
            if (index >= 0) {
                Resource oldResource = replacement.eResource();

                if (oldResource == this) {
                    // Already a direct member
                } else if (oldResource instanceof XMLResource) {
                    // Copy the IDs
                    XMLResource oldXMLResource = (XMLResource) oldResource;
                    TreeIterator<EObject> itt = replacement.eAllContents();
                    while (itt.hasNext()) {
                        EObject nextObj = itt.next();

                        String nextId = oldXMLResource.getID(nextObj);
                        if (nextId != null && !EMPTY_ID.equals(nextId)) {
                            setID(nextObj, nextId);
                        }
                    }

                    String packageId = oldXMLResource.getID(replacement);
                    if (packageId != null && !EMPTY_ID.equals(packageId)) {
                        setID(replacement, packageId);
                    }
                }

                this.contents.set(index, replacement);
            }
        }

        /**
         * Matches eClass by identity, so instances of subclasses are excluded. The result is
         * unmodifiable.
         */
        private Collection<EObject> getInstances(EClass eClass) {
            EList<EObject> result = new BasicEList.FastCompare<>();

            for (DynamicEObjectImpl next : dynamicObjects) {
                if (next.eClass() == eClass) {
                    result.add(next);
                }
            }

            if (result.isEmpty()) {
                return ECollections.emptyEList();
            } else {
                return ECollections.unmodifiableEList(result);
            }
        }
    }

    /**
     * Attached to the Profile when the definition is available but has been deactivated.
     */
    static class DefinitionAdapter extends AdapterImpl {
        private EPackage definition;

        /**
         * Attaches itself to the profile on construction; setURI(null) creates one to park a
         * deactivated definition.
         */
        public DefinitionAdapter(Profile profile, EPackage definition) {
            super();

            this.definition = definition;
            profile.eAdapters().add(this);
        }

        @Override
        public boolean isAdapterForType(Object type) {
            return type == DefinitionAdapter.class;
        }

        /**
         * Removes the adapter when found, so a parked definition is handed out at most once.
         */
        public static EPackage detachDefinition(Profile profile) {
            Adapter adapter = EcoreUtil.getExistingAdapter(profile, DefinitionAdapter.class);

            if (adapter instanceof DefinitionAdapter) {
                profile.eAdapters().remove(adapter);

                return ((DefinitionAdapter) adapter).definition;
            }

            return null;
        }
    }

    private static boolean isInEcoreMetamodel(EClass eClass) {
        EPackage ePackage = eClass.getEPackage();
        // Compares the EClass's package nsURI with the Ecore profile namespace.
        return ePackage != null && "http://www.eclipse.org/uml2/schemas/Ecore/5".equals(ePackage.getNsURI());
    }

    // Matches the EPackage stereotype of the UML Ecore profile
    private static boolean isEPackageClass(EClass eClass) {
        return isInEcoreMetamodel(eClass) && "EPackage".equals(eClass.getName());
    }

    private static boolean isEPackageObject(EObject eObject) {
        EClass eClass = eObject.eClass();
        return eClass != null && isEPackageClass(eClass);
    }

    /**
     * Returns the owner of the first base_ inverse reference that is an EPackage stereotype
     * application, or null when there is none.
     */
    private static EObject findDefiningEPackage(org.eclipse.uml2.uml.Package profile) {
        Collection<EStructuralFeature.Setting> refs = UML2Util.getInverseReferences(profile);

        for (EStructuralFeature.Setting next : refs) {
            EStructuralFeature feature = next.getEStructuralFeature();
            if (feature.getName().startsWith("base_")) {
                EObject eObject = next.getEObject();
                if (isEPackageObject(eObject)) {
                    return eObject;
                }
            }
        }

        return null;
    }

    /**
     * Example: a stereotype whose nsURI is unset yields null, which is not a String, so the
     * profile's own URI is returned. The same fallback applies when eObject is null or has no
     * nsURI feature.
     */
    private static String getNsUri(org.eclipse.uml2.uml.Package profile, EObject eObject) {
        if (eObject != null) {
            EClass eClass = eObject.eClass();
            if (eClass != null) {
                EStructuralFeature nsUriFeature = eClass.getEStructuralFeature("nsURI");
                if (nsUriFeature != null) {
                    Object nsUri = eObject.eGet(nsUriFeature);
                    if (nsUri instanceof String) {
                        return (String) nsUri;
                    }
                }
            }
        }

        return profile.getURI();
    }

    /**
     * Also true when only the package's own URI is set, because getNsUri falls back to it.
     */
    private boolean hasDefinedNsUri(org.eclipse.uml2.uml.Package profileElement) {
        return getNsUri(profileElement, findDefiningEPackage(profileElement)) != null;
    }

    /**
     * Installs a new ProfileEFactory on every EPackage of the definition.
     */
    private void setFactoryInstances(EPackage definition) {
        // Pruning skips everything beneath a non-package element, so only the root and the
        // packages nested in packages get a factory, each its own new instance.
        TreeIterator<EObject> eAllContents = UML2Util.getAllContents(definition, true, false);

        while (eAllContents.hasNext()) {
            EObject eObject = eAllContents.next();
            if (eObject instanceof EPackage) {
                ((EPackage) eObject).setEFactoryInstance(new ProfileEFactory());
            } else {
                eAllContents.prune();
            }
        }
    }

    /**
     * Static, so it is shared by every adapter. It is guarded by the synchronized blocks in
     * registerNsUri and unregisterNsUri, the only callers of acquireUri and releaseUri.
     */
    private static final Map<String, Integer> profileUriCounts = new HashMap<>();

    /**
     * Returns true only for the first claim of an nsURI, when the count goes from 0 to 1.
     */
    private static boolean acquireUri(String nsURI) {
        int count = profileUriCounts.getOrDefault(nsURI, 0);
        profileUriCounts.put(nsURI, count + 1);

        assert count >= 0;

        return count == 0;
    }

    /**
     * Must only be called for an nsURI acquired earlier. The entry is removed when the count
     * reaches zero, and only that last release returns true.
     */
    private static boolean releaseUri(String nsURI) {
        int count = profileUriCounts.get(nsURI) - 1;
        if (count == 0) {
            profileUriCounts.remove(nsURI);
        } else {
            profileUriCounts.replace(nsURI, count);
        }

        assert count >= 0;

        return count == 0;
    }
}
