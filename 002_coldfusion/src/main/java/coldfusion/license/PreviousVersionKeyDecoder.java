package coldfusion.license;

/**
 * The decoders of earlier versions' serial numbers, the plain and the SAP-numbered forms. Their
 * key formats are not part of this project, so they refuse every key.
 */
class PreviousVersionKeyDecoder {

    private static final PreviousVersionKeyDecoder SAP = new PreviousVersionKeyDecoder();

    static PreviousVersionKeyDecoder getSapInstance() {
        return SAP;
    }

    ProductInfo getProductInfo(String key) {
        return new ProductInfo(false);
    }
}
