package coldfusion.runtime;

import coldfusion.security.AdminCredentialEvidence;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SecurityTable holds the security credentials of a logged-in user.
 */

public class SecurityTable extends OrderedMap implements Expires {

	/** Where this table's credentials came from. */
	public enum Provenance {
		/**
		 * NONE is the default. Only newLoginTable can give a table another provenance.
		 */
		NONE, ADMIN
	}

	private final Provenance _provenance;
	private final AtomicBoolean _adminRejectionLogged =
			new AtomicBoolean();

	/** Generic table with no Administrator provenance. */
	public SecurityTable() {
		this(Provenance.NONE);
	}

	private SecurityTable(Provenance provenance) {
		_provenance = provenance;
	}

	/**
	 * Build the login table for the given user and roles; its provenance is decided (and the
	 * evidence consumed) by {@link AdminCredentialEvidence#decideAndConsume}.
	 */
	public static SecurityTable newLoginTable(String userName, List<?> roles) {
		return new SecurityTable(AdminCredentialEvidence.decideAndConsume(userName, roles));
	}

	public Provenance getProvenance() {
		return _provenance;
	}

	/**
	 * Returns true only on the first call for this table.
	 */
	public boolean markAdminRejectionLogged() {
		// compareAndSet ensures exactly one caller gets true, even when several calls run at once.
		return _adminRejectionLogged.compareAndSet(false, true);
	}

	private Date mLastAccess = new Date();
	/**
	 * Default is 30 minutes in milliseconds: 30*60*1000 = 1,800,000.
	 */
	private long mMaxInactiveInterval = 30 * 60 * 1000;
	private String _userName , _password , _appToken;

	public boolean expired() {

		Date now = new Date();
		// Uses strictly greater, so a table idle for exactly the limit is not yet expired.
		if ((now.getTime() - mLastAccess.getTime()) > mMaxInactiveInterval) {
			return true;
		}
		return false;
	}

	// max is in seconds
	public void setMaxInactiveInterval(long max) {
		// Converts seconds to milliseconds, e.g. 1801 becomes 1,801,000.
		mMaxInactiveInterval = max * 1000;
	}

	public void cleanUp() {
	}

	public void setUserName(String user){ 
		_userName = user;	
	}
	
	public String getUserName(){
		return _userName;
	}
	
	public void setPassword(String password){	
		 _password = password;		
	}
	
	public String getPassword(){
		return _password;
	}

	protected void setLastAccess(Date dt) {
		mLastAccess = dt;
	}

	public void setAppToken(String tok) {
		_appToken = tok;
	}

	public String getAppToken() {
		return _appToken;
	}
}
