/*
 * Chooses, builds and keeps the cache objects used at run time. There is one server-wide cache
 * whose engine comes from the runtime service's server cache type, and a shared map of caches per
 * application name, including a separate Redis-backed login session store per application.
 * getCache reads the current application's settings under the "cache" key to pick the engine and
 * config, and falls back to the server-wide cache when no application applies. setCacheType,
 * resetCache and stopCacheManager act on the stored caches, and Redis and Memcached need a
 * feature-router check before they are built.
 */
package coldfusion.tagext.io.cache;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.custom.GenericCustomCache;
import coldfusion.tagext.io.cache.ehcache.GenericEhcache;
import coldfusion.tagext.io.cache.jcs.GenericJCSCache;
import coldfusion.tagext.io.cache.memcached.GenericMemcachedCache;
import coldfusion.tagext.io.cache.redis.GenericRedisCache;
import coldfusion.util.CaseInsensitiveHashtable;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

public class GenericCacheFactory {

    /**
     * A value of -1 marks an engine name the factory does not know; in getCache it sends the
     * request to the custom-cache branch.
     */
    private static final int CACHETYPE_UNKNOWN = -1;

    public static final int EHCACHE_TYPE = 0;

    public static final int JCS_TYPE = 1;

    public static final int REDIS_TYPE = 2;

    public static final int MEMCACHED_TYPE = 3;

     /**
      * Maps engine names from application settings, in any letter case, to the type codes above; a
      * name missing from this map is handled as a custom engine.
      */
     public static CaseInsensitiveHashtable cacheEngineMap = new CaseInsensitiveHashtable();

    static {
        cacheEngineMap.put("jcs", JCS_TYPE);
        cacheEngineMap.put("ehcache", EHCACHE_TYPE);
        cacheEngineMap.put("redis", REDIS_TYPE);
        cacheEngineMap.put("memcached", MEMCACHED_TYPE);
    }
    
    public static final String CACHE_SETTINGS = "cache";

    private static final String CACHE_CONFIG = "configfile";
    
    private static final String CACHE_ENGINE = "engine";
    
    public static final String CACHE_QUERY_SIZE = "querysize";

    public static final String USE_INTERNAL_QUERY_CACHE = "useinternalquerycache";
    
    /**
     * Holds the last type read from the runtime service or passed to setCacheType; each
     * getCacheType call overwrites it.
     */
    private static int currentCacheType = CACHETYPE_UNKNOWN;

    /**
     * The server-wide cache is built lazily, and null means getServerWideCache must build it
     * again, which setCacheType forces.
     */
    private static GenericCache currentCacheImpl = null;

    /**
     * Keyed by application name, or by the name plus "#cfloginsessionstorage" for the login
     * session store; it stays null until the first application cache is requested.
     */
    private static Map<String, GenericCache> cacheManagerMap = null;

    protected static Logger logger = CFLogs.MONITOR_LOG;
    
    //Cache for non-in-built type custom caches 
    private static Map<String, GenericCache>  customCacheMap;
    
    static {
    	// Points Ehcache's size-of filter system property at a resource inside the jar holding
    	// this class. The location is URL-decoded first, so escapes such as %20 become real path
    	// characters. A failure is only logged, so class loading goes on.
    	try {
    		URL url = GenericCacheFactory.class.getProtectionDomain().getCodeSource().getLocation();
    		String jarPath = URLDecoder.decode(url.getFile(), "UTF-8");
    	    System.setProperty("net.sf.ehcache.sizeof.filter", "jar:file:"+jarPath+"!/coldfusion/tagext/io/cache/ehcache/cf-sizeof.filter");
    	} catch (Exception e) {
    		logger.error("CF Built-in sizeof filter could not be loaded", e);	
    	}
    	// Custom caches are keyed by engine name alone, so every application naming the same
    	// custom engine gets the same object.
    	customCacheMap = new HashMap<String, GenericCache>();
    }

    

