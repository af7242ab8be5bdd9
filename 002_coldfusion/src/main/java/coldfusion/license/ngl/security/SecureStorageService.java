package coldfusion.license.ngl.security;

import coldfusion.license.ngl.util.NGLLogUtil;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.security.SecurityUtils;
import coldfusion.server.CFService;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.util.PasswordUtils;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * Persists values encrypted with the current PasswordUtils seed, under SHA-512 hashes of their
 * keys, and re-encrypts them when the seed changes.
 */
public class SecureStorageService extends ServiceBase implements Observer {

	private final Object seedLock = new Object();

	private File secureStorageConfigFile;
	private ConfigMap configSetting;
	private String seed;
	private Logger logger = CFLogs.SERVER_LOG;

	public SecureStorageService(File secureStorageConfigFile) {
		this.secureStorageConfigFile = secureStorageConfigFile;
	}

	public static SecureStorageService getInstance() {
		return ServiceFactory.getSecureStorageService();
	}

	/*
	 * Stores the value under a SHA-512 hash of the key. The value is encrypted with the seed
	 * that the ColdFusion instance currently uses.
	 */
	public boolean put(String key, Object value) {
		String hashedKey = hash(key);
		String val = castString(value);
		// Every put writes the whole map back to the config file. The seed lock keeps a seed
		// change from re-encrypting a value that is already under the new seed.
		synchronized (seedLock) {
			final String encryptedValue = PasswordUtils.encryptPassword(val, seed);
			configSetting.put(hashedKey, encryptedValue);
		}
		store();
		return true;
	}

	/*
	 * The value is retrieved by following the same steps as storing, but the returned value will be
	 * decrypted.
	 */
	public String get(String key) {
		// hash the key using SHA512
		String hashedKey = hash(key);
		synchronized (seedLock) {
			String encryptedValue = (String) configSetting.get(hashedKey);
			return PasswordUtils.decryptPassword(encryptedValue, seed);
		}
	}

	/*
	 * Deletes the value stored under the hashed key.
	 */
	public boolean delete(String key) {
		String hashedKey = hash(key);
		Object removed = configSetting.remove(hashedKey);
		if (removed != null) {
			store();
		}
		return removed != null;
	}

	/*
	 * Removes all of the values stored inside of the configuration map.
	 */
	public void clear() {
		configSetting.clear();
		store();
	}

	/**
	 * A null value throws a NullPointerException, because toString is called on it.
	 */
	private String castString(Object credentialValue) {
		if (credentialValue instanceof String) {
			return (String) credentialValue;
		}
		return credentialValue.toString();
	}

	/*
	 * Hash the string using SHA-512 without salt; returns the input unchanged if hashing fails
	 */
	private String hash(String stringToHash) {
		try {
			return SecurityUtils.hash(stringToHash, "SHA-512", null, null);
		} catch (IOException e) {
			NGLLogUtil.logError(e);
		}
		return stringToHash;
	}

	/**
	 * Triggered whenever the seed is changed. Re-encrypts the values stored in the config map
	 * with the new seed so they remain usable.
	 */
	@Override
	public void update(Observable o, Object arg) {
		String oldSeed = seed;
		if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
			String seedVal = (String) arg;
			// Null or empty seeds are ignored, and the current seed is kept.
			if (seedVal != null && seedVal.length() > 0) {
				// The seed changes under the same lock as puts and gets, with the re-encryption.
				synchronized (seedLock) {
					seed = seedVal;
					// The first seed that arrives has no earlier values to convert, so it is only
					// recorded.
					if (oldSeed == null) {
						return;
					}
					// we need to re-encrypt our stored values after being updated
					reEncryptPasswords(oldSeed);
				}
			}
		}
	}

	@Override
	public void start() throws ServiceException {
		super.start();
		// Registering only on first load keeps repeated starts from adding this observer more than
		// once.
		if (isFirstLoad()) {
			PasswordUtils.getInstance(CFService.getRoot()).addObserver(this);
		}
	}

	public void load() throws ServiceException {
		try {
			secureStorageConfigFile = Utils.getCanonicalFile(secureStorageConfigFile);
			configSetting = (ConfigMap) deserialize(secureStorageConfigFile);
			// When the config file yields no map, storage starts empty under the name
			// "secureStorage".
			if (configSetting == null) {
				configSetting = new ConfigMap(this, "secureStorage");
			}
		} catch (Exception e) {
			logger.error("Error while starting Secure Storage service " + e.getMessage(), e);
			throw new ServiceException(e);
		}
	}

	/*
	 * Will serialize the current encrypted value map to the secure storage config file to persist
	 * across restarts.
	 */
	public void store() {
		serialize(configSetting, secureStorageConfigFile);
	}

	public void store(Object key, Object value, Object oldValue) throws ServiceException {
		serialize(configSetting, secureStorageConfigFile, true, key, value, oldValue);
	}

	/*
	 * Re-encrypts the values stored in the configuration map from the old seed to the current seed.
	 */
	private void reEncryptPasswords(String oldSeed) {
		configSetting.forEach((key, value) -> {
			String newValue = PasswordUtils.reEncryptWithNewSeed((String) value, oldSeed, seed);
			configSetting.put(key, newValue);
		});
		// The map is written once, after every value has been converted.
		store();
	}

	public static class SecureStorageRetrievalError extends ApplicationException {
	}
}
