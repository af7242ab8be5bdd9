package coldfusion.runtime;

import coldfusion.server.ServiceBase;

/**
 * Stand-in for the request engine's runtime service, which this project does not rebuild: the
 * server root and the server scope, whose "coldfusion" struct holds the product level.
 */
public class RuntimeServiceImpl extends ServiceBase {

    private final String rootDir;
    private final ProtectedScope serverScope = new ProtectedScope();

    public RuntimeServiceImpl(String rootDir) {
        this.rootDir = rootDir;
        serverScope.put("coldfusion", new ProtectedScope());
    }

    public String getRootDir() {
        return rootDir;
    }

    public ProtectedScope getServerScope() {
        return serverScope;
    }

    /** Settings files are written under a file lock. */
    public boolean isFileLockEnabled() {
        return true;
    }

    /** Where pages load the server's form and AJAX scripts from. */
    public String getCFFormScriptSrc() {
        return "/cf_scripts/scripts/";
    }

    /** The server-wide extensions of included files that are compiled (none besides the server's own). */
    public String getCompileExtForInclude() {
        return "";
    }
}
