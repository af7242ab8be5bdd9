/*
 * Orders CFBundle objects by name ignoring case; when names match that way, orders them by
 * comparing their current versions.
 */
package coldfusion.server.felix;

import java.util.Comparator;

public class BundlesSort implements Comparator<CFBundle>
{
	 @Override
	    public int compare(CFBundle b1, CFBundle b2) {
		 		if(b1.getName().equalsIgnoreCase(b2.getName()))
		 			return b1.getCurrentVersion().compareTo(b2.getCurrentVersion());
	            return b1.getName().toLowerCase().compareTo(b2.getName().toLowerCase());
	      }
	    }
