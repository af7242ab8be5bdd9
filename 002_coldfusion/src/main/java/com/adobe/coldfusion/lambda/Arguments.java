/*
 * Holds the options parsed from the command line: archive directory, sn, previous sn and whether
 * the EULA was accepted.
 */
package com.adobe.coldfusion.lambda;

public class Arguments {
    private String zipDir;
    private String sn;
    private String previous_sn;
    /**
     * Package-private and false by default, so it stays false unless the accept flag is given with
     * "y" or "yes".
     */
    boolean eulaAccepted = false;

    public String getZipDir() {
        return zipDir;
    }

    public void setZipDir(String zipDir) {
        this.zipDir = zipDir;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPrevious_sn() {
        return previous_sn;
    }

    public void setPrevious_sn(String previous_sn) {
        this.previous_sn = previous_sn;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }
}
