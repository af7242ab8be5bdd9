/*
 * Profile DAO whose save does nothing, whose read yields an empty string and whose delete yields
 * null.
 */
package coldfusion.license.ngl.DAO.impl;

import coldfusion.license.ngl.DAO.DAOManager;

public class FRLProfileDAO implements DAOManager {

    @Override
    public void saveProfile(String latest) {
    }

    @Override
    public String getProfile() {
        return "";
    }

    @Override
    public String deleteProfile() {
        return null;
    }
}
