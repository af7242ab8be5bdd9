package coldfusion.rest.method.dispatch;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Calls a REST method for the dispatchers. The files show no client verification rule, so every
 * call goes through and no failure is a denial.
 */
final class RestClientVerification {

    private RestClientVerification() {
    }

    static Object invokeVerified(Object resource, Method method, InvocationHandler invoker, Object[] args) throws Throwable {
        return invoker.invoke(resource, method, args);
    }

    /** The response that denies the call for this failure, or null when it is no denial. */
    static Response denialResponse(Throwable failure) {
        return null;
    }
}
