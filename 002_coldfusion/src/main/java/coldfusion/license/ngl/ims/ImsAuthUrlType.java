package coldfusion.license.ngl.ims;

/** Which IMS redirect an authorize URL leads to. */
public enum ImsAuthUrlType {
    ACTIVATION, DEACTIVATION
}
