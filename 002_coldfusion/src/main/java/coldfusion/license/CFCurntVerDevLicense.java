/*
 * Developer-edition License. Validity and upgrade status come from the wrapped ProductInfo. Every
 * other answer is fixed: major version 15, a Verity limit of 10000, one CPU, single IP, and JSP,
 * sandbox security, event service and advanced management all allowed.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class CFCurntVerDevLicense extends License {

	ProductInfo _prodInfo = null;

	/**
	 * Without a decoded key, a zero ProductInfo is wrapped, and isValid and isUpgrade answer from
	 * it.
	 */
	CFCurntVerDevLicense(){
		_prodInfo = new ProductInfo(0, 0, 0, false);
	}

	CFCurntVerDevLicense(ProductInfo p){
		_prodInfo = p;
	}


	boolean isValid(){
		return _prodInfo.isValid();
	}


	int
	getMajorVersion(){
		return 15;
	}


	String
	getEdition(){
		return RB.getString(this,"License.Edition-d");
	}


	boolean
	isUpgrade(){
		return _prodInfo.isUpgrade();
	}


	String
	getOSPlatform(){
		String ret ="";
		// The multi-platform label is returned only for a valid license; otherwise the result is
		// an empty string.
		if(isValid()){
			ret = RB.getString(this,"License.Platform.Multi");
		}
	    return ret;
	}


	String
	getAppServerPlatform(){
		return "";
	}


	long
	getVerityLimit(){
		return 10000;
	}


	boolean
	allowJSP(){
		return true;
	}


	boolean allowSandboxSecurity(){
		return true;
	}


	int
	getCPUNumber(){
		return 1;
	}


	boolean
	isSingleIP(){
		return true;
	}


	boolean
	allowEventService(){
		return true;
	}


	boolean
	allowAdvMgmt(){
		return true;
	}

} /* CFCurntVerDevLicense */
