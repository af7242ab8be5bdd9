/*
 * Supplies the shared base for the Exchange tags: it holds the connection and login attributes,
 * turns them into an ExchangeConnection, and maps connection and server failures onto
 * ExchangeExceptions calls. A subclass picks a folder constant and calls getAttachments or
 * deleteAttachments. Those call getConnection(false) first; when no named connection exists they
 * open a temporary one through createConnection and close it once the work is done.
 * createConnection chooses an EWS or WebDAV login from the server version, logs in, and stores the
 * connection in page scope when the connection attribute is set. The typed attribute readers and
 * the validators give subclasses one set of checks and error messages, and release resets every
 * attribute so the handler can be reused.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.webdav.WebDAVExceptions;
import coldfusion.exchange.webdav.WebDAVLoginInfo;
import coldfusion.exchange.webservice.EWSException;
import coldfusion.exchange.webservice.EWSLoginInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.vfs.VFSFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.jsp.JspException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.URIException;

public abstract class ExchangeTag extends GenericTag implements
		ExchangeConstants {

	// folder types
	protected static final int CALENDAR_FOLDER = 1;
	/**
	 * Folder selectors for the switches in getAttachments and deleteAttachments; a value outside 1
	 * to 4 matches no case, so no connection call is made.
	 */
	protected static final int CONTACT_FOLDER = 2;
	protected static final int TASK_FOLDER = 3;
	protected static final int MAIL_FOLDER = 4;

	/**
	 * Key read from the application settings map by getServerVersion when the tag has no
	 * serverversion attribute.
	 */
	private static final String EXCHANGE_SERVER_VERSION = "exchangeserverversion";

	// tag attributes
	protected String action = null, username = null, mailBoxName = null, password = null, server = null,
			protocol = "http", connection = null, name = null, notify = null,
			result = null, uid = null, attachmentPath = null;
	/**
	 * -1 means no port was given. createConnection passes port through unchanged but sets the
	 * proxy port only when it is above zero.
	 */
	protected int port = -1, proxyPort = -1;

	protected String proxyHost = null;

	protected boolean generateuniquefilenames = false;

	/**
	 * These four values are copied into the login info by createConnection, so their defaults here
	 * must match the ones restored in release.
	 */
	protected String exchangeServerLanguage = "english";
	protected boolean formBasedAuthentication = false;
	protected String exchangeApplicationName = "exchange";
	protected String formBasedAuthenticationUrl = null;

	
	public ExchangeTag() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// A null or blank name is rejected here, so getAttachments only has to check that the
		// attribute was never set at all.
		if (name == null || name.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("name");
		}
		this.name = name;
	}

	/**
	 * @return Returns the connection.
	 */
	public String getConnection() {
		return connection;
	}

	/**
	 * @return Returns the password.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return Returns the port.
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @return Returns the protocol.
	 */
	public String getProtocol() {
		return protocol;
	}

	/**
	 * @return Returns the proxyHost.
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * @return Returns the proxyPort.
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * @return Returns the server.
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}

	// The 'serverversion' attribute selects between WebDAV and web services
	// for the calls made to the server.
	protected String serverVersion = null;

	public String getServerVersion() {
		// Falls back to the application's settings only when the tag attribute is absent; an
		// explicit attribute always wins.
		if (null == serverVersion) {
			ApplicationScope appScope = ApplicationScopeTracker
					.getApplicationScope(FusionContext.getCurrent()
							.getApplicationName());
			if (appScope != null) {
				Map appSettings = appScope.getApplicationSettingsMap();
				if (appSettings != null) {
					// Returns the application-level value directly, which may itself be null;
					// createConnection then treats it as a 2003 WebDAV server.
					return (String) appSettings.get(EXCHANGE_SERVER_VERSION);
				}
			}
		}

		return this.serverVersion;
	}

	/**
	 * @param connection
	 *            The connection to set.
	 */
	public void setConnection(String connection) {
		// Rejects blank names up front; getConnection and closeConnection use this value as a page
		// attribute key.
		if (connection == null || connection.trim().length() == 0) {
			ExchangeExceptions.throwInvalidConnectionException("connection",
					"\"\"");
		}
		this.connection = connection;
	}

	/**
	 * @param password
	 *            The password to set.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param protocol
	 *            The protocol to set.
	 */
	public void setProtocol(String protocol) {
		// Stores the protocol in lower case whatever the input case, e.g. "HTTPS" becomes "https",
		// so createConnection can compare it with equalsIgnoreCase or pass it straight to the
		// login info; any other value, such as "ftp", goes to the invalid-protocol helper.
		if (protocol.equalsIgnoreCase("http")) {
			this.protocol = "http";
		} else if (protocol.equalsIgnoreCase("https")) {
			this.protocol = "https";
		} else {
			ExchangeExceptions.throwInvalidProtocolException("protocol");
		}
	}

	/**
	 * @param proxyHost
	 *            The proxyHost to set.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * @param proxyPort
	 *            The proxyPort to set.
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @param server
	 *            The server to set.
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @param username
	 *            The username to set.
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param serverVersion
	 *            The exchange server version.
	 */
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getNotify() {
		return notify;
	}

	/**
	 * @return the result
	 */
	public String getResult() {
		return result;
	}

	/**
	 * @param result
	 *            the result to set
	 */
	public void setResult(String result) {
		// Blank result names are refused because the value is used as a variable name.
		if (result == null || result.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("result");
		}
		this.result = result;
	}

	/**
	 * @param notify
	 *            the notify to set
	 */
	public void setNotify(String notify) {
		this.notify = notify;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		// Getters later check uid only for null, so the blank case has to be caught here.
		if (uid == null || uid.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("uid");
		}
		this.uid = uid;
	}

	public String getAttachmentPath() {
		return attachmentPath;
	}

	public void setAttachmentPath(String attachmentPath) {
		// A blank path is rejected here; a null path is still allowed, and getAttachments then
		// skips creating a directory.
		if (attachmentPath == null || attachmentPath.trim().length() == 0) {
			ExchangeExceptions
					.throwInvalidAttributeValueException("attachmentPath");
		}
		this.attachmentPath = attachmentPath;
	}

	public void setGenerateuniquefilenames(boolean b) {
		this.generateuniquefilenames = b;
	}

	public boolean isGenerateuniquefilenames() {
		return this.generateuniquefilenames;
	}

	public String getMailBoxName() {
		return mailBoxName;
	}

	public void setMailBoxName(String mailBoxName) {
		this.mailBoxName = mailBoxName;
	}

	public String getExchangeServerLanguage() {
		return exchangeServerLanguage;
	}

	public void setExchangeServerLanguage(String language) {
		exchangeServerLanguage = language;
	}

	public boolean isFormBasedAuthentication() {
		return formBasedAuthentication;
	}

	public void setFormBasedAuthentication(boolean formBasedAuthentication) {
		this.formBasedAuthentication = formBasedAuthentication;
	}

	public String getExchangeApplicationName() {
		return exchangeApplicationName;
	}

	public String getFormBasedAuthenticationUrl() {
		return formBasedAuthenticationUrl;
	}

	public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
		this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
	}

	public void setExchangeApplicationName(String websiteName) {
		exchangeApplicationName = websiteName;
	}

	/*******************************************************************************
	 * Methods for exception handling
	 ******************************************************************************/

	/**
	 * Maps a WebDAV status code to an exception.
	 * 
	 * @param webDavStatusCode
	 * @throws ApplicationException
	 */
	protected void processWebDAVStatusCode(int webDavStatusCode)
			throws ApplicationException {
		// Each listed HTTP or WebDAV status has its own ExchangeExceptions helper; for example,
		// 404 goes to the resource-not-found helper.
		switch (webDavStatusCode) {

		// mapped status codes
		case 401: // Access denied
			ExchangeExceptions.throwAccessDeniedException();
		case 400: // bad request
			ExchangeExceptions.throwBadRequestException();
		case 403: // Forbidden request
			ExchangeExceptions.throwForbiddenRequestException();
		case 404: // Resource not found
			ExchangeExceptions.throwResourceNotFoundException();
		case 407: // Proxy authentication is required
			ExchangeExceptions.throwProxyAuthenticationRequiredException();
		case 408: // Request timeout
			ExchangeExceptions.throwRequestTimeoutException();
		case 409: // Resource conflict
			ExchangeExceptions.throwResourceConflictException();
		case 410: // Resource lost
			ExchangeExceptions.throwResourceLostException();
		case 413: // Request entity too large
			ExchangeExceptions.throwRequestEntityLargeException();
		case 423: // Resource is locked
			ExchangeExceptions.throwResourceLockedException();
		case 424: // Requested Action Could Not be Performed
			ExchangeExceptions.throwExchangeRequestFailedException();
		case 425: // Insufficient space on resource
			ExchangeExceptions.throwInsufficientSpaceException();
		case 503: // Service is unavailable
			ExchangeExceptions.throwServiceUnavailableException();
		case 507: // Insufficient Storage
			ExchangeExceptions.throwInsufficientStorageException();

		// unmapped status codes
		default:
		}

		// all others, just throw a generic exception
		ExchangeExceptions
				.throwGenericExchangeActionException(String
						.valueOf(webDavStatusCode));
	}

	public void processException(Throwable t) throws ApplicationException {
		// WebDAVExceptions carry their own status code, which picks the error to report; for
		// status 2 the embedded WebDAV code is mapped further by processWebDAVStatusCode.
		if (t instanceof WebDAVExceptions) {
			WebDAVExceptions we = (WebDAVExceptions) t;
			switch (we.getStatusCode()) {
			// WebDAV status code
			case 2:
				int webDavStatusCode = we.getWebDAVCode();
				processWebDAVStatusCode(webDavStatusCode);
				break;

			case 1:
			case 7:
				// Statuses 1 and 7 both report the attribute that the WebDAV layer named as having
				// a bad value.
				ExchangeExceptions.throwInvalidAttributeValueException(we
						.getAttributeName());
				break;

			case 3: // required attribute
				// Status 3 is reported as a missing required attribute, naming this tag and the
				// attribute the WebDAV layer supplied.
				throw new RequiredAttributesException(getTagPublicName(), we.getAttributeName());
			case 4: // uid not found
				ExchangeExceptions.throwExchangeUIDNotFoundException();
				break;

			case 11:
				ExchangeExceptions.throwNewUIDNotFoundException();
				break;

			case 8: // Start Time is later than End Time
				ExchangeExceptions.throwInvalidStartEndTimeException();
				break;

			case 5:
			case 6:
				// Statuses 5 and 6 report the raw WebDAV code through the generic helper, like
				// unmapped codes in processWebDAVStatusCode.
				ExchangeExceptions
						.throwGenericExchangeActionException(String
								.valueOf(we.getWebDAVCode()));
			}
		} else if (t instanceof RuntimeException) {
			// Runtime exceptions, including ones already built by ExchangeExceptions, are rethrown
			// unchanged so their messages are kept.
			throw (RuntimeException) t;
		} else if (t instanceof ConnectException) {
			ExchangeExceptions.throwExchangeConnectionException();
		} else {
			// Anything else is logged to the application log first, because the generic "Unknown"
			// error keeps none of the original details.
			CFLogs.APPLICATION_LOG.error(t);
			ExchangeExceptions.throwGenericExchangeActionException("Unknown");
		}
	}

	/**
	 * @param folderType
	 */
	protected void getAttachments(int folderType) {
		// getTempConnection records whether this method opened the connection itself, so only such
		// a connection is closed at the end and a named, shared connection stays open.
		ExchangeConnection con = null;
		boolean getTempConnection = false;

		// Get the connection object
		con = getConnection(false);
		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}
		// Get the UID of the item
		String uid = getUid();
		if (uid == null) {
			throw new RequiredAttributesException(getTagPublicName(), "uid");
		}
		// Get the query variable name
		String name = getName();
		if (name == null) {
			throw new RequiredAttributesException(getTagPublicName(), "name");
		}
		// Get the path to write the attachments to
		String path = getAttachmentPath();
		// create the directory if not exist
		File pathDir = null;
		// attachmentPath is optional. When it is given, the directory is created if it does not
		// exist, and an existing non-directory path is reported as an invalid attachment
		// directory.
		if (path != null) {
			pathDir = VFSFileFactory.getFileObject(path);
			if (!pathDir.exists()) {
				pathDir.mkdirs();
			} else if (!pathDir.isDirectory()) {
				ExchangeExceptions.throwInvalidAttachmentDirectoryException(
						"attachmentPath", pathDir.getAbsolutePath());
			}
		}
		// Get the attachments
		ArrayList attachments = null;
		try {
			switch (folderType) {
			case CALENDAR_FOLDER:
				// The second argument is true only when a path was given, so the connection is
				// told whether the attachments will be written to disk.
				attachments = con.getAppointmentAttachments(uid, path != null);
				break;
			case CONTACT_FOLDER:
				attachments = con.getContactAttachments(uid, path != null);
				break;
			case TASK_FOLDER:
				attachments = con.getTaskAttachments(uid, path != null);
				break;
			case MAIL_FOLDER:
				String folder = null;
				// Only the mail tag has a folder; a blank folder is turned into null so the
				// connection is not given an empty folder name.
				if (this instanceof ExchangeMailTag) {
					folder = ((ExchangeMailTag) this).getFolder();
					if (folder != null && folder.trim().length() == 0)
						folder = null;
				}
				attachments = con.getMessageAttachments(uid, path != null,
						folder);
				break;
			}
		} catch (Throwable t) {
			// Every failure from the connection goes through processException so it is reported
			// with the same messages as the other actions.
			processException(t);
		}

		// save the attachments to a file
		String dirPath = null;
		// The canonical path is worked out only after the directory exists, so it refers to the
		// real directory; with no path, dirPath stays null.
		try {
			if (pathDir != null)
				dirPath = pathDir.getCanonicalPath();
		} catch (IOException ie) {
			ExchangeExceptions.throwInvalidAttachmentDirectoryException(
					"attachmentPath", path);
		}

		// create a query
		AttachmentQuery query = new AttachmentQuery();
		// populate receives the attachments, the target directory and the unique-name flag; the
		// query is then stored under the name attribute so the page can read it.
		query.populate(attachments, dirPath, isGenerateuniquefilenames());

		// store the query in a scope variable
		pageContext.setAttribute(name, query);

		// close the connection if we opened a temporary one
		if (getTempConnection) {
			con.closeConnection();
		}
	}

	/**
	 * @param folderType
	 */
	protected void deleteAttachments(int folderType) {
		ExchangeConnection con = null;
		boolean getTempConnection = false;

		// Get the connection object
		con = getConnection(false);
		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}
		// Get the UID of the item
		String uid = getUid();
		if (uid == null) {
			throw new RequiredAttributesException(getTagPublicName(), "uid");
		}
		// Delete the attachments
		@SuppressWarnings("unused")
		ArrayList attachments = null;
		try {
			switch (folderType) {
			case CALENDAR_FOLDER:
				// Every folder case passes null as the second argument; only the mail case also
				// passes a folder.
				con.deleteAppointmentAttachments(uid, null);
				break;
			case CONTACT_FOLDER:
				con.deleteContactAttachments(uid, null);
				break;
			case TASK_FOLDER:
				con.deleteTaskAttachments(uid, null);
				break;
			case MAIL_FOLDER:
				String folder = null;
				if (this instanceof ExchangeMailTag) {
					folder = ((ExchangeMailTag) this).getFolder();
					// A blank folder is turned into null here as well, to match getAttachments.
					if (folder != null && folder.trim().length() == 0)
						folder = null;
				}
				con.deleteMessageAttachments(uid, null, folder);
				break;
			}
		} catch (Throwable t) {
			processException(t);
		}

		// close the connection if we opened a temporary one
		if (getTempConnection) {
			con.closeConnection();
		}
	}

	/**
	 * Returns a two-element array of {file bytes, file name}; readAttachmentFiles relies on this
	 * order.
	 */
	private Object[] readAttachmentFile(String path) {
		InputStream inStream = null;
		try {
			File attachFile = VFSFileFactory.getFileObject(path);
			// A path that is missing, is a directory or cannot be read is reported with the path
			// before any stream is opened.
			if (!attachFile.exists() || !attachFile.isFile()
					|| !attachFile.canRead()) {
				ExchangeExceptions.throwExchangeAttachmentIOException(path);
			}
			inStream = VFSFileFactory.getInputStream(attachFile);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int bytesRead = 0;
			// Copies the file in 1 KB chunks until read returns -1 at end of stream; a 2500-byte
			// file takes three reads of 1024, 1024 and 452 bytes.
			while ((bytesRead = inStream.read(buf)) > 0) {
				outStream.write(buf, 0, bytesRead);
			}
			byte[] fileContent = outStream.toByteArray();
			outStream.close();
			return new Object[] { fileContent, attachFile.getName() };
		} catch (Exception e) {
			// Any failure while reading, including a VFS error, is reported as the same attachment
			// I/O error for this path.
			ExchangeExceptions.throwExchangeAttachmentIOException(path);
		} finally {
			// The input stream is closed in finally whether the read worked or not; an error from
			// close is ignored so it cannot hide the real result.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached only if the helper above returns instead of throwing.
		return null;
	}

	/**
	 * @param importance
	 *            the importance value to check
	 * @return whether the importance is high, low or normal
	 */
	protected boolean validateImportance(String importance) {
		// Case-insensitive check; "HIGH" passes and "urgent" fails. A null argument is not
		// allowed, because equalsIgnoreCase is called on it.
		if (!importance.equalsIgnoreCase("high")
				&& !importance.equalsIgnoreCase("low")
				&& !importance.equalsIgnoreCase("normal")) {
			return false;
		}
		return true;
	}

	/**
	 * @param sensitivity
	 *            the sensitivity value to check
	 * @return sensitivity checks
	 */
	protected boolean validateSensitivity(String sensitivity) {
		// Accepts exactly four values in any case, e.g. "Company-Confidential" passes and "secret"
		// fails.
		if (!sensitivity.equalsIgnoreCase("private")
				&& !sensitivity.equalsIgnoreCase("personal")
				&& !sensitivity.equalsIgnoreCase("company-confidential")
				&& !sensitivity.equalsIgnoreCase("normal")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * @param value
	 * @param attributeName
	 * @return
	 */
	public static int castInt(Object value, String attributeName) {
		// Converts with Cast._int and turns any conversion error into an invalid-number error that
		// names the attribute; the -1 after the catch is returned only if that helper returns.
		try {
			return Cast._int(value);
		} catch (Exception e) {
			ExchangeExceptions.throwInvalidNumericValueException(attributeName);
		}
		return -1;
	}

	/**
	 * @param value
	 * @param attributeName
	 * @return
	 */
	public static boolean castBoolean(Object value, String attributeName) {
		// Same pattern as castInt for booleans, with false as the fallback.
		try {
			return Cast._boolean(value);
		} catch (Exception e) {
			ExchangeExceptions.throwInvalidBooleanValueException(attributeName);
		}
		return false;
	}

	/**
	 * @param value
	 * @param attributeName
	 * @return
	 */
	public static Date castDate(Object value, String attributeName) {
		// Same pattern as castInt for dates, with null as the fallback.
		try {
			return Cast._Date(value);
		} catch (Exception e) {
			ExchangeExceptions.throwInvalidDateValueException(attributeName);
		}
		return null;
	}

	/**
	 * @param aMap
	 * @param key
	 * @param required
	 * @return
	 */
	protected Boolean getBooleanAttribute(Map aMap, String key, boolean required) {
		// An absent key is an error only when required is true; otherwise null tells the caller
		// the key was not given. The other typed readers below follow the same rule.
		if (!aMap.containsKey(key)) {
			if (required)
				throw new RequiredAttributesException(getTagPublicName(), key);
			else
				return null;
		}
		if (!CFPage.IsBoolean(aMap.get(key))) {
			ExchangeExceptions.throwInvalidBooleanValueException(key);
		}
		// The value is checked with CFPage.IsBoolean before conversion, so a value such as "maybe"
		// gives an invalid-boolean error instead of a cast failure.
		return (Cast._boolean(aMap.get(key)) ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * @param aMap
	 *            attributeMap
	 * @param key
	 * @return
	 */
	protected Integer getIntAttribute(Map aMap, String key, boolean required) {
		if (!aMap.containsKey(key)) {
			if (required)
				throw new RequiredAttributesException(getTagPublicName(), key);
			else
				return null;
		}
		if (!CFPage.IsNumeric(aMap.get(key))) {
			ExchangeExceptions.throwInvalidNumericValueException(key);
		}
		// IsNumeric accepts values such as "3.7"; Cast._int does the conversion itself.
		return new Integer(Cast._int(aMap.get(key)));
	}

	/**
	 * @param aMap
	 *            attributeMap
	 * @param key
	 * @return
	 */
	protected Float getFloatAttribute(Map aMap, String key, boolean required) {
		if (!aMap.containsKey(key)) {
			if (required)
				throw new RequiredAttributesException(getTagPublicName(), key);
			else
				return null;
		}
		if (!CFPage.IsNumeric(aMap.get(key))) {
			ExchangeExceptions.throwInvalidNumericValueException(key);
		}
		// The value is read as a double and narrowed to float, so digits beyond float precision
		// are lost.
		return new Float(((float) Cast._double(aMap.get(key))));
	}

	/**
	 * @param aMap
	 *            attributeMap
	 * @param key
	 * @return
	 */
	protected Date getDateAttribute(Map aMap, String key, boolean required) {
		if (!aMap.containsKey(key)) {
			if (required)
				throw new RequiredAttributesException(getTagPublicName(), key);
			else
				return null;
		}
		if (!CFPage.IsDate(aMap.get(key))) {
			ExchangeExceptions.throwInvalidDateValueException(key);
		}
		return Cast._Date(aMap.get(key));
	}

	/**
	 * @param aMap
	 *            attributeMap
	 * @param key
	 * @return
	 */
	protected String getStringAttribute(Map aMap, String key, boolean required) {
		if (!aMap.containsKey(key)) {
			if (required)
				throw new RequiredAttributesException(getTagPublicName(), key);
			else
				return null;
		}
		// No type check is made; any present value is turned into text with toString.
		return aMap.get(key).toString();
	}

	/**
	 * @return Returns the notify value as a boolean, true if not set.
	 */
	protected boolean isNotify() {
		// An unset notify counts as true; a set value must be a CFML boolean such as "yes" or
		// "false".
		String strValue = getNotify();
		if (strValue == null)
			return true;
		if (!CFPage.IsBoolean(strValue))
			ExchangeExceptions.throwInvalidBooleanValueException("notify");
		return Cast._boolean(strValue);
	}

	/**
	 * Validates the message
	 * 
	 * @param msg
	 *            the message structure
	 * @param validMessageAttributes
	 *            the valid message attributes
	 * @param tagName
	 *            the tag name
	 * @param attribName
	 *            attribute name for exception
	 */
	public void validateStruct(Map msg, HashMap validMessageAttributes,
			String tagName, String attribName) {
		// A null or empty struct is rejected as a whole before its keys are checked.
		if (msg == null || msg.size() == 0) {
			ExchangeExceptions.throwInvalidStructValueException(attribName);
		}

		Set keys = msg.keySet();
		Iterator i = keys.iterator();

		while (i.hasNext()) {
			String currKey = (String) i.next();
			// Keys are upper-cased before lookup, so the keys of validMessageAttributes must be
			// stored in upper case; for example, a key "subject" matches only if "SUBJECT" is
			// present.
			if (!validMessageAttributes.containsKey(currKey.toUpperCase())) {
				ExchangeExceptions.throwInvalidAttributeKeyException(currKey,
						tagName);
			}
		}
	}

	/**
	 * check for valid filter attributes
	 * 
	 * @param attribName
	 * @param validFilterAttributes
	 * @return
	 */
	public boolean isValidAttributeKey(String attribName,
			HashMap validFilterAttributes) {

		// Same upper-case lookup as validateStruct, but the result is returned instead of raising
		// an error.
		if (!validFilterAttributes.containsKey(attribName.toUpperCase())) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * reads a string of attachment paths separated by the path separator,
	 * returns an array holding the file names and the file contents
	 * 
	 * @param attachmentPaths
	 * @return
	 */
	protected Object[] readAttachmentFiles(String attachmentPaths) {
		if (attachmentPaths == null) {
			return null;
		}
		// Paths are split on the platform path separator, ';' on Windows and ':' elsewhere; on
		// Windows, "a.txt; b.pdf" gives two tokens, and each is trimmed before reading.
		StringTokenizer tokenizer = new StringTokenizer(attachmentPaths,
				File.pathSeparator);
		int numTokens = tokenizer.countTokens();
		// A string made only of separators, or an empty string, gives no tokens and is reported as
		// a bad attachmentPath.
		if (numTokens == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
		}
		String fileNames[] = new String[numTokens];
		Object fileContents[] = new Object[numTokens];

		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String path = tokenizer.nextToken().trim();
			Object[] fileInfo = readAttachmentFile(path);
			// Names and contents are filled in parallel, so index i in both arrays refers to the
			// same file; any unreadable file ends the whole read.
			fileNames[i] = (String) fileInfo[1];
			fileContents[i] = (byte[]) fileInfo[0];
			i++;
		}
		return new Object[] { fileNames, fileContents };
	}
	
	protected ExchangeConnection createConnection() {
		// username and server are the only attributes required to build a connection.
		if (getUsername() == null)
			throw new RequiredAttributesException(getTagPublicName(), "username");

		if (getServer() == null)
			throw new RequiredAttributesException(getTagPublicName(), "server");

		ExchangeLoginInfo exchangeLoginInfo = null;

		// create the 'exchangeLoginInfo', so that it contains the server
		// version info
		String version = getServerVersion();
		// 2010 and later versions use the EWS login info, 2003 and 2007 use WebDAV, and no version
		// at all defaults to WebDAV 2003; any other string, such as "2019", is reported as a bad
		// serverversion.
		if (null != version) {
			if (version.equalsIgnoreCase("2013")) {
				exchangeLoginInfo = new EWSLoginInfo("2013");
			} else if (version.equalsIgnoreCase("2016")) {
				exchangeLoginInfo = new EWSLoginInfo("2016");
			} else if (version.equalsIgnoreCase("2010_SP2")) {
				exchangeLoginInfo = new EWSLoginInfo("2010_SP2");
			} else if (version.equalsIgnoreCase("2010_SP1")) {
				exchangeLoginInfo = new EWSLoginInfo("2010_SP1");
			} else if (version.equalsIgnoreCase("2010")) {
				exchangeLoginInfo = new EWSLoginInfo("2010");
			} else if (version.equalsIgnoreCase("2007")) {
				exchangeLoginInfo = new WebDAVLoginInfo("2007");
			} else if (version.equalsIgnoreCase("2003")) {
				exchangeLoginInfo = new WebDAVLoginInfo("2003");
			} else {
				ExchangeExceptions.throwInvalidAttributeValueException("serverversion");
			}
		} else {
			exchangeLoginInfo = new WebDAVLoginInfo("2003");
		}

		exchangeLoginInfo.setExchangeHost(getServer());
		exchangeLoginInfo.setMailId(getUsername());
		exchangeLoginInfo.setUserPassword(getPassword());
		exchangeLoginInfo.setProtocol(getProtocol());
		exchangeLoginInfo.setPort(getPort());
		exchangeLoginInfo.setProxyHost(getProxyHost());
		exchangeLoginInfo.setMailBoxName(getMailBoxName());
		exchangeLoginInfo.setExchangeServerLanguage(exchangeServerLanguage);
		exchangeLoginInfo.setFormBasedAuthentication(formBasedAuthentication);
		exchangeLoginInfo.setExchangeAppName(exchangeApplicationName);
		exchangeLoginInfo.setFormBasedAuthenticationUrl(formBasedAuthenticationUrl);

		// A proxy port is set only when it is positive, so the default -1 leaves the login info's
		// own proxy port unchanged.
		if (getProxyPort() > 0) {
			exchangeLoginInfo.setProxyPort(getProxyPort());
		}

		ExchangeConnection con = null;
		try {
			// Any failure while building the connection object is reported as a general connection
			// error before login is tried.
			con = ExchangeConnectionFactory
					.createExchangeConnection(exchangeLoginInfo);
		} catch (Throwable t) {
			ExchangeExceptions.throwExchangeConnectionException();
		}

		try {
			con.login();
		} catch (URIException ue) {
			String reason = ue.getMessage();
			// A URI error that mentions "user required" is reported as access denied; other URI
			// errors become a login error.
			if (reason.indexOf("user required") >= 0) {
				// specified url does not have user info
				ExchangeExceptions.throwExchangeConnectionAccessDeniedException();
			}
			ExchangeExceptions.throwExchangeLoginException();
		} catch (HttpException he) {
			int code = he.getReasonCode();
			// The HTTP status of the failed login chooses the message: 401 access denied, 404 web
			// application not found, 403 forbidden, 503 service unavailable; any other code goes
			// to the generic HTTP error with that code.
			if (code == 401)
				ExchangeExceptions.throwExchangeConnectionAccessDeniedException();
			else if (code == 404)
				ExchangeExceptions.throwExchangeWebAppNotFoundException(code, getServer());
			else if (code == 403)
				ExchangeExceptions.throwExchangeHttp403Exception(code, getServer());
			else if (code == 503)
				ExchangeExceptions.throwExchangeServiceUnavailableException(code, getServer());
			// Throw generic 'ExchangeHttpException'
			ExchangeExceptions.throwExchangeHttpException(code);
		} catch (SSLHandshakeException hse) {
			ExchangeExceptions.throwExchangeSSLHandshakeException(getServer());
		} catch (ConnectException ce) {
			String msg = ce.getMessage();
			// The reason is read from the exception message text, so "refused" and "timeout" must
			// appear in it for those specific errors to be picked.
			if (msg.indexOf("refused") >= 0)
				ExchangeExceptions.throwConnectionRefusedException(getServer());
			else if (msg.indexOf("timeout") >= 0)
				ExchangeExceptions.throwConnectionTimeoutException(getServer());
			else
				ExchangeExceptions.throwConnectionException(getServer(),
						ce.getMessage());
		} catch (UnknownHostException uhe) {
			ExchangeExceptions.throwUnknownExchangeHostException(getServer());
		} catch (EWSException ewsE) {
			// EWS errors are rethrown as they are so their own messages reach the page.
			throw (ewsE);
		} catch (Throwable t) {
			// Other failures are split by protocol so that HTTPS login problems get their own
			// message.
			if (exchangeLoginInfo.getProtocol().equalsIgnoreCase("https")) {
				ExchangeExceptions.throwExchangeHttpsLoginException();
			} else {
				ExchangeExceptions.throwExchangeLoginException();
			}
		}
		// A connection is stored only when the connection attribute names it; later tags find it
		// there with getConnection, and closeConnection removes it.
		if (getConnection() != null) {
			pageContext.setAttribute(getConnection(), con);
		}
		return con;
	}

	
	
	/**
	 * Gets the connection based on the specified connection tag attribute, If
	 * the connection attribute does not contain a name and 'create' is set
	 * to true, a temporary connection will be returned.
	 * 
	 * @param create
	 *            if true, a connection should be created immediately
	 */
	protected ExchangeConnection getConnection(boolean create) {
		String conVar = getConnection();
		ExchangeConnection con;

		// A named connection must already exist in some scope, be an ExchangeConnection and still
		// be open; each failed check reports the variable name.
		if (conVar != null) {
			Object conObj = pageContext.findAttribute(getConnection());
			if (conObj == null)
				ExchangeExceptions.throwInvalidConnectionVariableException(conVar);
			if (!(conObj instanceof ExchangeConnection)) {
				ExchangeExceptions.throwInvalidConnectionException(
						"connection", conVar);
			}
			con = (ExchangeConnection) conObj;
			if (!con.isOpen()) {
				ExchangeExceptions
						.throwConnectionClosedException("connection", conVar);
			}
			return con;
		} else if (!create)
			return null;
		// Only reached when no name was given and create is true; the new connection is not
		// stored, because createConnection stores it only when a name is set.
		return createConnection();
	}
	
	protected void closeConnection() {
		String connectionName = getConnection();
		// Closing needs a connection name; unlike getConnection, there is no temporary connection
		// to fall back on.
		if (connectionName == null) {
			throw new RequiredAttributesException(getTagPublicName(), "connection");
		}
		if (connectionName.trim().length() == 0) {
			ExchangeExceptions.throwInvalidConnectionException("connection",
					connectionName);
		}

		Object tmpObj = pageContext.findAttribute(connectionName);
		// Errors while closing are ignored so the attribute is always removed;
		// PageContext.removeAttribute with only a name clears it from every scope.
		if (tmpObj != null && tmpObj instanceof ExchangeConnection) {
			try {
				((ExchangeConnection) tmpObj).closeConnection();
			} catch (Throwable e) {
			}
			pageContext.removeAttribute(connectionName);
		} else {
			ExchangeExceptions.throwInvalidConnectionVariableException(getConnection());
		}
	}

	public int doStartTag() throws JspException {
		super.doStartTag();
		// EVAL_BODY_INCLUDE has the tag body evaluated into the current output without buffering.
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		super.doEndTag();
		// Calls FeatureRouter.allowFeature with the exchange-integration feature id and this tag's
		// name after the parent's end-tag work, then returns EVAL_PAGE so the rest of the page
		// runs.
		FeatureRouter.getInstance().allowFeature(
				EFRConstants.exchange_server_integration.intValue(),
						tagNameFromClass(),
						null);
		return EVAL_PAGE;
	}

	public void release() {
		super.release();
		// Every attribute goes back to its declared initial value; a reused handler would
		// otherwise carry values, including password and server version, into its next use.
		action = null;
		attachmentPath = null;
		connection = null;
		name = null;
		notify = null;
		password = null;
		port = -1;
		protocol = "http";
		proxyHost = null;
		proxyPort = -1;
		result = null;
		server = null;
		uid = null;
		username = null;
		mailBoxName = null;
		generateuniquefilenames = false;
		exchangeServerLanguage = "english";
		formBasedAuthentication = false;
		exchangeApplicationName = "exchange";
		formBasedAuthenticationUrl = null;
		serverVersion = null;
	}
}
