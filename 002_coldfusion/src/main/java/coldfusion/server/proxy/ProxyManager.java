/*
 * Gives one shared ProxyManager. Its proxy details are read again from the updates settings file
 * under the server root on every call to getProxyServerDetails, so a changed file is seen at the
 * next call.
 */
package coldfusion.server.proxy;

import coldfusion.server.CFService;
import coldfusion.server.felix.FelixUtil;

import java.util.Map;

/** The proxy outgoing requests go through: the one of the update settings. */
public class ProxyManager {

    private static final ProxyManager INSTANCE = new ProxyManager();

    public static ProxyManager getInstance() {
        return INSTANCE;
    }

    public ProxyServerDetails getProxyServerDetails() {
        return new ProxyServerDetails(FelixUtil.getUpdatesSettings(CFService.getRoot()));
    }

    public static class ProxyServerDetails {
        private final Map settings;

        ProxyServerDetails(Map settings) {
            this.settings = settings;
        }

        public String getProxyHost() {
            return (String) settings.get("hostname");
        }

        /**
         * Unboxing throws NullPointerException when the settings have no port, for example when
         * the updates file is missing and FelixUtil returns an empty map.
         */
        public int getProxyPort() {
            return (Integer) settings.get("port");
        }

        public String getProxyUsername() {
            return (String) settings.get("username");
        }

        public String getProxyPassword() {
            return (String) settings.get("password");
        }
    }
}
