/*
 * Describes one licensed product: its edition, platform, version, serial and product numbers, and
 * flags such as upgrade, evaluation, OEM, NFR and expiry. The int and String constants are the
 * codes these fields hold. Each package-private constructor fills a different subset of fields and
 * leaves the rest at their defaults. Public setters let callers change the object after it is
 * built. The two key-based constructors derive the major version from the raw version using
 * different divisors.
 */
package coldfusion.license;

import java.util.Calendar;

public class ProductInfo {
	public static final int EDITION_PRO = 1;
	public static final int EDITION_ENT = 2;
	public static final int EDITION_REPORT_PACK = 3;
	public static final int EDITION_DEV = 4;
	public static final String EDITION_DEV_NAME = "Developer";

	public static final int PLATFORM_WIN = 1;
	public static final int PLATFORM_LIN = 2;
	public static final int PLATFORM_SOL = 3;
	public static final int PLATFORM_HPUX = 4;
	public static final int PLATFORM_MAC = 5;
	public static final int PLATFORM_MULTI = 6;

	public static final int VERSION_4 = 4;
	public static final int VERSION_5 = 5;
	public static final int VERSION_6 = 6;
	public static final int VERSION_7 = 7;
	public static final int VERSION_8 = 8;
	public static final int VERSION_9 = 9;
	public static final int VERSION_10 = 10;
	public static final int VERSION_11 = 11;
	public static final int VERSION_12 = 12;
	public static final int VERSION_13 = 13;
	public static final int VERSION_14 = 14;
	public static final int VERSION_15 = 15;

	/**
	 * These aliases are independent constants, so moving VERSION_CURRENT forward also needs
	 * VERSION_PREV and VERSION_2PREV changed by hand.
	 */
	public static final int VERSION_CURRENT = VERSION_15;
	public static final int VERSION_PREV = VERSION_14;
	public static final int VERSION_2PREV = VERSION_13;
	/**
	 * This is the arithmetic sum of the three versions, not a list: 15 + 14 + 13 gives 42.
	 */
	public static final int VERSION_CURRENT_2PREVIOUS = VERSION_CURRENT
			+ VERSION_PREV + VERSION_2PREV;
	/**
	 * These are the same three versions scaled by one million, matching the divisor in the (key,
	 * version, product) constructor: 15000000 / 1000000 gives 15.
	 */
	public static final int VERSION_CURRENT_SAP = 15000000;

	public static final int VERSION_PREV_SAP = 14000000;
	public static final int VERSION_2PREV_SAP = 13000000;

	public static final String APPSERVER_UNKNOWN = "unknown";
	public static final String APPSERVER_STANDALONE = "standalone";
	public static final String APPSERVER_JRUN = "jrun";
	public static final String APPSERVER_WEBSPHERE = "websphere";
	public static final String APPSERVER_SUNONE = "sunone";
	public static final String APPSERVER_ORACLE = "oracle";
	public static final String APPSERVER_WEBLOGIC = "weblogic";

	public static final String VENDOR_UNKNOWN = "unknown";
	public static final String VENDOR_STANDALONE = "standalone";
	public static final String VENDOR_MACROMEDIA = "macromedia";
	public static final String VENDOR_IBM = "ibm";
	
	public static final int SERVERTYPE_STANDALONE = 1;
	public static final int SERVERTYPE_J2EE = 2;
	
	public static final String LOCALE_EN_SN = "en";
	public static final String LOCALE_JA_SN = "ja";
	
	/**
	 * It is not final because the static block below may overwrite it when the class loads.
	 */
	public static String LOCALE_NON_JA_SN = "en";
	
	public static final String LOCALE_UNV_SN = "universal";
	
	static {
		// A user.language other than ja replaces the en default, so de gives de. A value of ja, or
		// a missing property, leaves en, so this field never holds ja.
		String userLocale = System.getProperty("user.language");
		if (userLocale != null && !userLocale.equals(LOCALE_JA_SN)) {
			LOCALE_NON_JA_SN = userLocale;
		}
	}