    /**
     * Collects monitoring metadata from each application cache and then the server-wide cache,
     * logging and skipping any cache whose call throws. It keeps only the first struct for each
     * APPLICATIONNAME, so two structs for region "shop" yield one entry. Structs whose name is
     * null skip the check and are all kept.
     */
    public static synchronized ArrayList getAllServerCacheMetadata() {

        ArrayList list = new ArrayList();

        if (cacheManagerMap != null) {
          for (Map.Entry<String, GenericCache> entry : cacheManagerMap.entrySet()) {
              GenericCache cache = entry.getValue();
              try {
                  list.addAll(cache.getAllCacheMetadataForMonitoring(true));
              } catch (Throwable th) {
                  logger.error(th);
              }
          }
        }

        try {
            // This call builds the server-wide cache if it does not exist yet.
            list.addAll(getServerWideCache().getAllCacheMetadataForMonitoring(true));
        } catch (Throwable th) {
          logger.error(th);
        }

        Iterator iter  = list.iterator();
        ArrayList finalList = new ArrayList();

        Set<String> regions = new HashSet<>();
        while(iter.hasNext()) {
            Struct s = (Struct)iter.next();
            String region = (String)s.get("APPLICATIONNAME");
            if (region != null) {
                if (regions.contains(region))
                    continue;
            }
            regions.add(region);
            finalList.add(s);
        }
        return finalList;
    }
    
    /**
     * Returns the application's Redis store for login sessions, kept under its own key apart from
     * the application's regular cache.
     */
    public static GenericCache getCFLoginRedisSessionStorage() { 
    	return getCache(true);
    }
    
    

    public static GenericCache getCache() {
        return getCache(false);
    }
    
    /**
     * Returns the per-application cache, creating and storing it on first use. It falls back to
     * the server-wide cache when there is no current context, the application name is empty, or no
     * application scope exists. The first cache stored for an application stays until it is
     * removed; the CFLogin session storage is stored apart from it. Runs under the class lock, as
     * setCacheType does, so concurrent requests neither corrupt the map nor build a cache twice.
     */
    public static synchronized GenericCache getCache(boolean isCFLoginRedisSessionStorage) {
        FusionContext context = FusionContext.getCurrent();
        int cacheType = EHCACHE_TYPE;
        String appName = "";
        if (context != null) {
            if (appName == null || appName.length() == 0) {
                appName = context.getApplicationName();
            }
            if (appName == null && context.cacheConfig.applicationName != null) {
                appName = context.cacheConfig.applicationName;
            }
            if (appName != null && !appName.equals("")) {
                if (cacheManagerMap == null) {
                    synchronized (GenericCacheFactory.class) {
                        if (cacheManagerMap == null) {
                            cacheManagerMap = new HashMap<String, GenericCache>();
                        }
                    }
                }
                // The suffix keeps the login session store apart from the regular cache of the
                // same application in one map.
                String cacheKey = isCFLoginRedisSessionStorage ? appName + "#cfloginsessionstorage" : appName;
                GenericCache temp = cacheManagerMap.get(cacheKey);
                if (temp != null) {
                    return temp;
                }
                // Only an application with a live scope gets its own cache; otherwise nothing is
                // stored and the method falls through to the server-wide cache.
                ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
                if (appScope != null) {
                    Map settingsMap = appScope.getApplicationSettingsMap();
                    Map cacheSettings = (Map) settingsMap.get(CACHE_SETTINGS);
                    String cacheConfigPath =  null;
                    String engine = null;
                    Map configMap = null;
                    if (cacheSettings != null) {
                        cacheConfigPath =  (String)cacheSettings.get(CACHE_CONFIG);
                        // A text "config" acts as the config path when "configfile" is absent. A
                        // Map "config" is read as the engine settings.
                        if (null == cacheConfigPath && cacheSettings.get("config") instanceof String)
                        	cacheConfigPath =  (String)cacheSettings.get("config");
                        engine  = (String)cacheSettings.get(CACHE_ENGINE);
                        Object config = cacheSettings.get("config");
                        if (null != config && config instanceof Map)
                        	configMap  = (Map)config;
                        				
                    } 
                    // With no engine named, the server type is reread from the runtime service. An
                    // unknown name gives -1, which the switch sends to the custom branch. For
                    // example, "Redis" matches "redis" in the case-insensitive map and gives 2.
                    int ct = -1;
                    if (engine == null) {
                    	getCacheType();
                    	ct =  currentCacheType;
                    }
                    else if(null == cacheEngineMap.get(engine)) {
                    	ct = CACHETYPE_UNKNOWN; 
                    } else {
                        ct = (Integer)cacheEngineMap.get(engine);
                    }
                    // The login session store is always Redis, whatever engine the settings name.
                    if (isCFLoginRedisSessionStorage)
                    	ct = REDIS_TYPE; 
                    
                    switch (ct) {
                    case EHCACHE_TYPE:
                        temp = new GenericEhcache(cacheConfigPath, appName);
                        break;
                    case JCS_TYPE:
                        temp = new GenericJCSCache(cacheConfigPath, appName, configMap);
                        break;
                    case REDIS_TYPE: 
                    	// Throws before construction when the feature is not allowed, so nothing
                    	// is stored under the key.
                    	checkForEnterpriseAccess();
                        temp = new GenericRedisCache(cacheConfigPath, appName, configMap, isCFLoginRedisSessionStorage);
                    	break;
                    case MEMCACHED_TYPE:
                    	checkForEnterpriseAccess();
                    	temp = new GenericMemcachedCache(cacheConfigPath, appName, configMap);
                    	break;
                    default:
                    	temp = createCustomCache(engine);
                    	break;
                    }
                    // Every branch's result is stored, so later calls for this key return the same
                    // object without rereading the settings.
                    cacheManagerMap.put(cacheKey, temp);
                    return temp;
                }
            }
        }    
        return getServerWideCache();
    }

