/*
 * Handles a tag that declares an application. Its setters collect the name, client and session
 * management, timeouts, JSON, cookie and scope options. doStartTag packs them into a settings map
 * and hands it to an AppHelper. The helper connects the application scope, applies the settings,
 * and then validates and sets up the client and session scopes and the URL token in a fixed order.
 * The tag also records the name for request monitoring when that is on, and it always skips its
 * body.
 */
package coldfusion.tagext.lang;

import coldfusion.filter.FormScope;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ClientScopeService;
import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Scope;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.util.Map;

public final class ApplicationTag extends GenericTag {

    private static final long serialVersionUID = 1L;

    /**
     * A null name becomes an empty string in doStartTag.
     */
    private String name;

    private boolean clientmanagement = false;

    private boolean sessionmanagement = false;

    private String clientstorage = null;

    private boolean domaincookie = false;

    /**
     * Together with applicationTimeoutSet, this flag makes doStartTag add a timeout key only when
     * the attribute was given.
     */
    private boolean sessionTimeoutSet = false;

    private double sessiontimeout;

    /**
     * Timeouts are in days; doStartTag turns them into whole seconds. The default of 2 is never
     * sent unless the attribute was set.
     */
    private double applicationtimeout = 2;

    private boolean applicationTimeoutSet = false;

    private boolean setclientcookies = true;

    private boolean isSecureJSON = false;
    
    private boolean serverSideFromValidation = true;
    
    private boolean sameFormFieldsAsArray = false;
    
    /**
     * The securejson key, and with it any prefix, goes into the settings only when this flag is
     * set.
     */
    private boolean secureJSONSet = false;
    
    private String secureJSONPrefix;
    
    private Object datasource;

    private String wsVersion;

    /**
     * Stays null when the attribute is absent, so no reuseInstance key is added.
     */
    private Boolean reuseInstance;

    private String exchangeServerVersion;
    
    private Struct sessioncookie;
    
    private Struct authcookie;
    
    private String scriptProtect = null;

    private String loginStorage = "cookie";
    
    /**
     * A null value makes doStartTag use the runtime service's server-wide setting.
     */
    private String compileExtForInclude ;
    
    private boolean strictNumberValidation = true;
    
    private boolean searchImplicitScopes = true;
    
    private boolean passArrayByReference = false;

    private boolean enableNullSupport;

    private boolean useJavaAsRegexEngine;

    public void setSetclientcookies(boolean b) {
        setclientcookies = b;
    }

    public void setName(String s) {
        name = s;
    }

    public void setClientmanagement(boolean s) {
        clientmanagement = s;
    }

    public void setSetDomainCookies(boolean s) {
        domaincookie = s;
    }

    public void setClientstorage(String storage) {
        clientstorage = storage;
    }

    public void setSessionmanagement(boolean s) {
        sessionmanagement = s;
    }

    public void setSessiontimeout(double n) {
        sessiontimeout = n;
        sessionTimeoutSet = true;
    }

    public void setApplicationtimeout(double n) {
        applicationtimeout = n;
        applicationTimeoutSet = true;
    }

    public void setLoginstorage(String LoginStorage) {
        loginStorage = LoginStorage;
    }

    public void setScriptProtect(String s) {
        scriptProtect = s;
    }

    public void setSecureJSON(boolean secure) {
        isSecureJSON = secure;
        secureJSONSet = true;
    }

    public void setWsVersion(String engineVersion) {
        wsVersion = engineVersion;
    }

    /**
     * Boolean.valueOf turns any text other than "true", in any case, into false; null leaves the
     * field unchanged.
     */
    public void setReuseInstance(String reuseInstance) {
        if (null != reuseInstance){
            this.reuseInstance = Boolean.valueOf(reuseInstance);
        }
    }

    public void setExchangeServerVersion(String exchangeServerVersion) {
        this.exchangeServerVersion = exchangeServerVersion;
    }

    public void setServerSideFormValidation(boolean serverSideFormValidation) {
        this.serverSideFromValidation = serverSideFormValidation;
    }
    
    public void setSameFormFieldsAsArray(boolean sameFormFieldsAsArray) {
        this.sameFormFieldsAsArray = sameFormFieldsAsArray;
    }

    public void setSecureJSONPrefix(String prefix) {
        this.secureJSONPrefix = prefix;
    }

    public void setDatasource(Object datasource) {
        this.datasource = datasource;
    }

    public void setSessioncookie(Struct sessioncookie) {
        this.sessioncookie = sessioncookie;
    }

    public void setAuthcookie(Struct authcookie) {
        this.authcookie = authcookie;
    }

    /**
     * Trims the value; a non-empty result is upper-cased and passed to Utils.removeDuplicates with
     * a comma separator. An empty result is kept as empty, and null leaves the field as it was.
     */
    public void setCompileExtForInclude(String compileExtForInclude) {
        if(compileExtForInclude!=null){
            compileExtForInclude=compileExtForInclude.trim();
            if(!compileExtForInclude.equals("")){
                compileExtForInclude=Utils.removeDuplicates(compileExtForInclude.toUpperCase(), ",");
            }
            this.compileExtForInclude = compileExtForInclude;
        }
    }


    public void setStrictNumberValidation(boolean strictNumberValidation) {
        this.strictNumberValidation = strictNumberValidation;
    }
    
