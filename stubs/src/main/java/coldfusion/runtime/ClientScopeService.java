package coldfusion.runtime;

/**
 * Stand-in for the request engine's client scope service, which this project does not rebuild:
 * client variables stay in memory (AppHelper), so persisting them for a request stores nothing.
 */
public class ClientScopeService {

    public void PersistClientVariablesForRequest() {
    }
}
