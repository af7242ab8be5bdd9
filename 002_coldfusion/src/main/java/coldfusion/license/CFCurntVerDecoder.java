/*
 * Lazily created single instance of a Decoder whose getProductInfo ignores the key it is given and
 * always returns an invalid ProductInfo.
 */
package coldfusion.license;

import java.util.Calendar;

final class CFCurntVerDecoder extends Decoder {
	private static CFCurntVerDecoder cfCurntVerDecoder = null;

	private static final int COLD_FUSION_ENT = 185;
  private static final int COLD_FUSION_STD = 187;

	private 
	CFCurntVerDecoder(){
	}



	public
	static
	CFCurntVerDecoder 
	getInstance(){
		// The instance is created on the first call and the same object is returned on every call
		// after that.
		if (cfCurntVerDecoder == null){
			cfCurntVerDecoder = new CFCurntVerDecoder();
		}
    return cfCurntVerDecoder;
	}


	private
	Calendar expDate = Calendar.getInstance();
	int _productRevision = 0;
	int _productIdentifier = 0;
	int _installerScenerioKey = 0;

  /**
   * The key is not read, so every key, including null, gets an invalid ProductInfo.
   */
  ProductInfo getProductInfo(String strKey) {
		return new ProductInfo(false);
  }

} /* CFCurntVerDecoder */
