/*
 * Produces an HTML page that steps through a list of slide files using a generated JavaScript
 * collectSlides function. The constructor resolves the script base path from the runtime service,
 * falls back to a default, forces a trailing slash and builds the head part html1 from it. build
 * first rewrites the given JS file in place, replacing its marker comment with collectSlides that
 * lists each slide's file name under uriprefix. It then joins html1, uriprefix and the static
 * html2, so the page loads cfslideshow.js from uriprefix. Read or write failures surface as
 * BuildHTMLSlideShowException.
 */
package coldfusion.document;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.ServiceFactory;
import coldfusion.vfs.VFSFileFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

public class HTMLSlideShowHelper 
{
    String scriptSrc = null;

    public HTMLSlideShowHelper()
    {
        // Any exception from the runtime service is swallowed and leaves scriptSrc null, so the
        // default below applies.
        try
            {
                scriptSrc =
                        ServiceFactory.getRuntimeService().getCFFormScriptSrc();
            }
        catch (Exception ex)
            {
            }

        // A null, empty or blank value such as "  " becomes "/cf_scripts/scripts/".
        if (scriptSrc == null || scriptSrc.trim().length() == 0)
            scriptSrc = "/cf_scripts/scripts/";

        // The paths below are appended straight after scriptSrc, so "/scripts" must become
        // "/scripts/" to give "/scripts/ajax/package/cfajax.js" rather than "/scriptsajax/...".
        if (!scriptSrc.endsWith("/"))
            scriptSrc = scriptSrc + "/";

        // built here so that the resolved script source is used
        html1 =
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">\n" +
                    "<html>\n" +
                    "\t<head><script type=\"text/javascript\">_cf_loadingtexthtml=\"<img alt=' ' src='"+scriptSrc +"ajax/resources/cf/images/loading.gif'/>\";\n" +
                    "_cf_contextpath=\"\";\n" +
                    "_cf_ajaxscriptsrc=\"" + scriptSrc + "ajax\";\n" +
                    "_cf_jsonprefix='//';\n" +
                    "</script><script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/messages/cfmessage.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/package/cfajax.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/yui/yahoo-dom-event/yahoo-dom-event.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/yui/animation/animation-min.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/ext/adapter/yui/ext-yui-adapter.js\"></script>\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/ext/ext-all.js\"></script>\n" +
                    "\n" +
                    "<script type=\"text/javascript\" src=\"" + scriptSrc +
                    "ajax/package/cflayout.js\"></script>\n" +
                    "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + scriptSrc +
                    "ajax/resources/ext/css/ext-all.css\" />\n" +
                    "\n" +
                    "\t\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n" +
                    "\t\t<script type=\"text/javascript\" language=\"JavaScript\" src=\"";
    }

    /**
     * Rewrites jsfile before building the string, so a missing file or an I/O error propagates and
     * no HTML is returned. uriprefix is used both for the slide URLs and for the cfslideshow.js
     * location, so "slides/" gives src="slides/cfslideshow.js".
     */
    public String build(ArrayList<String> slidefiles, String jsfile, String uriprefix)
    {
        modifyJSFile(slidefiles, jsfile, uriprefix);
        return html1 + uriprefix + html2;
    }