    /**
     * Throws CachingFeatureNotAvailableException when the feature router disallows
     * cache_new_engines.
     */
    private static void checkForEnterpriseAccess() {
        if (!FeatureRouter.getInstance().isFeatureAllowed(EFRConstants.cache_new_engines)) {
            throw new CachingFeatureNotAvailableException(EFRConstants.cache_new_engines);
        }
    }
    
    private static GenericCache createCustomCache(String engine) {
    	Object o = customCacheMap.get(engine);
    	if (o == null) {
    		o = new GenericCustomCache(engine);
    		customCacheMap.put(engine, (GenericCache)o);
    	}
    	return (GenericCache)o;
    }
    
    /**
     * Types other than Ehcache and JCS must pass the feature check, which throws before any state
     * changes. Clearing currentCacheImpl makes the next getServerWideCache build the server cache
     * again from the runtime service's type. Entries that are not application-specific are
     * dropped, so they are rebuilt on the next request.
     */
    public static synchronized void setCacheType(int type) {
        if(type != EHCACHE_TYPE && type != JCS_TYPE) {
            checkForEnterpriseAccess();
        }
        currentCacheImpl = null;
        currentCacheType = type;
        if (null != cacheManagerMap) {
            // Keys are gathered first and removed after the loop, because removing inside the
            // entry-set loop would throw ConcurrentModificationException.
            List<String> serverApps = new ArrayList<String>();
            for (Map.Entry<String, GenericCache> entry : cacheManagerMap.entrySet()) {
                GenericCache value = entry.getValue();
                if (!value.isApplicationSpecificCache())
                    serverApps.add(entry.getKey());
            }
            for (String app : serverApps)
            	cacheManagerMap.remove(app); 
        }
    }

    /**
     * Rereads the type from the runtime service on every call and records it in currentCacheType.
     */
    public static synchronized int getCacheType() {
        RuntimeServiceImpl service = (RuntimeServiceImpl) ServiceFactory.getRuntimeService();
        currentCacheType = service.getServerCacheType();
        return currentCacheType;
    }
    
