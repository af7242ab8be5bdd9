/*
 * Loads a table of compatibility issues from a WDDX file once, keeps it as a shared singleton and
 * answers two kinds of question about it. instance deserializes the file into rows of strings.
 * createMetaInfoObjects turns each row into one issue per listed feature name and stores it in a
 * map keyed by upper-cased name plus version, merging repeated tag entries through putIssue. The
 * constructor then walks that map once to build comma-separated name lists by category, revision
 * window and severity. lookup returns a feature's issues for revisions newer than a given code
 * version, and the getters return the prebuilt lists sorted on each call.
 */
package coldfusion.tools;

import coldfusion.Version;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.ListFunc;
import coldfusion.util.FastHashtable;
import coldfusion.wddx.WddxDeserializer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.InputSource;

/**
 * Built through instance(), which calls the private constructor and caches the result in
 * metaObject.
 */
public class CompatibilityMetaInfo implements Serializable
{

    
    
    
    
    /**
     * Revision strings are matched exactly against each issue's version in the constructor and
     * parsed as integers in lookup, so all three must be plain numbers.
     */
    private static final String CUR_REV = Version.getMajor();    
    
    
    
    /**
     * With CUR_REV, this and PREV2_REV form the one-, two- and three-revision windows used by the
     * lists and by lookup.
     */
    private static final String PREV_REV = "2018";    
    
    
    
    private static final String PREV2_REV = "2016";

    private static final String SEV_ALL = "all";
    /**
     * Severity is matched case-sensitively and exactly, so an issue whose severity is any other
     * text appears only in the lists without a severity filter.
     */
    private static final String SEV_ERR = "Error";
    private static final String SEV_INFO = "Info";

    private static final long serialVersionUID = 1L;

    /**
     * Issues keyed by upper-cased feature name followed by its version, e.g. a name ABC with
     * version 2018 is stored under ABC2018; a tag key can hold a merged issue when several rows
     * share it.
     */
    private Map metaInfo;
    
    /**
     * Every name of the category, one entry per loaded key whatever its version, joined by commas
     * without a trailing comma; a name loaded for both 2016 and 2018 appears twice.
     */
    private String allTagFeatures;
    private String allFuncFeatures;
    private String allOtherFeatures;
    
    /**
     * Names whose version equals CUR_REV, each followed by a comma, the last one included.
     */
    private String lastRevTagFeatures;
    private String lastRevFuncFeatures;
    private String lastRevOtherFeatures;
    
    /**
     * The same current-revision names, narrowed to severity Error; the _sevINFO fields below
     * narrow them to Info.
     */
    private String lastRevTagFeatures_sevERR;
    private String lastRevFuncFeatures_sevERR;
    private String lastRevOtherFeatures_sevERR;
    
    private String lastRevTagFeatures_sevINFO;
    private String lastRevFuncFeatures_sevINFO;
    private String lastRevOtherFeatures_sevINFO;
    
    /**
     * Cumulative window: the current-revision names followed by those of PREV_REV, made by joining
     * the per-revision lists.
     */
    private String last2RevTagFeatures;
    private String last2RevFuncFeatures;
    private String last2RevOtherFeatures;
    
    private String last2RevTagFeatures_sevERR;
    private String last2RevFuncFeatures_sevERR;
    private String last2RevOtherFeatures_sevERR;
    
    private String last2RevTagFeatures_sevINFO;
    private String last2RevFuncFeatures_sevINFO;
    private String last2RevOtherFeatures_sevINFO;
    
    /**
     * Three-revision window that adds the PREV2_REV names after the two others.
     */
    private String last3RevTagFeatures;
    private String last3RevFuncFeatures;
    private String last3RevOtherFeatures;
    
    private String last3RevTagFeatures_sevERR;
    private String last3RevFuncFeatures_sevERR;
    private String last3RevOtherFeatures_sevERR;
    
    private String last3RevTagFeatures_sevINFO;
    private String last3RevFuncFeatures_sevINFO;
    private String last3RevOtherFeatures_sevINFO;


    
    /**
     * Shared singleton, created on the first successful instance call; later calls return it
     * without reading their uri.
     */
    private static CompatibilityMetaInfo metaObject;
    