    @Override
    public int doStartTag() {
        onTagStart();

        if (name == null) {
           name = "";
        }

        if (Configuration.INSTANCE.isMonitoringEnabled()) {
            RequestMonitorData rmd = RequestMonitorData.getCurrent();
            // Monitoring needs a non-empty name, and the application list is updated only the
            // first time that name is seen.
            if (rmd != null && name.length() > 0) {
                rmd.setApplicationName(name);
                //Add it to the Configuration the first time it is seen
                if (!Configuration.INSTANCE.checkIfAppExists(name)) {
                    Configuration.INSTANCE.updateAppList(name, rmd.getRest());
                }

            }
        }
        Map TagSettings = new FastHashtable();
        TagSettings.put("name", name);
        TagSettings.put("clientManagement", clientmanagement);
        TagSettings.put("clientstorage", clientstorage);
        TagSettings.put("setclientcookies", setclientcookies);
        TagSettings.put("sessionmanagement", sessionmanagement);
        TagSettings.put("setdomaincookies", domaincookie);
        TagSettings.put("loginstorage", loginStorage);
        TagSettings.put("scriptprotect", scriptProtect);
        TagSettings.put("compileextforinclude", compileExtForInclude == null ? 
                ServiceFactory.getRuntimeService().getCompileExtForInclude() : compileExtForInclude );
        // Stored as the text "true" or "false", unlike most other flags here, which are Booleans.
        TagSettings.put("STRICTNUMBERVALIDATION",String.valueOf(strictNumberValidation));
        
        if (wsVersion != null) { //only if specified by the application tag
            TagSettings.put("wsversion", wsVersion);
        }
        TagSettings.put("ENABLENULLSUPPORT",enableNullSupport);
        TagSettings.put("USEJAVAASREGEXENGINE",useJavaAsRegexEngine);
        if (reuseInstance != null) {
            TagSettings.put("reuseInstance", reuseInstance);
        }

        if (exchangeServerVersion != null) {
            TagSettings.put("exchangeserverversion", exchangeServerVersion);
        }

        if (datasource != null) {
            TagSettings.put("datasource",datasource);
        }
        

        if (sessionTimeoutSet) {
            // Converts days to seconds and drops any fraction: 0.5 gives 43200 and 0.25 gives
            // 21600.
            TagSettings.put("sessiontimeout", new Integer((int) (sessiontimeout * 24 * 60 * 60)));
        }

        if (applicationTimeoutSet){
            TagSettings.put("applicationtimeout",new Integer( (int) (applicationtimeout * 24 * 60 * 60)));
        }
        if(secureJSONSet){
            TagSettings.put("securejson", isSecureJSON?Boolean.TRUE:Boolean.FALSE);
            if(secureJSONPrefix!=null){
                TagSettings.put("securejsonprefix", secureJSONPrefix);
            }
        }
        TagSettings.put("serverSideFormValidation", serverSideFromValidation?Boolean.TRUE:Boolean.FALSE);
        TagSettings.put("AUTHCOOKIE", authcookie);
        TagSettings.put("SESSIONCOOKIE", sessioncookie);
    	
        TagSettings.put("SEARCHIMPLICITSCOPES", searchImplicitScopes);
    	
        TagSettings.put("PASSARRAYBYREFERENCE", passArrayByReference);
        TagSettings.put("SAMEFORMFIELDSASARRAY", sameFormFieldsAsArray?Boolean.TRUE:Boolean.FALSE);

        // Application events are switched off for this request before the application is
        // connected.
        fContext.setApplicationEventEnableStatus(false);

        ClientScopeService service = ServiceFactory.getClientScopeService();
        // Client variables of the request are persisted before the helper connects the application
        // and sets up the client scope.
        service.PersistClientVariablesForRequest();

        AppHelper helper = new AppHelper(pageContext, TagSettings, fContext);

        // The context holds this helper for the rest of the request.
        fContext.setAppHelper(helper);
        Scope scope = helper.connectApplication();
        // Settings are applied only when an application scope comes back, and a new scope also
        // records the current page path as its application path.
        if (scope instanceof ApplicationScope) {
            ApplicationScope oAppScope = (ApplicationScope) scope;
            helper.applyAppSettings(oAppScope);
            if (oAppScope.isNew()) {
                oAppScope.setApplicationPath(fContext.getPagePath());
            }
        }
        // These steps run after applyAppSettings: client and session checks, then client and
        // session scope setup, then the URL token. After them the form scope is reprocessed and
        // the scopes are protected.
        helper.ValidateClientAndSession();
        helper.setupClientScope();
        helper.setupSessionScope();
        helper.computeURLToken();
        FormScope.reProcessFormScope();
        AppHelper.protectScopes(fContext);
        return SKIP_BODY;
    }


    @Override
    public void release() {
        super.release();
        onTagEnd();
    }
    
    public void setSearchImplicitScopes(boolean searchImplicitScopes) {
    	this.searchImplicitScopes = searchImplicitScopes;
    }
    
    public void setPassArrayByReference(boolean passArrayByReference) {
    	this.passArrayByReference = passArrayByReference;
    }

    public void setEnableNullSupport(boolean enableNullSupport) {
    	this.enableNullSupport = enableNullSupport;
    }

    public void setUseJavaAsRegexEngine(boolean useJavaAsRegexEngine) {
    	this.useJavaAsRegexEngine = useJavaAsRegexEngine;
    }

    public static final class SessionScopeDisabledException extends ExpressionException {}

    public static final class SessionNotEnabled extends ExpressionException {}

    /**
     * Holds the login storage value that was rejected.
     */
    public static final class InvalidLoginStorage extends ExpressionException {
        public String Storage;

        public InvalidLoginStorage(String inStorage) {
            Storage = inStorage;
        }
    }
}
