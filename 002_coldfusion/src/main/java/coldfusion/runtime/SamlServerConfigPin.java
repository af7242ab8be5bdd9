package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread, reentrant marker that the Administrator's server-wide SAML configuration applies,
 * plus helpers for detecting and stripping application-level SAML settings.
 */
final class SamlServerConfigPin {

	static final String SECURITY_KEY = "SECURITY";

	static final String SAML_SETTINGS_KEY = "SAMLSETTINGS";

	static final String ADMIN_IDP_NAME = "idpName";
	static final String ADMIN_SP_NAME = "spName";

	/**
	 * An int[] holder lets the depth change in place without calling set again. It is removed at
	 * zero, so a non-null value means a pin is held.
	 */
	private static final ThreadLocal<int[]> DEPTH = new ThreadLocal<int[]>();

	private SamlServerConfigPin() {
	}

	/**
	 * The Administrator's saved server-wide SAML config, or null when none matches.
	 *
	 * @param idpName requested IdP name; null yields null
	 * @param spName  requested SP name; null yields null
	 */
	static Map<?, ?> adminConfigFor(String idpName, String spName) {
		try {
			SecurityService security = ServiceFactory.getSecurityService();
			Map<?, ?> config = security.getAdminSamlConfig();
			// Names match ignoring case, and both must match the saved config.
			if (config == null || idpName == null || spName == null
					|| !idpName.equalsIgnoreCase(String.valueOf(config.get(ADMIN_IDP_NAME)))
					|| !spName.equalsIgnoreCase(String.valueOf(config.get(ADMIN_SP_NAME)))) {
				return null;
			}
			return config;
		} catch (ApplicationException e) {
			if (CFLogs.SECURITY_LOG.isDebugEnabled()) {
				CFLogs.SECURITY_LOG.debug("No Administrator SAML configuration ("
						+ e.getClass().getSimpleName() + ")");
			}
			return null;
		}
	}

	/**
	 * @return true if a pin is held and the caller must pair it with a {@link #exit()} in finally
	 */
	static boolean enter() {
		Scope app = FusionContext.getApplicationScope();
		// An application that defines its own SAML settings is never pinned.
		if (app instanceof ApplicationScope
				&& hasSamlSettings(((ApplicationScope) app).getApplicationSettingsMap())) {
			return false;
		}
		int[] depth = DEPTH.get();
		if (depth == null) {
			DEPTH.set(new int[] { 1 });
		} else {
			depth[0]++;
		}
		return true;
	}

	static void exit() {
		int[] depth = DEPTH.get();
		if (depth == null) {
			return;
		}
		// An exit with no matching enter does nothing. Checking <= 0 means extra exits never leave
		// a negative count behind.
		if (--depth[0] <= 0) {
			DEPTH.remove();
		}
	}

	/** Whether the current thread holds a pin. */
	static boolean isPinned() {
		return DEPTH.get() != null;
	}

	/** True if the settings define SAMLSETTINGS at the root or inside SECURITY. */
	static boolean hasSamlSettings(Map<?, ?> settings) {
		if (settings == null) {
			return false;
		}
		// Keys are found ignoring case, so "samlSettings" counts too. SECURITY is searched only
		// when its value is a Map.
		if (valueOf(settings, SAML_SETTINGS_KEY) != null) {
			return true;
		}
		Object security = valueOf(settings, SECURITY_KEY);
		return security instanceof Map && valueOf((Map<?, ?>) security, SAML_SETTINGS_KEY) != null;
	}

	/** A copy of the settings without SAMLSETTINGS at the root or inside SECURITY. */
	static Map withoutSamlSettings(Map settings) {
		// When there is nothing to strip, the same instance is returned. Otherwise the copies are
		// shallow and the caller's maps are left unchanged.
		if (settings == null || !hasSamlSettings(settings)) {
			return settings;
		}
		Map copy = copyOf(settings);
		removeKey(copy, SAML_SETTINGS_KEY);
		Object security = valueOf(copy, SECURITY_KEY);
		if (security instanceof Map) {
			Map securityCopy = copyOf((Map) security);
			removeKey(securityCopy, SAML_SETTINGS_KEY);
			// Writes under the existing key's spelling so no second SECURITY entry with different
			// case appears.
			copy.put(keyOf(copy, SECURITY_KEY), securityCopy);
		}
		return copy;
	}

	private static Map copyOf(Map source) {
		// A Struct copy stays a Struct. Any other map becomes a HashMap.
		Map copy = source instanceof Struct ? new Struct() : new HashMap();
		copy.putAll(source);
		return copy;
	}

	private static Object valueOf(Map<?, ?> map, String key) {
		Object k = keyOf(map, key);
		return k == null ? null : map.get(k);
	}

	private static Object keyOf(Map<?, ?> map, String key) {
		// Linear scan where the first key matching ignoring case wins. Null keys are skipped.
		for (Object k : map.keySet()) {
			if (k != null && key.equalsIgnoreCase(k.toString())) {
				return k;
			}
		}
		return null;
	}

	private static void removeKey(Map<?, ?> map, String key) {
		Object k = keyOf(map, key);
		if (k != null) {
			map.remove(k);
		}
	}
}
