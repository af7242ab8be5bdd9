/*
 * Profile DAO whose methods do nothing: save ignores its argument, and both get and delete return
 * null.
 */
package coldfusion.license.ngl.DAO.impl;

import coldfusion.license.ngl.DAO.DAOManager;

public class NULProfileDAO implements DAOManager {

    @Override
    public void saveProfile(String latest) {

    }

    @Override
    public String getProfile() {
        return null;
    }

    @Override
    public String deleteProfile() {
        return null;
    }
}
