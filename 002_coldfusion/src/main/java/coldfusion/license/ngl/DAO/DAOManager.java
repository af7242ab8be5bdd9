/*
 * Contract for saving, reading and deleting a single profile string.
 */
package coldfusion.license.ngl.DAO;

public interface DAOManager {
    void    saveProfile(String profile);
    String  getProfile();
    String  deleteProfile();
}
