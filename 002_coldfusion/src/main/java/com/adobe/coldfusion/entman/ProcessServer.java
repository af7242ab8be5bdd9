/*
 * Reads the server's instances from instances.xml in the configured folder and answers name and
 * remote-flag queries from it. Every query parses the file again through servers(), so the answers
 * follow edits to the file. A missing or unparsable file counts as no instances. setConfigDir has
 * to be called first: with no folder set, the file name resolves against the working directory.
 */
package com.adobe.coldfusion.entman;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import coldfusion.util.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server's instances, from instances.xml of the configuration folder: each
 * {@code <server remote="true|false"><name>..</name><directory>..</directory></server>}.
 * Instances run as separate processes that this project does not manage, so a restart is
 * refused.
 */
public class ProcessServer {

    private File configDir;

    public void setConfigDir(String dir) {
        this.configDir = new File(dir);
    }

    public ArrayList<String> getServers() {
        ArrayList<String> names = new ArrayList<>();
        NodeList servers = servers();
        // The servers != null test in the loop condition lets a missing file produce an empty list
        // instead of a null dereference.
        for (int i = 0; servers != null && i < servers.getLength(); i++) {
            names.add(XmlUtils.childText((Element) servers.item(i), "name"));
        }
        return names;
    }

    public boolean isServerRemote(String name) {
        NodeList servers = servers();
        for (int i = 0; servers != null && i < servers.getLength(); i++) {
            Element server = (Element) servers.item(i);
            // Only the first server with the matching name counts. A remote attribute that is
            // missing gives "" and so parses as false.
            if (name.equals(XmlUtils.childText(server, "name"))) {
                return Boolean.parseBoolean(server.getAttribute("remote"));
            }
        }
        return false;
    }

    public boolean restartServer(String name) {
        // Always refuses. No restart is tried.
        return false;
    }

    private NodeList servers() {
        File file = new File(configDir, "instances.xml");
        if (!file.isFile()) {
            return null;
        }
        try {
            // The builder factory comes from XmlUtils rather than a plain
            // DocumentBuilderFactory.newInstance() call.
            DocumentBuilderFactory dbf = XmlUtils.createSecureDocumentBuilderFactory();
            return dbf.newDocumentBuilder().parse(file).getElementsByTagName("server");
        } catch (Exception e) {
            return null;
        }
    }
}
