/*
 * Lazily creates one shared profile DAO, using double-checked locking on a volatile field so
 * concurrent first callers all receive the same instance.
 */
package coldfusion.license.ngl.DAO;

import coldfusion.license.ngl.DAO.impl.FRLProfileDAO;

public class DAOManagerFactory {

    private static volatile DAOManager daoManager;

    public static DAOManager getDAOManager() {
        if (daoManager == null) {
            synchronized (DAOManager.class) {
                if (daoManager == null) {
                    daoManager = new FRLProfileDAO();
                }
            }
        }
        return daoManager;
    }
}
