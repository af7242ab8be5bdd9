package coldfusion.license;

/**
 * Whether a serial number may upgrade an earlier one. The upgrade rules belong to the key formats,
 * which are not part of this project, so no pair is a valid upgrade.
 */
final class CFMXInstallSupport {

    private CFMXInstallSupport() {
    }

    static boolean isValidUpgradePair(ProductInfo previous, ProductInfo current) {
        return false;
    }
}
