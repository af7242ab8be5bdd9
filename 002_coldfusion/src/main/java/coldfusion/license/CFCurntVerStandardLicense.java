package coldfusion.license;

import coldfusion.util.RB;

public class CFCurntVerStandardLicense extends License {

	ProductInfo _prodInfo = null;

	CFCurntVerStandardLicense(ProductInfo p){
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
		return RB.getString(this,"License.Edition-p");
	}

	boolean
	isUpgrade(){
		return _prodInfo.isUpgrade();
	}

	String
	getOSPlatform(){
		String ret ="";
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
		long gbSize = 125000; //default limit
		if(_prodInfo.isOEM() && !_prodInfo.getVendor().equals("ibm")){
			gbSize = 67500; //OEM limit
		}
		return gbSize;
	}


	boolean
	allowJSP(){
		return false;
	}

	boolean
	allowCFImport(){
		return false;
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
//*****this is pro/STD version Dont allow Adv Mgmt
		return false;
	}

	boolean
	allowEventService(){
//*****this is pro/STD version Dont allow event gateways
		return false;
	}

//*****for STD version dont allow the following OEM features...
	boolean
	allowOracleOEM(){
		return false;
	}
	boolean
	allowInformixOEM(){
		return false;
	}
	boolean
	allowDB2OEM(){
		return false;
	}


} /* CFCurntVerStandardLicense */
