package coldfusion.runtime;

/** Stand-in for the engine's scope of a request that has no session: it keeps nothing. */
public class NoOperScope extends Scope {

    @Override
    protected void bind(String name, Object value) {
    }
}