	private boolean _valid = true;
	private String _key;
	private String _prefix;
	private int _version;
	private int _licCode;
	private int _rsn;
	private int _prodNum;
	private boolean _upgrade = false;
	private boolean _oem = false;
	private boolean _nfr = false;
	private int _platform = 0;
	private int _edition = 0;
	private boolean _evaluation = false;
	private boolean _extension = false;
	private int _extDays = 0;
	private int _extraEvaluationDays = 0;
	private String _appserver = APPSERVER_UNKNOWN;
	private String _vendor = VENDOR_UNKNOWN;
	private int _servertype = SERVERTYPE_STANDALONE;
	private int _numCPU = 0;
	private boolean _bDevNet = false;
	private boolean _isExpiringSN = false;
	private String _localeSN = LOCALE_UNV_SN;	
	private boolean _CompletelyVirtual = false;
	private boolean _CompletelyOffline = false;	
	
	public boolean is_CompletelyOffline() {
		return _CompletelyOffline;
	}


	public void set_CompletelyOffline(boolean completelyOffline) {
		_CompletelyOffline = completelyOffline;
	}


	public boolean is_CompletelyVirtual() {
		return _CompletelyVirtual;
	}


	public void set_CompletelyVirtual(boolean completelyVirtual) {
		_CompletelyVirtual = completelyVirtual;
	}


	public String get_localeSN() {
		return _localeSN;
	}


	public void set_localeSN(String localeSN) {
		_localeSN = localeSN;
	}


	public boolean is_isExpiringSN() {
		return _isExpiringSN;
	}


	public void set_isExpiringSN(boolean isExpiringSN) {
		_isExpiringSN = isExpiringSN;
	}


	public Calendar get_expDate() {
		return _expDate;
	}


	public void set_expDate(Calendar expDate) {
		_expDate = expDate;
	}


	/**
	 * It stays null unless set_expDate is called, because no constructor sets it.
	 */
	private Calendar _expDate = null;

	/**
	 * This is the major version. The two string-key constructors derive it from _version, the
	 * (version, edition) constructor takes it directly, and the others leave it at 0.
	 */
	private int _nversion = 0;
	private boolean _educational = false;
	private ProductInfo _required;

	/**
	 * Only the validity flag is set here; every other field keeps its default.
	 */
	ProductInfo(boolean b) {
		_valid = b;
	}

	ProductInfo(int ver, int ed) {
		_valid = true;
		_nversion = ver;
		_edition = ed;
	}

	ProductInfo(int pn, int edt, int pf, boolean upg) {
		_prodNum = pn;
		_edition = edt;
		_platform = pf;
		_upgrade = upg;
	}

	/**
	 * The as argument must be non-null because equals is called on it. The value standalone gives
	 * SERVERTYPE_STANDALONE, and any other value gives SERVERTYPE_J2EE. _valid keeps its default
	 * of true.
	 */
	ProductInfo(int pn, int edt, int pf, String as, String vdr,
			boolean upd, boolean edu, ProductInfo req) {
		_prodNum = pn;
		_edition = edt;
		_platform = pf;
		_appserver = as;
		_vendor = vdr;
		_upgrade = upd;
		_educational = edu;
		_required = req;
		_servertype = as.equals(APPSERVER_STANDALONE) ? SERVERTYPE_STANDALONE
				: SERVERTYPE_J2EE;
	}

	/**
	 * The major version is the raw version divided by 100 with integer division, so 1501 gives 15.
	 */
	ProductInfo(final String strKey, final String prefix, 
			final int ver, final int code, final int rsn, final int pn) {

		this._key = strKey;
		this._prefix = prefix;
		this._version = ver;
		this._licCode = code;
		this._rsn = rsn;
		this._prodNum = pn;
		this._nversion = _version / 100;
		// licence code 9 marks an OEM key
		if (_licCode == 9) {
			_oem = true;
		}
	}

