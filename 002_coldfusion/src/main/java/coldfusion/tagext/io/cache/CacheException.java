package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

/** A cache tag or cache operation was given something it cannot use. */
public class CacheException extends ApplicationException {
}
