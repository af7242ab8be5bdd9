/*
 * Command-line entry point that turns flag/value pairs into an Arguments object and passes it to
 * ZipUtil.createArchive.
 */
package com.adobe.coldfusion.lambda;

public class Launcher {
    
    private static final String DIRECTORY = "-directory";
    private static final String SN = "-sn";
    private static final String PSN = "-previoussn";
    private static final String ACCEPT_EULA = "-acceptEULA";

    public static void main(String[] args) {
        //read arguments here
        Arguments cmdLineArgs = extractArgs(args);

        // zip here
        ZipUtil.createArchive(cmdLineArgs);
    }

    /**
     * Flags are matched case-insensitively and each takes the next token as its value, so
     * {"-sn","abc","-acceptEULA","Yes"} yields sn "abc" and eulaAccepted true; a repeated flag
     * keeps its last value.
     */
    private static Arguments extractArgs(String[] args) {
        Arguments arguments = new Arguments();

        boolean ignore = false;
        if (args.length == 0)
            return arguments;
        for (int i = 0; i < args.length; i++) {
            // Skips the token just consumed as the previous flag's value.
            if (ignore) {
                ignore = false;
                continue;
            }
            // A flag with no following token, a blank one, or another flag name is ignored, and
            // the next token is processed on its own.
            if (args[i].equalsIgnoreCase(DIRECTORY) && (i+1) < args.length
                    && args[i + 1].trim().length() > 0
                    && !isArgumentName(args[i + 1])) {
                ignore = true;
                arguments.setZipDir(args[i + 1]);
            }

            if (args[i].equalsIgnoreCase(SN) && (i+1) < args.length
                    && args[i + 1].trim().length() > 0
                    && !isArgumentName(args[i + 1])) {
                ignore = true;
                arguments.setSn(args[i + 1]);
            }
            if (args[i].equalsIgnoreCase(PSN) && (i+1) < args.length
                    && args[i + 1].trim().length() > 0
                    && !isArgumentName(args[i + 1])) {
                ignore = true;
                arguments.setPrevious_sn(args[i + 1]);
            }
            
            if (args[i].equalsIgnoreCase(ACCEPT_EULA) && (i+1) < args.length
                    && args[i + 1].trim().length() > 0
                    && !isArgumentName(args[i + 1])) {
                ignore = true;
                String value  = args[i + 1];
                // Any value other than "y" or "yes" (case-insensitive) sets acceptance to false.
                arguments.setEulaAccepted((value.equalsIgnoreCase("y"))||(value.equalsIgnoreCase("yes")));
                
            }
        }
        return arguments;
    }

    /**
     * Uses exact, case-sensitive comparison against the four flag names.
     */
    private static boolean isArgumentName(String arg) {
        if (arg.equals(DIRECTORY) || arg.equals(SN) || arg.equals(PSN) || arg.equals(ACCEPT_EULA))
            return true;
        return false;
    }
}
