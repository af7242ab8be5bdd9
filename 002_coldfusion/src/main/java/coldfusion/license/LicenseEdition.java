package coldfusion.license;

/** The editions a licence can be for. */
public enum LicenseEdition {
    STANDARD, ENTERPRISE
}
