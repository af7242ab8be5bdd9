/*
 * Reads server and cluster lists from the XML file whose path is given at construction. The file
 * is reparsed on each call with a factory that refuses DOCTYPEs. Both methods return maps in
 * document order, keyed by the text of the first name element found anywhere under each entry.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import coldfusion.util.XmlUtils;

/**
 * The server's instances and clusters, from the configuration folder: instances.xml with
 * {@code <server remote="true|false"><name>..</name></server>} and cluster.xml with
 * {@code <cluster><name>..</name><server>..</server>...</cluster>}.
 */
public class ConfigParser {

    private final String xmlPath;

    public ConfigParser(String xmlPath) {
        this.xmlPath = xmlPath;
    }

    /** Instance name to {"remote": "true"|"false"}. */
    public Map<String, Map<String, Object>> doServerList() throws Exception {
        Map<String, Map<String, Object>> servers = new LinkedHashMap<>();
        NodeList list = elements("server");
        for (int i = 0; i < list.getLength(); i++) {
            Element server = (Element) list.item(i);
            Map<String, Object> values = new HashMap<>();
            // getAttribute gives "" when the remote attribute is absent.
            values.put("remote", server.getAttribute("remote"));
            // An entry without a name element is keyed by "", and a repeated name replaces the
            // earlier entry's values while keeping its first position.
            servers.put(XmlUtils.childText(server, "name"), values);
        }
        return servers;
    }

    /** Cluster name to {"serverlist": the names of its instances}. */
    public Map<String, Map<String, Object>> doClusterList() throws Exception {
        Map<String, Map<String, Object>> clusters = new LinkedHashMap<>();
        NodeList list = elements("cluster");
        for (int i = 0; i < list.getLength(); i++) {
            Element cluster = (Element) list.item(i);
            ArrayList<String> members = new ArrayList<>();
            // getElementsByTagName searches all descendants, so a server element nested anywhere
            // inside the cluster counts as a member.
            NodeList servers = cluster.getElementsByTagName("server");
            for (int j = 0; j < servers.getLength(); j++) {
                members.add(servers.item(j).getTextContent().trim());
            }
            Map<String, Object> values = new HashMap<>();
            values.put("serverlist", members);
            clusters.put(XmlUtils.childText(cluster, "name"), values);
        }
        return clusters;
    }

    private NodeList elements(String tag) throws Exception {
        return XmlUtils.createSecureDocumentBuilderFactory().newDocumentBuilder().parse(new File(xmlPath)).getElementsByTagName(tag);
    }
}
