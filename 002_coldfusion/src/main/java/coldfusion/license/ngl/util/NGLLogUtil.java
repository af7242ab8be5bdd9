/*
 * Sends licensing log messages to CFLogs.LICENSINGDATA_LOG at error, info or debug level. Most
 * overloads treat their first argument as a key that RB.getString resolves against NGLLogUtil's
 * resource bundle, passing any extra strings with it, while the overloads with a boolean rb flag
 * or a lone msg or Throwable can write the given text as it is.
 */
package coldfusion.license.ngl.util;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

/***********************************************************************************
 *  A utility to provide common log function for NGL package
 ***********************************************************************************/
public class NGLLogUtil {
	 /**
	  * Attaches the exception only when it is non-null, so a null e produces a plain message
	  * entry.
	  */
	 public static void logError(final String key, final Exception e) {
	        if (null != e) {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key), e);
	        } else {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key));
	        }
	    }

	    /**
	     * With rb false the key is written as literal text, with no bundle lookup, and e is passed
	     * through as given.
	     */
	    public static void logError(final String key, final Exception e, final boolean rb) {
	        if (rb) {
	            logError(key, e);
	        } else {
	            CFLogs.LICENSINGDATA_LOG.error(key, e);
	        }
	    }

	    /**
	     * msg goes to RB.getString as an extra argument together with the key, not as the logged
	     * text itself.
	     */
	    public static void logError(final String key,final String msg,final Exception e) {
	        if (null != e) {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key,msg), e);
	        } else {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key,msg));
	        }
	    }

	    public static void logError(final String key,final String msg,final String arg1,final Exception e) {
	        if (null != e) {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key,msg,arg1), e);
	        } else {
	            CFLogs.LICENSINGDATA_LOG.error(RB.getString(NGLLogUtil.class, key,msg,arg1));
	        }
	    }

	    /**
	     * Writes msg verbatim, with no bundle lookup.
	     */
	    public static void logError(final String msg){
	    	CFLogs.LICENSINGDATA_LOG.error(msg);
	    }

	    public static void logError(final Throwable t){
	    	CFLogs.LICENSINGDATA_LOG.error(t);
	    }

	    public static void logInfo(final String msg,boolean rb){
	    	if(rb)
	    		CFLogs.LICENSINGDATA_LOG.info(RB.getString(NGLLogUtil.class, msg));
	    	else
	    		CFLogs.LICENSINGDATA_LOG.info(msg);
	    }

	    public static void logInfo(final String key){
	    	CFLogs.LICENSINGDATA_LOG.info(RB.getString(NGLLogUtil.class, key));
	    }

	    public static void logInfo(final String key,final String msg){
	    	CFLogs.LICENSINGDATA_LOG.info(RB.getString(NGLLogUtil.class, key,msg));
	    }

	    public static void logInfo(final String key,final String msg,final String arg0){
	    	CFLogs.LICENSINGDATA_LOG.info(RB.getString(NGLLogUtil.class, key,msg,arg0));
	    }
	    
	    public static void logDebug(final String key){
	    	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(NGLLogUtil.class, key));
	    }
	    
	    /**
	     * Logs only when rb is false, and then msg is the raw text; with rb true this call writes
	     * nothing at all.
	     */
	    public static void logDebug(final String msg,boolean rb){
	    	if(!rb)
	    		CFLogs.LICENSINGDATA_LOG.debug(msg);
	    }
	    
	    public static void logDebug(final String key,final String msg){
	    	CFLogs.LICENSINGDATA_LOG.debug(RB.getString(NGLLogUtil.class, key,msg));
	    }
}
