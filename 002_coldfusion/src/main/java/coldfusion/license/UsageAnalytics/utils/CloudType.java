/*
 * Names three cloud providers, visible only within this package.
 */
package coldfusion.license.UsageAnalytics.utils;

enum CloudType {
    AWS,
    GoogleCloud,
    AZURE
}
