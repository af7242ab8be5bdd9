package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes a connector configuration into Apache httpd: configuration N gets the folder N under
 * CIUtil.getJRunDir() with workers.properties (a worker named after the instance or cluster, on
 * the application server's host, pinged every heartbeat interval), uriworkermap.properties (the
 * default mappings), mod_jk.conf and mod_jk_vhost.conf; the server's main configuration includes
 * mod_jk.conf (the first configuration's, whose workers file then also defines the later
 * configurations' workers), the chosen virtual host includes mod_jk_vhost.conf (the main configuration for all
 * sites), and the store (PropertyFileEditor) gets the entry. The mod_jk module is the web server's
 * own (on Debian, libapache2-mod-jk); the directives apply once it is loaded.
 */
public class WebServerInstaller {

    private final WebServerInfo wsInfo;
    private final CIJndi hostInfo;

    private WebServerInstaller(WebServerInfo wsInfo, CIJndi hostInfo) {
        this.wsInfo = wsInfo;
        this.hostInfo = hostInfo;
    }

    public static WebServerInstaller createObject(WebServerInfo wsInfo, CIJndi hostInfo) throws ConnectorInstallerException {
        if (!"Apache".equals(wsInfo.getWebServer())) {
            throw new ConnectorInstallerException(RB.getString(WebServerInstaller.class, "ConnectorInstaller.WSNotSupportedOnOS", wsInfo.getWebServer(), wsInfo.getOSName()));
        }
        return new WebServerInstaller(wsInfo, hostInfo);
    }

    /** Started while the process in Apache's PidFile runs, stopped without it, unknown when Apache cannot tell. */
    public WebServerState getStateWS() {
        try {
            for (String line : run("-t", "-D", "DUMP_RUN_CFG")) {
                if (line.startsWith("PidFile:")) {
                    Path pidFile = Paths.get(line.substring(8).trim().replace("\"", ""));
                    if (!Files.isRegularFile(pidFile)) {
                        return WebServerState.STOPPED;
                    }
                    long pid = Long.parseLong(Files.readString(pidFile).trim());
                    return ProcessHandle.of(pid).isPresent() ? WebServerState.STARTED : WebServerState.STOPPED;
                }
            }
        } catch (Exception e) {
            CIUtil.logDebug("Apache state: " + e.getMessage());
        }
        return WebServerState.UNKNOWN;
    }

    public void installConnector(boolean restart) throws WebServerException {
        try {
            PropertyFileEditor store = new PropertyFileEditor();
            int n = store.nextNumber();
            File dir = new File(CIUtil.getJRunDir(), String.valueOf(n));
            dir.mkdirs();
            String worker = hostInfo.getServername();
            List<String> definition = List.of("worker." + worker + ".type=ajp13", "worker." + worker + ".host=" + hostInfo.getHostName(),
                "worker." + worker + ".ping_mode=I", "worker." + worker + ".connection_ping_interval=" + wsInfo.getHeartBeatInterval());
            write(new File(dir, "workers.properties"), "worker.list=" + worker + "\n" + String.join("\n", definition) + "\n");
            StringBuilder mounts = new StringBuilder();
            for (Object mapping : wsInfo.getDefaultCFMappings()) {
                mounts.append(mapping).append('=').append(worker).append('\n');
            }
            write(new File(dir, "uriworkermap.properties"), mounts.toString());
            write(new File(dir, "mod_jk.conf"), "<IfModule jk_module>\nJkWorkersFile \"" + new File(dir, "workers.properties")
                + "\"\nJkLogFile \"" + new File(dir, "mod_jk.log") + "\"\nJkShmFile \"" + new File(dir, "jk_shm") + "\"\n</IfModule>\n");
            write(new File(dir, "mod_jk_vhost.conf"), "<IfModule jk_module>\nJkMountFile \"" + new File(dir, "uriworkermap.properties") + "\"\n</IfModule>\n");

            Path conf = ApacheWebSites.getConfFile(wsInfo.getWebServerDir()).toPath();
            Matcher loaded = Pattern.compile("Include \"(.*)mod_jk\\.conf\"").matcher(Files.readString(conf));
            if (!loaded.find()) {
                Files.writeString(conf, "Include \"" + new File(dir, "mod_jk.conf") + "\"\n", StandardOpenOption.APPEND);
            } else {
                // Apache loads one workers file, that of the configuration it includes: it defines this worker too.
                Path workers = Paths.get(loaded.group(1), "workers.properties");
                List<String> defined = new ArrayList<>(Files.readAllLines(workers));
                if (!defined.contains(definition.get(0))) {
                    defined.replaceAll(line -> line.startsWith("worker.list=") ? line + "," + worker : line);
                    defined.addAll(definition);
                    Files.write(workers, defined);
                }
            }
            // After the line that opens the virtual host; at the end for all sites (line 0).
            WebSite site = ApacheWebSites.getWebSite(wsInfo.getApacheVirtualHost());
            Path siteConf = Paths.get(site.getConfLocation());
            List<String> lines = new ArrayList<>(Files.readAllLines(siteConf));
            lines.add(site.getLine() == 0 ? lines.size() : site.getLine(), "Include \"" + new File(dir, "mod_jk_vhost.conf") + "\"");
            Files.write(siteConf, lines);
            store.addEntry(n, wsInfo);
        } catch (IOException | ConnectorInstallerException e) {
            throw new WebServerException(e.getMessage());
        }
        if (restart) {
            restartWS();
        }
    }

    /** Restarts Apache through its control script (starting it when it is stopped). */
    public void restartWS() throws WebServerException {
        run("-k", "restart");
    }

    private List<String> run(String... args) throws WebServerException {
        String script = wsInfo.getApacheScriptPath().length() > 0 ? CIUtil.unquotePath(wsInfo.getApacheScriptPath()) : ApacheInstaller.getApacheBinPath(wsInfo.getWebServerDir());
        List<String> cmd = new ArrayList<>(Arrays.asList(script));
        cmd.addAll(Arrays.asList(args));
        List<String> output = new ArrayList<>();
        Path log = null;
        try {
            // The output goes into a file, not a pipe: a daemon that the script starts keeps its
            // output and would die of SIGPIPE writing into a pipe closed when the script exits.
            log = Files.createTempFile("wsctl", ".log");
            ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile());
            ApacheInstaller.withConfDir(builder.environment(), wsInfo.getWebServerDir());
            int exit = builder.start().waitFor();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(Files.newInputStream(log)))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    output.add(line.trim());
                }
            }
            if (exit != 0) {
                throw new WebServerException(cmd + ": " + String.join("\n", output));
            }
        } catch (IOException | InterruptedException e) {
            throw new WebServerException(cmd + ": " + e.getMessage());
        } finally {
            if (log != null) {
                log.toFile().delete();
            }
        }
        return output;
    }

    private static void write(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text);
    }
}
