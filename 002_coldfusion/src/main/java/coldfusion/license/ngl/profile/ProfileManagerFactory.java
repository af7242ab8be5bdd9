/*
 * Keeps the profile manager that matches the current license mode in OperationConfig. The FRL
 * manager is used when isFRL is true, and the NUL manager otherwise. The choice is made when the
 * enum is initialised and redone only through updateManagerBasedOnLicenseModeChange.
 */
package coldfusion.license.ngl.profile;

import coldfusion.license.ngl.operationConfig.OperationConfig;
import coldfusion.license.ngl.profile.impl.FRLProfileManager;
import coldfusion.license.ngl.profile.impl.NULProfileManager;

public enum ProfileManagerFactory {
    INSTANCE;

    private ProfileManager profileManager;

    private ProfileManagerFactory() {
       updateProfileManager();
    }

    private void updateProfileManager() {
        if(OperationConfig.getInstance().isFRL()) {
            profileManager = FRLProfileManager.INSTANCE;
        } else {
            //by default returns NULProfileManager
            profileManager = NULProfileManager.INSTANCE;
        }
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * This must be called after the license mode changes. Until then, getProfileManager keeps
     * returning the manager chosen earlier, and references already handed out are not updated.
     */
    public void updateManagerBasedOnLicenseModeChange() {
        updateProfileManager();
    }
}
