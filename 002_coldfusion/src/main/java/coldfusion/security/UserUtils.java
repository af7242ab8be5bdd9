/*
 * Answers login questions for the current request: who the authenticated user is, whether they
 * hold given roles, and which roles they hold. Each check first consults a SecurityTable, a map
 * whose keys are role names and which also carries the user name. When that gives no answer, it
 * falls back to the servlet request's own remote user and isUserInRole. Public methods get the
 * table through getAuthMap, which reads the security service only in an admin API context and
 * projects the result through contextView. The protected Internal variants use getAuthMapInternal,
 * which always tries the security service first and projects through adminView. Both fall back to
 * getAuthMapFromKey, which caches a found table on the current FusionContext.
 */
package coldfusion.security;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.SecurityScopeTracker;
import coldfusion.runtime.SecurityTable;
import coldfusion.server.ServiceFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.jsp.PageContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class UserUtils {

    /**
     * cffunction="getAuthUser"
     * @return the users id
     */

	public static final String getAuthUser()
	{

        // An empty string means the table has no user, so the container-authenticated user is
        // tried next.
        String authUser = cflogin_GetAuthUser();

		if( authUser.equals("") )
    	{
            // in case the user has been authenticated with the filter
   			// based security feature, allow this to succeed.

   			PageContext pageContext = FusionContext.getCurrent().pageContext;
        	// getRemoteUser can return null when the container has no authenticated user; the null
        	// check below turns that into an empty string.
        	authUser = ((HttpServletRequest)pageContext.getRequest()).
            	getRemoteUser();
    	}

	    // in case there is no user authenticated
    	if( authUser == null )
    	{
    		// return an empty string.
            authUser = "" ;
    	}
    	return authUser;
	}


	public static final boolean isUserInRole(Object role)
	{
		PageContext pageContext = FusionContext.getCurrent().pageContext;

        // The container check runs only when the table check fails; a List role reaches it as its
        // toString text.
        return ( (cflogin_IsUserInRole( role ))                         ||
                 (((HttpServletRequest)pageContext.getRequest())
                     .isUserInRole(role.toString())));
	}

    public static final boolean isUserInAnyRole( String roleList )
    {
        // Each comma-separated name is trimmed and tested on its own, e.g. "admin, editor" tests
        // "admin" then "editor" and stops at the first match; a string with no tokens returns
        // false.
        StringTokenizer tokens = new StringTokenizer(roleList, ",");
        while (tokens.hasMoreTokens()) {
            String role = tokens.nextToken().trim();
            if (isUserInRole(role))
                return true;
        }

        return false;
    }


    /**
     * cffunction="getAuthUser"
     * @return the users id
     */

	private static final String cflogin_GetAuthUserInternal()
    {
        SecurityTable tab = getAuthMapInternal();
        if ( tab == null )
        {
			return "";
        }
        return tab.getUserName();
    }

	private static final boolean cflogin_IsUserInRoleInternal(Object role)
	{
        Map roleMap = getAuthMapInternal();

        if ( roleMap == null )
        {
            return false;
        }

		// Every group must be a key of the table, so "admin,editor" succeeds only if both are
		// present.
		List groups = getGroups(  role );
		if ( groups == null )
		{
			return false;
		}
		Iterator itr = groups.iterator();
        while ( itr.hasNext() )
        {
          if(!(roleMap.containsKey( itr.next() ) ) )
          {
              return false;
          }
        }
        return true;
 	}

	protected static final String getAuthUserInternal()
	{
		String authUser = cflogin_GetAuthUserInternal();
		if( authUser.equals("") )
    	{
            // in case the user has been authenticated with the filter
    		// based security feature, allow this to succeed.

    		PageContext pageContext = FusionContext.getCurrent().pageContext;
        	authUser = ((HttpServletRequest)pageContext.getRequest()).
        		getRemoteUser();
    	}

    	// in case there is no user authenticated
    	if( authUser == null )
    	{
    		// return an empty string.
        	authUser = "" ;
    	}

    	return authUser;
	}

	protected static final boolean isUserInRoleInternal(Object role)
	{
		PageContext pageContext = FusionContext.getCurrent().pageContext;
        return ( (cflogin_IsUserInRoleInternal( role ))                         ||
                 (((HttpServletRequest)pageContext.getRequest())
                     .isUserInRole(role.toString())));
	}

    protected static final boolean isUserInAnyRoleInternal( String roleList )
    {
    	StringTokenizer tokens = new StringTokenizer(roleList, ",");
    	while (tokens.hasMoreTokens()) {
    		String role = tokens.nextToken().trim();
    		if (isUserInRoleInternal(role))
    			return true;
    	}

    	return false;
    }

    protected static final boolean  isUserInRoleListInternal( List roles )
    {
        // Each element is tested as one role; a String element holding commas still needs all of
        // its names.
        boolean isInList = false;
        for( int i = 0 ; i < roles.size() ;i++ )
        {
            if ( isUserInRoleInternal(roles.get(i)))
            {
                isInList = true;
                break;
            }
        }
        return isInList;
    }
    protected static SecurityTable getAuthMapInternal() {
		// Reads the security service's state first, falling back to the
		// request/session table, and returns the admin view of it.
		SecurityTable stab = null;
		// Unlike getAuthMap, this consults the security service regardless of whether the context
		// is the admin API.
		stab = ServiceFactory.getSecurityService().getSecurityState();
		if (stab == null) {
			stab = getAuthMapFromKey();
		}
		return  AdminCredentialEvidence.adminView(stab);
	}

	public static final boolean isUserInRoleList( List roles )
    {
        // Stops at the first element that passes; an empty list gives false.
        boolean isInList = false;
        for( int i = 0 ; i < roles.size() ;i++ )
        {
            if ( isUserInRole(roles.get(i)))
            {
                isInList = true;
                break;
            }
        }
        return isInList;
    }



	private static final boolean cflogin_IsUserInRole(Object role)
	{
        Map roleMap = getAuthMap();

        if ( roleMap == null )
        {
            return false;
        }

		// A role that is neither a String nor a List yields null here and so counts as not held.
		List groups = getGroups(  role );
		if ( groups == null )
		{
			return false;
		}
		Iterator itr = groups.iterator();
        while ( itr.hasNext() )
        {
          if(!(roleMap.containsKey( itr.next() ) ) )
          {
              return false;
          }
        }
        return true;
 	}

	private static List getGroups( Object groups)
	{
		// Strings are split on commas without trimming, so "a, b" looks up "a" and " b"; a List is
		// returned as given rather than copied.
		ArrayList _groups = new ArrayList(25);

		if( groups instanceof String )
		{
			StringTokenizer stok = new StringTokenizer ( (String)groups, "," );
			while ( stok.hasMoreElements() )
			{
				_groups.add( stok.nextElement() );
			}
			return _groups;
		}
		else if( groups instanceof List )
		{
			return (List)groups;
		}
    	return null;
	}


	/**
     * cffunction="getAuthUser"
     * @return the users id
     */

	private static final String cflogin_GetAuthUser()
    {
        SecurityTable tab = getAuthMap();
        if ( tab == null )
        {
			return "";
        }
        return tab.getUserName();
    }

	private static final SecurityTable getAuthMap()
    {
		// The result is projected through the context view of the
		// current FusionContext.
		FusionContext current = FusionContext.getCurrent();
		// Outside the admin API the security service is skipped and the table comes only from the
		// request or session.
		boolean isAdminAPI = current.isAdminAPI();

		SecurityTable stab = null;
		if (isAdminAPI) {
			// Admin API context — read the security service's state first.
			stab = ServiceFactory.getSecurityService().getSecurityState();
		}
		if (stab == null) {
			stab = getAuthMapFromKey();
		}
		return AdminCredentialEvidence.contextView(current, stab);
	}

	private static SecurityTable getAuthMapFromKey() {
			
		FusionContext current = FusionContext.getCurrent();
		
		// A table cached by an earlier call in this context is reused, skipping both tracker
		// lookups.
		SecurityTable stab = current.getSecureTable();
		if (stab == null) {
			PageContext pageContext = current.pageContext;
			stab = SecurityScopeTracker.getInstance().getSecurity(pageContext);

			// Fall back to the session to locate the SecurityTable.
			if (stab == null)
				stab = SecurityScopeTracker.getInstance()
					.getSecurityTableFromSession(pageContext);
					
			if (stab != null) {
				// Caching only a found table lets a later call in the same context retry both
				// lookups when none was found.
				current.setSecureTable(stab);
			}
		}
		return stab;
		
	}

	public static final String getUserRoles()
    {
        SecurityTable tab = getAuthMap();
        if ( tab == null )
        {
          return "";
        }
        // Keys are joined in the table's key-set order; the comma is set only after the first
        // append, so keys admin and editor give "admin,editor" with no leading or trailing comma.
        StringBuffer roleListBuf = new StringBuffer(4);
        String comma = "";
        Iterator iter=tab.keySet().iterator();
        while(iter.hasNext())
        {
            String role = (String)iter.next();
            roleListBuf.append(comma).append(role);
            comma = ",";
        }
        return roleListBuf.toString();
    }

   
}
