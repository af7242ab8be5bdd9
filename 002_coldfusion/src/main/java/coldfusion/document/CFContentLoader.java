/*
 * Loads content for the ice.storm renderer and decides how HTTP connections are opened when a
 * proxy or an authentication user name is configured. Each constructor passes its own arguments to
 * the matching ContentLoader constructor, then stores the proxy and connection settings through
 * init, which openConnection reads later. Non-HTTP URLs, and HTTP URLs with neither a proxy nor a
 * user name, use the parent's connection. Otherwise a system property chooses between the ice
 * HttpURLConnection carrying the proxy and the spi HttpURLConnection, which is connected before it
 * is returned.
 */
package coldfusion.document;

import coldfusion.document.spi.URLConnectionSettings;

import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.storm.ContentLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class CFContentLoader extends ContentLoader
{
    private Proxy proxy;
    private URLConnectionSettings connSettings;
    /**
     * Read once when the class loads; Boolean.getBoolean makes this true only when the property
     * equals "true", ignoring case.
     */
    private static boolean useIce = Boolean.getBoolean("coldfusion.document.useIceHttpConnection");

    public CFContentLoader(URL contextURL, String urlSpec, Proxy proxy,URLConnectionSettings connSettings)
    {
        super(contextURL,urlSpec);
        init(proxy, connSettings);
    }

    /**
     * Initialise instance variables
     */
    private void init(Proxy proxy, URLConnectionSettings connSettings)
    {
     
        this.proxy = proxy;
        this.connSettings = connSettings;
                
    }


    public CFContentLoader(String spec, String urlSpec, Proxy proxy, URLConnectionSettings connSettings)
    {
        super(spec,urlSpec);
        init(proxy, connSettings);
    }

    public CFContentLoader(URL contextURL, String entityLoc, String namespace, Proxy proxy,
            URLConnectionSettings connSettings)
    {
        super(contextURL,entityLoc,namespace);
        init(proxy, connSettings);
    }

    public CFContentLoader(URLConnection conn, String namespace, Proxy proxy, URLConnectionSettings connSettings)
            
    {
        super(conn,namespace);
        init(proxy, connSettings);
    }    
    
    public CFContentLoader(URL context, InputStream inStream, String namespace, Proxy proxy, 
            URLConnectionSettings connSettings)
    {
        super(context,inStream,namespace);
        init(proxy, connSettings);
    }
        
    /**
     * We override this method to make sure that we get the
     * expected connection object when proxy or authentication is involved.
     */
    @Override
    protected URLConnection openConnection(URL loc) throws IOException {
       // The protocol test is exact, so "https" also goes to the parent; connSettings is
       // dereferenced whenever proxy is null on an http URL, so it must not be null then.
       if(!(loc.getProtocol().equalsIgnoreCase("http")) ||
							   (proxy == null && connSettings.getAuthUserName() == null) ) {  
            
            return super.openConnection(loc);
        }

         if (useIce) {
           HttpURLConnection conn = new HttpURLConnection(loc);
           if (proxy != null) {
               conn.setProxy(proxy);
           }
           return conn;
        }
        // The settings reach the new connection through a static setter, so they must be set
        // before it is constructed; the ice branch above ignores connSettings, including the user
        // name.
        coldfusion.document.spi.HttpURLConnection.setCurrentConnectionSettings(connSettings);
        coldfusion.document.spi.HttpURLConnection  httpConn = new coldfusion.document.spi.HttpURLConnection(loc);
        httpConn.connect();
        return httpConn;
    }
}
