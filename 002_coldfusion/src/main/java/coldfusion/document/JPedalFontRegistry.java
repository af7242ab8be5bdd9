/*
 * Configures the JPedal PDF library for the whole process. init() sets system properties and the
 * font substitution mode once. init(decoder) waits for the document service's font setup and then
 * picks a default display font. The register methods pass font directories or single font files to
 * FontMappings.
 */
package coldfusion.document;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;

import org.jpedal.PdfDecoderInt;
import org.jpedal.exception.PdfFontException;
import org.jpedal.fonts.FontMappings;

/**
 * Initializes JPedal settings and font directories. Unless disabled through
 * "coldfusion.disablejsafe", the JsafeJCE security provider is configured for JPedal.
 */
public class JPedalFontRegistry
{
    /**
     * Set by the first init() call, so later calls leave the properties and the substitution mode
     * alone.
     */
    static boolean initialized = false;
    public JPedalFontRegistry()
    {
    }

    public static void init()
    {
       if (!initialized)
       {
           // Boolean.getBoolean is true only when the property equals "true", ignoring case; any
           // other value keeps the provider setting.
           if (!Boolean.getBoolean("coldfusion.disablejsafe"))
               System.setProperty("org.jpedal.securityprovider", "com.rsa.jsafe.provider.JsafeJCE");
           System.setProperty("org.jpedal.jai", "true");
           System.setProperty("org.jpedal.flattenForm", "true");
           FontMappings.setFontSubstitutionMode(2);
           initialized = true;
       }
    }

    /**
     * Blocks until the document service reports that fonts are initialized, then tries MyriadPro
     * and then Arial. If both fail, only debug entries are logged and the default display font is
     * left unchanged.
     */
    public static void init(PdfDecoderInt decode_pdf)
    {
        ServiceFactory.getDocumentService().waitForFontInitialization();
        try
        {
            FontMappings.setDefaultDisplayFont("MyriadPro");
        }
        catch (PdfFontException ex)
        {
            CFLogs.SERVER_LOG.debug(ex);
            try
            {
                FontMappings.setDefaultDisplayFont("Arial");
            }
            catch (PdfFontException ex1)
            {
                CFLogs.SERVER_LOG.debug(ex1);
            }            
        }
    }


    /**
     * Replaces the font directory list with this fixed set of candidate paths for several
     * platforms; whether each one exists is left to FontMappings.
     */
    static void registerDirectories()
    {
        //default directories for Windows
        String winC = "c:/windows/fonts";
        String winntC = "c:/winnt/fonts";
        String winD = "d:/windows/fonts";
        String winntD = "d:/winnt/fonts";

        //default directories for UNIX
        String X1 = "/usr/X/lib/X11/fonts/TrueType";
        String X2 = "/usr/openwin/lib/X11/fonts/TrueType";
        String linux = "/usr/share/fonts/default/TrueType";


        //X11R6 paths
        String R61 = "/usr/X11R6/lib/X11/fonts/ttf";
        String R62 = "/usr/X11R6/lib/X11/fonts/truetype";
        String R63 = "/usr/X11R6/lib/X11/fonts/TrueType";
        String R64 = "/usr/X11R6/lib/X11/fonts/TTF";


        //default directories for MacOSX
        String Library = "/Users/sampleuser/Library/Fonts";
        String S1 = "/System/Library/Fonts";
        String S2 = "/Library/Fonts";

        String username = System.getProperty("user.name", "root");
        // Falls back to "root" when user.name is unset, which gives "/Users/root/Library/Fonts".
        String userLibrary = "/Users/" + username + "/Library/Fonts";
        //java default
        String localFonts = System.getProperty("java.home") + "/lib/fonts";

        String[] fontdirs =
        {
            winC, winntC, winD, winntD,                         // Windows
            X1, X2, linux,                                      // UNIX
            R61, R62, R63, R64,                                 // UNIX: X11R6
            Library,                                            // Mac OS X
            S1, S2, userLibrary,                                // Mac OS X
            localFonts
        };
        
        FontMappings.setFontDirs(fontdirs);
    }

    /**
     * Passes a one-element array, so the directory list handed to FontMappings holds only dir.
     */
    static void registerDirectory(String dir)
    {
        String[] fonts = {dir};
        FontMappings.setFontDirs(fonts);
    }

    static void register(String filePath)
    {
        // register a specific font
        File f = new File(filePath);
        // The font is keyed by its file name and located by its parent directory; a bare file name
        // has a null parent.
        FontMappings.addFontFile(f.getName(), f.getParent());
    }
}