	/**
	 * Here the divisor is one million, so 15000000 gives 15, and any version below 1000000 gives
	 * 0.
	 */
	ProductInfo(String strKey, int ver, int pn) {
		this._key = strKey;
		this._version = ver;
		this._prodNum = pn;
		this._nversion = _version / 1000000;
	}

	/**
	 * Only product number, edition and platform are compared; key, version and all flags are
	 * ignored. The argument p must be non-null.
	 */
	public boolean isEqual(ProductInfo p) {
		return (_prodNum == p.getProductNum() && _edition == p.getEdition() && _platform == p
				.getPlatform());
	}

	public void setUpgrade(boolean b) {
		_upgrade = b;
	}

	public boolean isUpgrade() {
		return _upgrade;
	}

	public boolean isValid() {
		return _valid;
	}

	public String getPrefix() {
		return _prefix;
	}

	public void setEdition(int e) {
		_edition = e;
	}

	public int getEdition() {
		return _edition;
	}

	public void setPlatform(int p) {
		_platform = p;
	}

	public int getPlatform() {
		return _platform;
	}

	public void setAppServer(String as) {
		_appserver = as;
	}

	public String getAppServer() {
		return _appserver;
	}

	public void setServerType(int st) {
		_servertype = st;
	}

	public int getServerType() {
		return _servertype;
	}

	public void setVendor(String vdr) {
		_vendor = vdr;
	}

	public String getVendor() {
		return _vendor;
	}

	public int getVersion() {
		return _version;
	}

	public int getLicCode() {
		return _licCode;
	}

	public void setNumCPU(int n) {
		_numCPU = n;
	}

	public int getNumCPU() {
		return _numCPU;
	}

	public void setDevNet(boolean b) {
		_bDevNet = b;
	}

	public boolean isDevNet() {
		return _bDevNet;
	}

	public int getSN() {
		return _rsn;
	}

	public int getProductNum() {
		return _prodNum;
	}

	public int getNumVersion() {
		return _nversion;
	}

	public void setEducational(boolean b) {
		_educational = b;
	}

	/** A yearly subscription key; no key format here marks one. */
	public boolean isYearlySKU() {
		return false;
	}

	public boolean isEducational() {
		return _educational;
	}

	public void setRequired(ProductInfo req) {
		_required = req;
	}

	public ProductInfo getRequired() {
		return _required;
	}

	public void setEvaluation(boolean eval) {
		this._evaluation = eval;
	}

	public boolean isEvaluation() {
		return _evaluation;
	}
	
	public void setExtension(boolean ext) {
		this._extension = ext;
	}

	public boolean isExtension() {
		return _extension;
	}
	
	public void setExtensionDays(int numDays) {
		this._extDays = numDays;
	}

	public int getExtensionDays() {
		return _extDays;
	}
	
	public void setOEM(boolean isOEM) {
		this._oem = isOEM;
	}
	
	public boolean isOEM() {
		return _oem;
	}	

	public void setNFR(boolean isNFR) {
		this._nfr = isNFR;
	}
	
	public boolean isNFR() {
		return _nfr;
	}		
	
	public void setExtraEvaluationDays(int days) {
		this._extraEvaluationDays = days;
	}
	
	public int getExtraEvaluationDays() {
		return _extraEvaluationDays;		
	}


	/**
	 * Fields are pipe-separated in a fixed order. Evaluation, OEM, NFR, expiry and locale are left
	 * out, so two objects can print the same yet differ.
	 */
	@Override
	public String toString() {
		String str = _valid + "|" + _key + "|" + _prefix + "|" + _edition
				+ "|" + _platform + "|" + _appserver + "|" + _vendor + "|"
				+ _version + "|" + _licCode + "|" + _rsn + "|" + _prodNum
				+ "|" + _upgrade;
		return str;
	}
	
}