    /**
     * Reads and parses the file only while metaObject is null, so the first successful caller's
     * uri decides the data for every later caller. Any failure while opening, decoding,
     * deserializing or building the map is wrapped in CodeAnalyzerException, and metaObject then
     * stays null so a later call tries again.
     */
    public static CompatibilityMetaInfo instance(String uri)
    {
        if (metaObject == null)
        {
            // The try-with-resources block closes the file stream whether parsing succeeds or
            // throws.
            try (InputStream input = new FileInputStream(uri))
            {
                WddxDeserializer deserializer = new WddxDeserializer();

                // Decodes the file as UTF-8 text and hands it to the WDDX parser through a SAX
                // InputSource.
                InputSource source = new InputSource(new InputStreamReader(input, "UTF-8"));

                // The packet must hold a list of rows, each a list of column strings; any other
                // shape fails this cast or the column access in createMetaInfoObjects and surfaces
                // as CodeAnalyzerException.
                Vector<Vector<String>> xmlData = (Vector) deserializer.deserialize(source);
                metaObject = new CompatibilityMetaInfo(createMetaInfoObjects(xmlData));
            }
            catch (Exception ex)
            {
                throw new CodeAnalyzerException(ex);
            }
        }
        return metaObject;
    }
    
    /**
     * Builds every list in one pass over the map keys, filling one buffer per category, revision
     * and severity, then joins the per-revision buffers into the cumulative window strings.
     */
    private CompatibilityMetaInfo(Map metaInfo)
    {
        this.metaInfo = metaInfo;
        StringBuffer tag = new StringBuffer();
        StringBuffer func = new StringBuffer();
        StringBuffer other = new StringBuffer();
        
        StringBuffer lastRevTag = new StringBuffer();
        StringBuffer lastRevFunc = new StringBuffer();
        StringBuffer lastRevOther = new StringBuffer();
        
        StringBuffer lastRevTag_sevERR = new StringBuffer();
        StringBuffer lastRevFunc_sevERR = new StringBuffer();
        StringBuffer lastRevOther_sevERR = new StringBuffer();
        
        StringBuffer lastRevTag_sevINFO = new StringBuffer();
        StringBuffer lastRevFunc_sevINFO = new StringBuffer();
        StringBuffer lastRevOther_sevINFO = new StringBuffer();
        
        StringBuffer last2RevTag = new StringBuffer();
        StringBuffer last2RevFunc = new StringBuffer();
        StringBuffer last2RevOther = new StringBuffer();
        
        StringBuffer last2RevTag_sevERR = new StringBuffer();
        StringBuffer last2RevFunc_sevERR = new StringBuffer();
        StringBuffer last2RevOther_sevERR = new StringBuffer();
        
        StringBuffer last2RevTag_sevINFO = new StringBuffer();
        StringBuffer last2RevFunc_sevINFO = new StringBuffer();
        StringBuffer last2RevOther_sevINFO = new StringBuffer();
        
        StringBuffer last3RevTag = new StringBuffer();
        StringBuffer last3RevFunc = new StringBuffer();
        StringBuffer last3RevOther = new StringBuffer();
        
        StringBuffer last3RevTag_sevERR = new StringBuffer();
        StringBuffer last3RevFunc_sevERR = new StringBuffer();
        StringBuffer last3RevOther_sevERR = new StringBuffer();
        
        StringBuffer last3RevTag_sevINFO = new StringBuffer();
        StringBuffer last3RevFunc_sevINFO = new StringBuffer();
        StringBuffer last3RevOther_sevINFO = new StringBuffer();
        
        
        // The map's iteration order sets the order of names in each buffer; the getters sort on
        // read, so callers never see that order.
        Iterator keys = metaInfo.keySet().iterator();
        while (keys.hasNext())
        {
            String key = keys.next().toString();
            CompatibilityIssue value = (CompatibilityIssue)metaInfo.get(key);
            String category = value.getCategory();
            String version = value.getVersion();
            // Strips the version off the key to get the bare name, e.g. key ABC2018 with version
            // 2018 gives ABC; split treats the version as a regular expression, which for plain
            // digits matches them literally.
            String keyWithoutVersion = key.split(version)[0];
            // Severity is compared with & in the checks below, which evaluates both sides, so
            // every issue needs a non-null severity even when its version matches no revision.
            String severity = value.getSeverity();
            
            
            // Tag and TagAttribute issues share one set of tag lists; this case-insensitive test
            // is looser than the exact test in createMetaInfoObjects.
            if (category.equalsIgnoreCase("Tag") || category.equalsIgnoreCase("TagAttribute"))
            {
                tag.append(keyWithoutVersion).append(',');
                // Versions match by exact string comparison; an issue whose version is none of the
                // three revisions goes only into the all-versions list.
                if (version.compareTo(CUR_REV) == 0){
                	lastRevTag.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0){
                	last2RevTag.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0){
                	last3RevTag.append(keyWithoutVersion).append(',');
                }
    
                // An issue enters at most one severity list per revision, since Error and Info are
                // distinct values.
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	lastRevTag_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last2RevTag_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last3RevTag_sevERR.append(keyWithoutVersion).append(',');
                }
                
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	lastRevTag_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last2RevTag_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last3RevTag_sevINFO.append(keyWithoutVersion).append(',');
                }                
            }
            else if (category.equalsIgnoreCase("Function"))
            {
                func.append(keyWithoutVersion).append(',');
                if (version.compareTo(CUR_REV) == 0){
                	lastRevFunc.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0){
                	last2RevFunc.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0){
                	last3RevFunc.append(keyWithoutVersion).append(',');
                }
    
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	lastRevFunc_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last2RevFunc_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last3RevFunc_sevERR.append(keyWithoutVersion).append(',');
                }
                
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	lastRevFunc_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last2RevFunc_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last3RevFunc_sevINFO.append(keyWithoutVersion).append(',');
                }
    
            }
            else
            {
                // Anything not Tag, TagAttribute or Function, including the Others category set by
                // createMetaInfoObjects, is listed here.
                other.append(keyWithoutVersion).append(',');
                if (version.compareTo(CUR_REV) == 0){
                	lastRevOther.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0){
                	last2RevOther.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0){
                	last3RevOther.append(keyWithoutVersion).append(',');
                }
    
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	lastRevOther_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last2RevOther_sevERR.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_ERR) == 0){
                	last3RevOther_sevERR.append(keyWithoutVersion).append(',');
                }
                
                if (version.compareTo(CUR_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	lastRevOther_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last2RevOther_sevINFO.append(keyWithoutVersion).append(',');
                }
                if (version.compareTo(PREV2_REV) == 0 & severity.compareTo(SEV_INFO) == 0){
                	last3RevOther_sevINFO.append(keyWithoutVersion).append(',');
                }
    
            }
        }
        // Only the three all-versions lists lose their trailing comma; the per-revision buffers
        // keep theirs because the windows below are built by plain concatenation, e.g. A,B, plus
        // C, gives A,B,C,.
        if (func.length() > 0)
        {
            func.deleteCharAt(func.length() - 1);
        }

        if (tag.length() > 0)
        {
            tag.deleteCharAt(tag.length() - 1);
        }

        if (other.length() > 0)
        {
            other.deleteCharAt(other.length() - 1);
        }
        allTagFeatures = tag.toString();
        allFuncFeatures = func.toString();
        allOtherFeatures = other.toString();
        
        lastRevTagFeatures = lastRevTag.toString();
        lastRevFuncFeatures = lastRevFunc.toString();
        lastRevOtherFeatures = lastRevOther.toString();
        
        lastRevTagFeatures_sevERR = lastRevTag_sevERR.toString();
        lastRevFuncFeatures_sevERR = lastRevFunc_sevERR.toString();
        lastRevOtherFeatures_sevERR = lastRevOther_sevERR.toString();
        
        lastRevTagFeatures_sevINFO = lastRevTag_sevINFO.toString();
        lastRevFuncFeatures_sevINFO = lastRevFunc_sevINFO.toString();
        lastRevOtherFeatures_sevINFO = lastRevOther_sevINFO.toString();
        
        // Current-revision names come first, then PREV_REV names; a name present in both revisions
        // appears twice.
        last2RevTagFeatures = lastRevTag.toString() + last2RevTag.toString();
        last2RevFuncFeatures = lastRevFunc.toString() + last2RevFunc.toString();
        last2RevOtherFeatures = lastRevOther.toString() + last2RevOther.toString();
        
        last2RevTagFeatures_sevERR = lastRevTag_sevERR.toString() + last2RevTag_sevERR.toString();
        last2RevFuncFeatures_sevERR = lastRevFunc_sevERR.toString() + last2RevFunc_sevERR.toString();
        last2RevOtherFeatures_sevERR = lastRevOther_sevERR.toString() + last2RevOther_sevERR.toString();
        
        last2RevTagFeatures_sevINFO = lastRevTag_sevINFO.toString() + last2RevTag_sevINFO.toString();
        last2RevFuncFeatures_sevINFO = lastRevFunc_sevINFO.toString() + last2RevFunc_sevINFO.toString();
        last2RevOtherFeatures_sevINFO = lastRevOther_sevINFO.toString() + last2RevOther_sevINFO.toString();
        
        // The "last 3" window is the current revision plus the previous two.
        last3RevTagFeatures = lastRevTag.toString() + last2RevTag.toString() + last3RevTag.toString();
        last3RevFuncFeatures = lastRevFunc.toString() + last2RevFunc.toString() + last3RevFunc.toString();
        last3RevOtherFeatures = lastRevOther.toString() + last2RevOther.toString() + last3RevOther.toString();
        
        last3RevTagFeatures_sevERR = lastRevTag_sevERR.toString() + last2RevTag_sevERR.toString() + last3RevTag_sevERR.toString();
        last3RevFuncFeatures_sevERR = lastRevFunc_sevERR.toString() + last2RevFunc_sevERR.toString() + last3RevFunc_sevERR.toString();
        last3RevOtherFeatures_sevERR = lastRevOther_sevERR.toString() + last2RevOther_sevERR.toString() + last3RevOther_sevERR.toString();
        
        last3RevTagFeatures_sevINFO = lastRevTag_sevINFO.toString() + last2RevTag_sevINFO.toString() + last3RevTag_sevINFO.toString();
        last3RevFuncFeatures_sevINFO = lastRevFunc_sevINFO.toString() + last2RevFunc_sevINFO.toString() + last3RevFunc_sevINFO.toString();
        last3RevOtherFeatures_sevINFO = lastRevOther_sevINFO.toString() + last2RevOther_sevINFO.toString() + last3RevOther_sevINFO.toString();
    }
    
    /**
     * Returns the feature's issues for each of the three revisions strictly newer than
     * codeVersion, in the order current, previous, the one before. Example, with CUR_REV above
     * 2018: codeVersion 2016 adds the CUR_REV and 2018 entries but not 2016, and codeVersion equal
     * to CUR_REV adds nothing. feature must be upper-cased to match the keys, and codeVersion must
     * parse as an integer or Integer.valueOf throws NumberFormatException.
     */
    public List<CompatibilityIssue> lookup(String feature, String codeVersion)
    {
    	List<CompatibilityIssue> list = new ArrayList<CompatibilityIssue>();
    	if(Integer.valueOf(CUR_REV) > Integer.valueOf(codeVersion)){
    		// The code treats a missing key as null, as putIssue also does, so a revision with no
    		// entry for the feature adds a null element to the list.
    		list.add((CompatibilityIssue)metaInfo.get(feature + CUR_REV));
    	}
    	if(Integer.valueOf(PREV_REV) > Integer.valueOf(codeVersion)){
    		list.add((CompatibilityIssue)metaInfo.get(feature + PREV_REV));
    	}
    	if(Integer.valueOf(PREV2_REV) > Integer.valueOf(codeVersion)){
    		list.add((CompatibilityIssue)metaInfo.get(feature + PREV2_REV));
    	}
        return list;
    }
    
    /**
     * Each getter sorts its stored list as text in ascending order, with comma as delimiter, on
     * every call; the stored field stays unsorted.
     */
    public String getAllTagFeatures()
    {
        return CFPage.ListSort(allTagFeatures, "Text", "asc", ",");
    }

    public String getAllFuncFeatures()
    {
        return CFPage.ListSort(allFuncFeatures, "Text", "asc", ",");
    }

    public String getAllOtherFeatures()
    {
        return CFPage.ListSort(allOtherFeatures, "Text", "asc", ",");
    }
    
    public String getLastRevTagFeatures()
    {
        return CFPage.ListSort(lastRevTagFeatures, "Text", "asc", ",");
    }

    public String getLastRevFuncFeatures()
    {
        return CFPage.ListSort(lastRevFuncFeatures, "Text", "asc", ",");
    }

    public String getLastRevOtherFeatures()
    {
        return CFPage.ListSort(lastRevOtherFeatures, "Text", "asc", ",");
    }
    
    public String getLastRevTagFeaturesERR()
    {
        return CFPage.ListSort(lastRevTagFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLastRevFuncFeaturesERR()
    {
        return CFPage.ListSort(lastRevFuncFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLastRevOtherFeaturesERR()
    {
        return CFPage.ListSort(lastRevOtherFeatures_sevERR, "Text", "asc", ",");
    }
    
    public String getLastRevTagFeaturesINFO()
    {
        return CFPage.ListSort(lastRevTagFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLastRevFuncFeaturesINFO()
    {
        return CFPage.ListSort(lastRevFuncFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLastRevOtherFeaturesINFO()
    {
        return CFPage.ListSort(lastRevOtherFeatures_sevINFO, "Text", "asc", ",");
    }
    
    /**
     * The Last2 and Last3 getters read cumulative windows, so a name that occurs in several of
     * those revisions is repeated in the result.
     */
    public String getLast2RevTagFeatures()
    {
        return CFPage.ListSort(last2RevTagFeatures, "Text", "asc", ",");
    }

    public String getLast2RevFuncFeatures()
    {
        return CFPage.ListSort(last2RevFuncFeatures, "Text", "asc", ",");
    }

    public String getLast2RevOtherFeatures()
    {
        return CFPage.ListSort(last2RevOtherFeatures, "Text", "asc", ",");
    }
    
    public String getLast2RevTagFeaturesERR()
    {
        return CFPage.ListSort(last2RevTagFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLast2RevFuncFeaturesERR()
    {
        return CFPage.ListSort(last2RevFuncFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLast2RevOtherFeaturesERR()
    {
        return CFPage.ListSort(last2RevOtherFeatures_sevERR, "Text", "asc", ",");
    }
    
    public String getLast2RevTagFeaturesINFO()
    {
        return CFPage.ListSort(last2RevTagFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLast2RevFuncFeaturesINFO()
    {
        return CFPage.ListSort(last2RevFuncFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLast2RevOtherFeaturesINFO()
    {
        return CFPage.ListSort(last2RevOtherFeatures_sevINFO, "Text", "asc", ",");
    }
    
    public String getLast3RevTagFeatures()
    {
        return CFPage.ListSort(last3RevTagFeatures, "Text", "asc", ",");
    }

    public String getLast3RevFuncFeatures()
    {
        return CFPage.ListSort(last3RevFuncFeatures, "Text", "asc", ",");
    }

    public String getLast3RevOtherFeatures()
    {
        return CFPage.ListSort(last3RevOtherFeatures, "Text", "asc", ",");
    }
    
    public String getLast3RevTagFeaturesERR()
    {
        return CFPage.ListSort(last3RevTagFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLast3RevFuncFeaturesERR()
    {
        return CFPage.ListSort(last3RevFuncFeatures_sevERR, "Text", "asc", ",");
    }

    public String getLast3RevOtherFeaturesERR()
    {
        return CFPage.ListSort(last3RevOtherFeatures_sevERR, "Text", "asc", ",");
    }
    
    /**
     * Info-severity names across all three revisions, sorted the same way as the other lists.
     */
    public String getLast3RevTagFeaturesINFO()
    {
        return CFPage.ListSort(last3RevTagFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLast3RevFuncFeaturesINFO()
    {
        return CFPage.ListSort(last3RevFuncFeatures_sevINFO, "Text", "asc", ",");
    }

    public String getLast3RevOtherFeaturesINFO()
    {
        return CFPage.ListSort(last3RevOtherFeatures_sevINFO, "Text", "asc", ",");
    }
    
    /**
     * Turns the deserialized rows into issues in a fresh map keyed by name plus version, then
     * drops locale-specific entries before returning it.
     */
    private static Map createMetaInfoObjects(Vector<Vector<String>> xmlData) throws SQLException
    {
        
        Map map = new FastHashtable();

        for (Vector<String> isueItem : xmlData)
        {
            // Reading stops at the first row whose description is null, and later rows are ignored
            // even if filled; every row read must have at least eight columns.
            if (isueItem.get(0) == null)
                break;
            /*
             * 0- Description 1- Remedy 2- Severity 3- Feature Name 4- Category
             * 5- Attributes or N/A 6- Attribute values or N/A 7- Version
             */
            String desc = isueItem.get(0);
            String remedy = isueItem.get(1);
            String severity = isueItem.get(2);
            // Names are trimmed and upper-cased here, which is why lookup needs upper-case names;
            // the column may list several names separated by commas.
            String featureName = isueItem.get(3).trim().toUpperCase();
            String category = isueItem.get(4);
            String attributes = isueItem.get(5);
            String attrvalues = isueItem.get(6);
            String version = isueItem.get(7);

            // Exact, case-sensitive category test; only tag rows have the N/A placeholders
            // replaced by null, while function and other rows keep the literal text.
            if (category.equals("Tag") || category.equals("TagAttribute"))
            {
                if (attributes.equals("N/A"))
                    attributes = null;

                if (attrvalues.equals("N/A"))
                    attrvalues = null;

                createTagIssues(desc, remedy, severity, featureName, category, version, attributes, attrvalues, map);

            }
            else if (category.equals("Function"))
            {
                createFunctionIssues(desc, remedy, severity, featureName, category, version, map, attributes,
                                     attrvalues);
            }
            else
            {
                // Rows of any other category are stored as function-style issues under the
                // category Others.
                createFunctionIssues(desc, remedy, severity, featureName, "Others", version, map, attributes, attrvalues);
                
            }
        }

        // The check uses the JVM default locale at load time, and Locale.equals is exact, so only
        // the ja_JP and ja locales keep the PARSEDATETIME entries.
        Locale locale = Locale.getDefault();
        if (!(locale.equals(Locale.JAPAN)) && !(locale.equals(Locale.JAPANESE)))
        {
               // Keys are the upper-cased name followed by the version.
               map.keySet().removeIf(key -> key.toString().matches("PARSEDATETIME\\d+"));
        }
        
        return map;
    }

    /**
     * Creates one tag issue per comma-separated name in featureName, each sharing the row's other
     * columns, and lets putIssue merge it with any earlier issue under the same key.
     */
    private static void createTagIssues(String desc, String remedy, String severity, String featureName, String category,
            String version, String attributes, String attrvalues, Map map)
    {
        List features = ListFunc.ListToArray(featureName, ",");

        Iterator i = features.iterator();
        while (i.hasNext())
        {
            String name = i.next().toString();
            TagCompatibilityIssue issue = new TagCompatibilityIssue(desc, remedy, severity, name, category, version,
                    attributes, attrvalues);
            putIssue(issue, map, name, version, attributes, attrvalues);
        }
    }
    
    /**
     * The first issue for a name and version is stored as is. A later issue for that name and
     * version is merged into a combined issue that is keyed by attribute and value.
     */
    private static void putIssue(TagCompatibilityIssue issue, Map map, String featureName,
    		String version, String attributes, String attrValues)
    {
    	// Looks up the same name-plus-version key form used everywhere else in the map.
    	TagCompatibilityIssue oldIssue = (TagCompatibilityIssue)map.get(featureName + version);
    	if(oldIssue == null)
    	{
    		/* first issue */
    		map.put(featureName + version, issue);
    	}
    	else
    	{
    		if((Object)oldIssue instanceof ComplexCompatibilityIssue)
    		{
    			((ComplexCompatibilityIssue)(Object)oldIssue).addIssue(attributes, attrValues, issue);
    		}
    		else
    		{
    			/* second issue */
    			ComplexCompatibilityIssue complex = new ComplexCompatibilityIssue();
    			// The combined issue takes the severity of the newest issue, while the first issue
    			// is filed under its own attributes and values.
    			complex.setSeverity(issue.severity);
    			complex.addIssue(oldIssue.getAttributes(), oldIssue.getAttributeValues(), oldIssue);
    			complex.addIssue(attributes, attrValues, issue);
    			map.put(featureName + version, complex);
    		}
    	}
    }

    /**
     * Creates one function issue per comma-separated name and stores it with put, so a later row
     * with the same name and version replaces the earlier one instead of being merged as tag rows
     * are.
     */
    private static void createFunctionIssues(String desc, String remedy, String severity, String featureName,
            String category, String version, Map map, String attributes, String attrvalues)
    {
        List features = ListFunc.ListToArray(featureName, ",");

        Iterator i = features.iterator();
        while (i.hasNext())
        {
            String name = i.next().toString();
            FunctionCompatibilityIssue issue = new FunctionCompatibilityIssue(desc, remedy, severity, name, category, version, attributes, attrvalues);
            map.put(name + version, issue);
        }
    }

}
