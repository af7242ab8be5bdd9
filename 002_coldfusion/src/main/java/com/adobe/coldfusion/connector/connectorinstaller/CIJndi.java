/*
 * Holds a host name, trimmed and resolved in the constructor, together with a server name; a host
 * that cannot be resolved makes construction throw UnknownHostException.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** The application server a connector forwards to: its host, resolved, and the instance or cluster name. */
public class CIJndi {

    private final String host;
    private final InetAddress address;
    private final String servername;

    public CIJndi(String host, String servername) throws UnknownHostException {
        this.host = host.trim();
        this.address = InetAddress.getByName(this.host);
        this.servername = servername;
    }

    /**
     * Compares the trimmed text only, ignoring case and doing no lookup, so a name and its IP
     * address count as different.
     */
    public boolean hostsEqual(String other) {
        return host.equalsIgnoreCase(other.trim());
    }

    public String getHost() {
        return host;
    }

    public String getHostName() {
        return address.getHostName();
    }

    public String getServername() {
        return servername;
    }
}
