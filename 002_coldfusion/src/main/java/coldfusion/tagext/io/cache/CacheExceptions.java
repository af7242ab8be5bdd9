/*
 * Groups the exception types raised by the cache tag code, each reporting an attribute name, value
 * or cause in public fields. Most are inner classes, so creating one needs an enclosing
 * CacheExceptions instance. The static attribExceptions supplies that instance, and each static
 * throw helper builds and throws its exception in one call. Static nested types, including the
 * ApplicationException subclasses, are created directly with new.
 */
package coldfusion.tagext.io.cache;

import coldfusion.runtime.ApplicationException;

public class CacheExceptions {
	/**
	 * Serves only as the enclosing instance that the throw helpers use to create inner exception
	 * objects.
	 */
	private static CacheExceptions attribExceptions = new CacheExceptions();

	/**
	 * The constructor argument is stored in recurrenceType.
	 */
	public class InvalidProtocolException extends CacheException {
		public String recurrenceType;

		public InvalidProtocolException(String attribName) {
			this.recurrenceType = attribName;
		}
	}

	/**
	 * This helper, like the others, never returns normally: it builds the inner exception on the
	 * shared instance and throws it.
	 */
	public static void throwInvalidProtocolException(String attribName) throws InvalidProtocolException {
		throw attribExceptions.new InvalidProtocolException(attribName);

	}

	public class DirectoryNotFoundException extends CacheException {
		public String attrName, attrValue;

		public DirectoryNotFoundException(String attr, String value) {
			this.attrName = attr;
			this.attrValue = value;
		}
	}

	public static void throwDirectoryNotFoundException(String attr, String value) throws DirectoryNotFoundException {
		throw attribExceptions.new DirectoryNotFoundException(attr, value);
	}

	public class EmptyAttributeException extends CacheException {

		public String attrName = null;

		public EmptyAttributeException(String attrName) {
			this.attrName = attrName;
		}
	}

	public static void throwEmptyAttributeException(String attr) throws EmptyAttributeException {
		throw attribExceptions.new EmptyAttributeException(attr);
	}

	public class InvalidEndTagException extends CacheException {

		public String attrName = null;

		public InvalidEndTagException(String attrName) {
			this.attrName = attrName;
		}
	}

	public static void throwIllegalMetadataException(String attr) throws EmptyAttributeException {
		throw attribExceptions.new IllegalMetadataException(attr);
	}

	public class IllegalMetadataException extends CacheException {

		public String attrName = null;

		public IllegalMetadataException(String attrName) {
			this.attrName = attrName;
		}
	}

	public static void throwInvalidEndTagException(String attr) throws InvalidEndTagException {
		throw attribExceptions.new InvalidEndTagException(attr);
	}

	public class InvalidAttributeException extends CacheException {

		public String attrName = null;
		public String value = null;
		public String name = "CFCACHE tag";

		/**
		 * A null name keeps the default, so ("timeout", "x", null) reports on "CFCACHE tag", while
		 * a non-null name replaces it.
		 */
		public InvalidAttributeException(String attrName, String value, String name) {
			this.attrName = attrName;
			this.value = value;
			if (name != null)
				this.name = name;
		}
	}

	/**
	 * Static, so it needs no enclosing instance. Inside CacheExceptions the simple name
	 * IllegalArgumentException refers to this class rather than
	 * java.lang.IllegalArgumentException.
	 */
	public static class IllegalArgumentException extends CacheException {

		public String attrName = null;
		public Object value = null;

		public IllegalArgumentException(String attrName, Object value) {
			this.attrName = attrName;
			this.value = value;
		}
	}

	public static void throwInvalidAttributeException(String attrName, String value, String name)
			throws InvalidAttributeException {
		throw attribExceptions.new InvalidAttributeException(attrName, value, name);
	}

	public class ExpireUrlIdDefinedException extends CacheException {

		public String attrName = null;

		public ExpireUrlIdDefinedException(String attrName) {
			this.attrName = attrName;
		}
	}

	public static void throwExpireUrlIdDefinedException(String attr) throws ExpireUrlIdDefinedException {
		throw attribExceptions.new ExpireUrlIdDefinedException(attr);
	}

	public class InvalidCacheSettingsException extends CacheException {

		public String rootCause = null;

		/**
		 * Keeps only the localized message of ex, not the exception itself, so ex must be
		 * non-null.
		 */
		public InvalidCacheSettingsException(Exception ex) {
			this.rootCause = ex.getLocalizedMessage();
		}
	}

	public static void throwInvalidCacheSettingsException(Exception ex) throws InvalidCacheSettingsException {
		throw attribExceptions.new InvalidCacheSettingsException(ex);
	}

	public class InvalidObjectTypeException extends CacheException {

		public String attrName = null;

		public InvalidObjectTypeException(String attrName) {
			this.attrName = attrName;
		}
	}

	public static void throwInvalidObjectTypeException(String attr) throws InvalidObjectTypeException {
		throw attribExceptions.new InvalidObjectTypeException(attr);
	}

	public class NotRemovedIDException extends CacheException {

		public String attrName = null;

		public NotRemovedIDException(String attrName) {
			this.attrName = attrName;
		}
	}

	/**
	 * The static nested exceptions from here on are instantiated directly, and none has a throw
	 * helper.
	 */
	public static class CacheAlreadyExistsException extends CacheException {
		public final String name;

		public CacheAlreadyExistsException(String name) {
			this.name = name;
		}
	}

	/**
	 * This and the following static classes extend ApplicationException rather than
	 * CacheException. Those with fields make them final and set them once in the constructor.
	 */
	public static class CacheConfigFileNotFoundException extends ApplicationException {
		public final String file;

		public CacheConfigFileNotFoundException(String file) {
			this.file = file;
		}
	}

	public static class InvalidCacheConfigFileException extends ApplicationException {
	}

	public static class CacheNotFoundException extends ApplicationException {
		public final String cache;

		public CacheNotFoundException(String cache) {
			this.cache = cache;
		}
	}

	public static class ImpicitCacheRegionDeletionException extends ApplicationException {
		public final String cache;

		public ImpicitCacheRegionDeletionException(String cache) {
			this.cache = cache;
		}
	}

	public static class InvalidAttributeCombinationException extends ApplicationException {
	}

	public static class CacheInitializationException extends ApplicationException {
		public final String message;

		public CacheInitializationException(String message) {
			this.message = message;
		}
	}

	/**
	 * Builds a NotRemovedIDException through the shared enclosing instance.
	 */
	public static void throwNotRemovedIDException(String attr) throws InvalidObjectTypeException {
		throw attribExceptions.new NotRemovedIDException(attr);
	}

	static {
		// Runs after the field initializer at class load, so attribExceptions holds this second
		// instance before any helper can be called.
		attribExceptions = new CacheExceptions();
	}
}
