package app.uml.model;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * EFactoryImpl implementation that delegates the creation of an EClass to the EFactory of its own EPackage
 * when that package is related to the package of this factory.
 */
public class ProfileEFactory extends EFactoryImpl {

    /**
     * Delegates creation to the EFactory of a related ePackage. Otherwise creates the object using this factory.
     */
    @Override
    public EObject create(EClass eClass) {
        EPackage ePackage = eClass.getEPackage();

        // Classes of this factory's own package are created here directly.
        if (ePackage != this.ePackage) {
            // A related package creates its own classes, so its own factory and instance class are
            // used.
            if (EPackageUtil.isRelatedPackage(this.ePackage, ePackage)) {
                EFactory eFactory = ePackage.getEFactoryInstance();
                return eFactory.create(eClass);
            }
        }
        return super.create(eClass);
    }
}