    /**
     * Replaces the first occurrence of the marker comment with a generated collectSlides function
     * and overwrites the file; a file without the marker is not changed. A missing file raises
     * JSFileNotFoundException.
     */
    private static void modifyJSFile(ArrayList<String> slidefiles, String jsfile, String uriprefix)
    {
        // The path is resolved through the VFS factory, so it may name something other than a
        // plain local file.
        File jsfileobj = VFSFileFactory.getFileObject(jsfile);
        if (!jsfileobj.exists())
        {
            throw new JSFileNotFoundException();
        }
        StringBuilder contents = readContents(jsfileobj);
        String matchword = "// Start coldfusion collectSlides";
        StringBuilder replacetext = new StringBuilder();
        replacetext.append("function collectSlides()\n");
        replacetext.append("{\n");
        replacetext.append("\tvar slides = new Array();\n");

        // Only the last name element of each path is kept: ["/tmp/a.html", "/tmp/b.html"] with
        // uriprefix "s/" gives slides[0] = "s/a.html" and slides[1] = "s/b.html". An empty list
        // gives a function that returns an empty array.
        for (int i = 0; i < slidefiles.size(); i++)
        {
            replacetext.append("\tslides[").append(i).append("]").append(" = \"").append(uriprefix).append(
                    (new File(slidefiles.get(i))).getName()).append("\";\n");
        }
        replacetext.append("\n");
        replacetext.append("\treturn slides;\n").append("}\n");
        // The marker is consumed by the replacement, so a second run on the same file finds none
        // and leaves the file as it is.
        int startindex = contents.indexOf(matchword);
        if (startindex < 0) {
            return;
        }
        // Only the marker text itself is replaced, so anything after it on the same line follows
        // the generated function's closing brace.
        int endindex = startindex + matchword.length();
        contents.replace(startindex, endindex, replacetext.toString());
        writeContents(jsfileobj, contents);
    }

    /**
     * Reads the whole file one line at a time and appends the platform line separator after each
     * line. Line endings therefore become the platform separator, and a last line without a
     * newline gains one. Any exception is wrapped in BuildHTMLSlideShowException.
     */
    private static StringBuilder readContents(File aFile)
    {
        StringBuilder contents = new StringBuilder();

        try
        {
            //use buffering, reading one line at a time
            //FileReader uses the platform default encoding
            BufferedReader input = new BufferedReader(new FileReader(aFile));

            try
            {
                String line = null; //not declared within while loop
                /*
                 * readLine is a bit quirky :
                 * it returns the content of a line MINUS the newline.
                 * it returns null only for the END of the stream.
                 * it returns an empty String if two newlines appear in a row.
                 */
                String linesep = System.getProperty("line.separator");
                while ((line = input.readLine()) != null)
                {
                    contents.append(line);
                    contents.append(linesep);
                }
            } finally
            {
                // Runs even when readLine fails, so the reader is closed before the exception is
                // wrapped.
                input.close();
            }
        }
        catch (Exception ex)
        {
            throw new BuildHTMLSlideShowException(ex);
        }

        return contents;
    }

    /**
     * Overwrites the whole file with contents in the platform default encoding and returns the
     * same builder it was given; any failure is wrapped in BuildHTMLSlideShowException.
     */
    private static StringBuilder writeContents(File aFile, StringBuilder contents)
    {
        try
        {

            // FileWriter(File) truncates an existing file, so the old text is gone once this line
            // runs.
            BufferedWriter output = new BufferedWriter(new FileWriter(aFile));
            try
            {
                output.write(contents.toString());
            } finally
            {
                output.close();
            }
        }
        catch (Exception ex)
        {
            throw new BuildHTMLSlideShowException(ex);
        }

        return contents;
    }

    /**
     * Thrown by modifyJSFile when the JS file does not exist; it carries no cause.
     */
    public static class JSFileNotFoundException extends ApplicationException
    {
    }

    public static class BuildHTMLSlideShowException extends ApplicationException
    {
        public BuildHTMLSlideShowException(Throwable ex)
        {
            super(ex);
        }
    }

