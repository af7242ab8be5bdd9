package coldfusion.filter;

import java.lang.reflect.Method;

/**
 * Stand-in for the engine's application filter, which sets up a component's application before
 * the call; this project runs no component applications, so it passes the call on.
 */
public class ApplicationFilter extends FusionFilter {

    public ApplicationFilter(FusionFilter next, int type, Object resource, Method method, Object[] args) {
        super(next);
    }
}
