/*
 * Names four operating systems, visible only within this package.
 */
package coldfusion.license;

enum OperatingSystem {
    WINDOWS,
    MACOSX,
    LINUX,
    SOLARIS
}