    /**
     * Held per instance because it embeds the resolved scriptSrc. It ends inside an open src
     * attribute, which build completes with uriprefix and html2.
     */
    private String html1;
    /**
     * Static tail that closes the src attribute at cfslideshow.js and sets up a three-region
     * border layout: north holds div1 at height 30, center holds the iframe, and south holds div2
     * at height 50. The body calls startup() on load, and its links call showfirst, showprevious,
     * shownext and showlast, none of which are defined in this string.
     */
    private static String html2 =
            "cfslideshow.js\" >\n" +
                    "\t\t</script>\n" +
                    "\t\n" +
                    "<script type=\"text/javascript\">\n" +
                    "\tColdFusion.Ajax.importTag('CFLAYOUT-BORDER');\n" +
                    "\n" +
                    "</script>\n" +
                    "\n" +
                    "\t<script type=\"text/javascript\">\n" +
                    "\t\tvar _cf_layout_init_1215425095469=function()\n" +
                    "\t\t{\n" +
                    "\t\t\t\n" +
                    "\t\t\t\n" +
                    "\t\t\tvar cf_layout1215425095465_north = new Ext.Panel({region:'north'\n" +
                    "\t\t\t, contentEl:'cf_layoutarea1215425095466', split: false\n" +
                    "\t\t\t, height: 30\n" +
                    "\t\t\t, autoScroll: true\n" +
                    "\t\t\t, hideWhenEmpty: true\n" +
                    "\t\t\t});\n" +
                    "\t\t\tvar cf_layout1215425095465_center = new Ext.Panel({region:'center'\n" +
                    "\t\t\t, contentEl:'cf_layoutarea1215425095467', split: false\n" +
                    "\t\t\t, autoScroll: true\n" +
                    "\t\t\t, hideWhenEmpty: true\n" +
                    "\t\t\t});\n" +
                    "\t\t\tvar cf_layout1215425095465_south = new Ext.Panel({region:'south'\n" +
                    "\t\t\t, contentEl:'cf_layoutarea1215425095468', split: false\n" +
                    "\t\t\t, height: 50\n" +
                    "\t\t\t, autoScroll: true\n" +
                    "\t\t\t, hideWhenEmpty: true\n" +
                    "\t\t\t});\n" +
                    "\t\t\t\n" +
                    "\t\t\t\n" +
                    "\t\t\t\n" +
                    "\t\t\t\n" +
                    "\t\t\tvar _cf_cf_layout1215425095465layout = new Ext.Viewport({layout:'border',items:[cf_layout1215425095465_north,cf_layout1215425095465_center,cf_layout1215425095465_south]});\n" +
                    "\t\t\tColdFusion.objectCache[\"cf_layout1215425095465\"] = _cf_cf_layout1215425095465layout;\n" +
                    "\t\t};ColdFusion.Event.registerOnLoad(_cf_layout_init_1215425095469);\n" +
                    "\t</script>\n" +
                    "\t</head>\n" +
                    "\t<body onLoad=\"startup();\">\n" +
                    "\n" +
                    "<div  id=\"cf_layout1215425095465\" class=\"container\" style=\"position:relative;\">\n" +
                    "\t\n" +
                    "\t\n" +
                    "\n" +
                    "<div  id=\"cf_layoutarea1215425095466\" class=\"x-hidden\">\n" +
                    "\t\t\n" +
                    "\t\t\n" +
                    "\n" +
                    "<div style='background-color:#999999; color:#FFCC33' id=\"div1\"></div>\n" +
                    "\n" +
                    "\n" +
                    "\t </div>\n" +
                    "<div  id=\"cf_layoutarea1215425095467\" class=\"x-hidden\">\n" +
                    "\t\t\n" +
                    "\t\t\n" +
                    "\n" +
                    "<iframe id=\"iframe\" src=\"\" frameborder=\"0\" ></iframe>\n" +
                    "\n" +
                    "\n" +
                    "\t </div>\n" +
                    "<div  id=\"cf_layoutarea1215425095468\" class=\"x-hidden\">\n" +
                    "\t\t\n" +
                    "\t\t\n" +
                    "\n" +
                    "<div style='background-color:#999999; color:#FFCC33' id=\"div2\"></div>\n" +
                    "\n" +
                    "\t </div>\n" +
                    "\n" +
                    "   <div align=\"right\"> <a href=\"javascript:showfirst()\">First</a>    <a href=\"javascript:showprevious()\">Prev</a>         <a href=\"javascript:shownext()\">Next</a>    <a href=\"javascript:showlast()\">Last</a>    </div> </div>\n" +
                    "</body>\n" +
                    "</html>";


}