    public static Map<String, GenericCache> getCacheManagerMap() {
    	return cacheManagerMap;
    }

    /**
     * Builds the cache once, checking again inside the class lock so two threads do not both
     * construct it. Any type code outside the four known ones falls back to Ehcache.
     */
    public static GenericCache getServerWideCache() {
        if (currentCacheImpl == null) {
            synchronized (GenericCacheFactory.class) {
                if (currentCacheImpl == null) {
                    switch (getCacheType()) {
                    case EHCACHE_TYPE:
                        currentCacheImpl = new GenericEhcache();
                        break;
                    case JCS_TYPE:
                        currentCacheImpl = new GenericJCSCache();
                        break;
                    case REDIS_TYPE:
                    	currentCacheImpl = new GenericRedisCache();
                    	break;
                    case MEMCACHED_TYPE:
                    	currentCacheImpl = new GenericMemcachedCache();
                    	break;
                    default:
                        currentCacheImpl = new GenericEhcache();
                        break;
                    }
                }
            }
        }
        return currentCacheImpl;
    }
    
    /**
     * Shuts down only an application's own live Ehcache manager and leaves the shared one named
     * __DEFAULT__ running. The map entry is removed only after a shutdown, and caches of other
     * engines stay in the map. Errors go to the server log and are not thrown.
     */
    public static void stopCacheManager(String application) {
    	if (application == null || cacheManagerMap == null)
    		return;
    	GenericCache cacheManager = cacheManagerMap.get(application);
    	try {
    		if (cacheManager instanceof GenericEhcache) {
    				GenericEhcache mgr = ((GenericEhcache) cacheManager);
    				CacheManager ehcacheManager = mgr.getCacheManager();
    				if (ehcacheManager != null && !( ehcacheManager.getName().equals("__DEFAULT__")) && 
    					ehcacheManager.getStatus().equals(Status.STATUS_ALIVE)) {
    						ehcacheManager.shutdown();
    						cacheManagerMap.remove(application);
    				}
    		}
    	} catch (Exception e) {
    		CFLogs.SERVER_LOG.error("Failed to shutdown cache manager for application " + application + " - " + e);
    	}
    }
    
    /**
     * Resets each stored application cache, and then the server-wide cache, whose class matches
     * the type. It returns at once when no application cache map exists, even if a server-wide
     * cache does.
     */
    public static void resetCache(int cacheType) {
    	if (null == cacheManagerMap)
    		return;
        for (Map.Entry<String, GenericCache> entry : cacheManagerMap.entrySet()) {
        	GenericCache cache = entry.getValue();
        	resetCache(cache, cacheType);
        }	
        // currentCacheImpl may be null here; every instanceof check in the helper is then false,
        // so nothing is reset.
        resetCache(currentCacheImpl, cacheType);
    }
    
    /**
     * Each check pairs a type code with its class, so a cache of another engine is never reset.
     */
    private static void resetCache(GenericCache cache, int cacheType) {
        if (cacheType == GenericCacheFactory.EHCACHE_TYPE && cache instanceof GenericEhcache)
        	cache.reset();
        if (cacheType == GenericCacheFactory.MEMCACHED_TYPE && cache instanceof GenericMemcachedCache)
        	cache.reset();
        if (cacheType == GenericCacheFactory.REDIS_TYPE && cache instanceof GenericRedisCache)
        	cache.reset();
        if (cacheType == GenericCacheFactory.JCS_TYPE && cache instanceof GenericJCSCache)
        	cache.reset();
    }
    
    /**
     * Carries the readable feature name, looked up from the code, for the error raised by
     * checkForEnterpriseAccess.
     */
    public static class CachingFeatureNotAvailableException extends ApplicationException {
        public String featureName;
        public CachingFeatureNotAvailableException(int featureCode) {
            featureName = EFRConstants.getFeatureName(featureCode);
        }
    }
}
