package coldfusion.monitor.discovery;

import coldfusion.monitor.util.PasswordUtils;

/**
 * Holds the connection settings for one ElasticSearch endpoint, plus the dashboard URL and
 * credentials.
 */
public class ESDetails
{
    private String elasticSearchHost;
    private int elsaticSearchPort;
    private String PMTDashboardUrl;
    private String elasticSearchProtocol;
    private String username;
    /**
     * Kept exactly as set; the encrypt and decrypt getters pass it through PasswordUtils on each
     * call and never change the field.
     */
    private String password;


    /**
     * @return the elasticSearchProtocol
     */
    public String getElasticSearchProtocol() {
        return elasticSearchProtocol;
    }


    /**
     * @param elasticSearchProtocol the elasticSearchProtocol to set
     */
    public void setElasticSearchProtocol(String elasticSearchProtocol) {
        this.elasticSearchProtocol = elasticSearchProtocol;
    }


    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }


    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }
    
    /**
     * @return the decrypted password
     */
    public String getDecryptedPassword() {
        // Runs the stored value through PasswordUtils.decryptPassword, so it expects the field to
        // hold the encrypted form.
        return PasswordUtils.decryptPassword(password);
    }


    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }


    /**
     * @return the pMTDashboardUrl
     */
    public String getPMTDashboardUrl() {
        return PMTDashboardUrl;
    }


    /**
     * @param pMTDashboardUrl the pMTDashboardUrl to set
     */
    public void setPMTDashboardUrl(String pMTDashboardUrl) {
        PMTDashboardUrl = pMTDashboardUrl;
    }


    public String getElasticSearchHost() {
        return this.elasticSearchHost;
    }

    public void setElasticSearchHost(String elasticSearchHost) {
        this.elasticSearchHost = elasticSearchHost;
    }

    public int getElsaticSearchPort() {
        return this.elsaticSearchPort;
    }

    public void setElsaticSearchPort(int elsaticSearchPort) {
        this.elsaticSearchPort = elsaticSearchPort;
    }


	/**
	 * Encrypts the stored value on every call; the field itself is left unchanged.
	 */
	public String getEncryptedPassword() {
		return PasswordUtils.encryptPassword(this.password);
	}
}
