/*
 * Enterprise-edition License wrapping a decoded ProductInfo. Validity and upgrade status come from
 * that ProductInfo. The Verity limit depends on its OEM flag and vendor. The other feature answers
 * are fixed: version 15, two CPUs, not single IP, and JSP, sandbox, advanced management, fast
 * mail, sourceless deploy and event service all allowed.
 */
package coldfusion.license;

import coldfusion.util.RB;

public class CFCurntVerEntLicense extends License {

	ProductInfo _prodInfo = null;

	CFCurntVerEntLicense(){
		_prodInfo = new ProductInfo(0, 0, 0, false);
	}

	CFCurntVerEntLicense(ProductInfo p){
		_prodInfo = p;
	}

	boolean isValid(){
		return _prodInfo.isValid();
	}

	int
	getMajorVersion(){
		return 15;
	}

	String getEdition(){
		return RB.getString(this,"License.Edition-e");
	}

	boolean isUpgrade(){
		return _prodInfo.isUpgrade();
	}

	String getOSPlatform(){
		String ret ="";
		if(isValid()){
		  ret = RB.getString(this,"License.Platform.Multi");
		}
		return ret;
	}

	String getAppServerPlatform(){

		return "";
	}

	long
	getVerityLimit(){
		long gbSize = 250000; //default limit
		// An OEM license whose vendor is not "ibm" gets half the default, 125000 instead of
		// 250000. For an OEM license getVendor must not return null, or equals throws a
		// NullPointerException.
		if(_prodInfo.isOEM() && !_prodInfo.getVendor().equals("ibm")){
			gbSize = 125000; //OEM limit
		}
		return gbSize;
	}

	boolean
	allowJSP(){
		return true;
	}

	boolean
	allowSandboxSecurity(){
		return true;
	}

	int
	getCPUNumber(){
		return 2;
	}

	boolean
	isSingleIP(){
		return false;
	}


	boolean
	allowAdvMgmt(){
		return true;
	}

	boolean
	allowFastMail(){
		return true;
	}

	boolean
	allowSourcelessDeploy(){
		return true;
	}

	boolean
	allowEventService(){
		return true;
	}

} /* CFCurntVerEntLicense */
