/*
 * Holds licensing error codes as public static String fields that callers read by name. Each value
 * is a six-digit string; keeping them as strings preserves the leading zeros of the 004xxx group,
 * which numeric constants would drop.
 */
package coldfusion.license.UsageAnalytics.utils;

public class LicensingErrorCodes {


    public static String ERROR_CODE_SNS_CANNOT_DECODE = "101010";

    public static String ERROR_CODE_SNS_SERVER_UNREACHABLE = "101011";

    public static String ERROR_CODE_SNS_SERIAL_EXPIRED_REVOKED = "101012";

    public static String ERROR_CODE_PREVIOUS_SN_EXPECTED = "101015";

    public static String ERROR_CODE_SN_PREVIOUS_SN_INVALID = "101016";
	
	public static String ERROR_CODE_UUID_NOT_ACTIVATED = "201012";
    
    public static String ERROR_CODE_INVALID_TIME_RANGE = "401010";
	public static String ERROR_CODE_INVALID_DEACTIVATION_ID = "004001";
	public static String ERROR_CODE_INIT_INVALID = "004002";
	public static String ERROR_CODE_DEACTIVATION_TIMEOUT = "004003";
	public static String ERROR_CODE_DEACTIVATION_FIN_UUID2_MISMATCH = "004004";
	public static String ERROR_CODE_REASON_UNKNOWN = "999999";
}
