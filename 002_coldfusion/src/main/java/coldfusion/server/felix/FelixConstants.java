/*
 * Gathers the string keys shared by the Felix bundle code: bundle identifiers, JSON field names
 * for bundle descriptions, console command words, state and status tokens, message tokens and a
 * dependency file name. The class holds only public static final fields, with no methods and no
 * mutable state, so there is no call order to respect. Every String field is a compile-time
 * constant. Any class that reads one gets the value fixed when that class is compiled, so changing
 * a value here reaches other classes only once they are rebuilt.
 */
package coldfusion.server.felix;

public class FelixConstants
{
	/* Constant values for the name of the bundles as mentioned in the config file */
	
	public static final String SCHEDULER_BUNDLE             = "scheduler";
	public static final String SESSIONSTORAGE_BUNDLE        = "redissessionstorage";
	public static final String CACHING_BUNDLE               = "caching";
	public static final String SPREADSHEET_BUNDLE           = "spreadsheet";
	public static final String PRESENTATION_BUNDLE          = "presentation";
	public static final String COREUTIL_BUNDLE              = "coreutil";
	public static final String CHART_BUNDLE                 = "chart";
	public static final String FELIXCLASSLOADER_BUNDLE      = "felixclassloader";
	public static final String SECURITY_BUNDLE              = "security";
	/**
	 * Several identifiers differ from their field names: LANGUAGE_BUNDLE is "java",
	 * SEQUELINK_DRIVER_BUNDLE is "odbc", PDFG_BUNDLE is "htmltopdf" and PERFMON_BUNDLE is
	 * "pmtagent". Only the value exists at runtime, so any text matched against these must use the
	 * value.
	 */
	public static final String LANGUAGE_BUNDLE              = "java";
	public static final String SAML_BUNDLE                  = "saml";
	public static final String PDF_BUNDLE                   = "pdf";
	public static final String PRINT_BUNDLE                 = "print";
	public static final String MAIL_BUNDLE                  = "mail";
	public static final String AXIS_BUNDLE                  = "axis";
	public static final String REST_BUNDLE                  = "rest";
	public static final String REPORT_BUNDLE				= "report";
	public static final String EXCHANGE_BUNDLE				= "exchange";
	public static final String FEED_BUNDLE					= "feed";
	public static final String FTP_BUNDLE					= "ftp";
	public static final String DERBY_BUNDLE					= "derby";
	public static final String DEBUGGER_BUNDLE				= "debugger";
	public static final String ZIP_BUNDLE					= "zip";
	/**
	 * The seven driver identifiers run from here through SEQUELINK_DRIVER_BUNDLE, and
	 * DATABASECORE_BUNDLE follows with its own separate value.
	 */
	public static final String ORACLE_DRIVER_BUNDLE			= "oracle";
	public static final String SQLSERVER_DRIVER_BUNDLE		= "sqlserver";
	public static final String DB2_DRIVER_BUNDLE			= "db2";
	public static final String INFORMIX_DRIVER_BUNDLE		= "informix";
	public static final String MYSQL_DRIVER_BUNDLE			= "mysql";
	public static final String POSTGRESQL_DRIVER_BUNDLE 	= "postgresql";
	public static final String SEQUELINK_DRIVER_BUNDLE		= "odbc";
	public static final String DATABASECORE_BUNDLE			= "databasecore";
	public static final String SEARCH_BUNDLE 				= "search";
	public static final String EVENT_GATEWAYS_BUNDLE 		= "eventgateways";
	public static final String MONGODB_BUNDLE				= "cfmongodb";
	public static final String SHAREPOINT_BUNDLE			= "sharepoint";
	public static final String IMAGE_BUNDLE					= "image";
	public static final String CORBA_BUNDLE					= "corba";
	public static final String COM_BUNDLE					= "com";
	public static final String AI_BUNDLE					= "ai";
	public static final String PDFG_BUNDLE					= "htmltopdf";
	public static final String DOTNET_BUNDLE				= "dotnet";
	/**
	 * Some identifiers are prefixes of others, such as "awss3" of "awss3legacy" and "orm" of
	 * "ormsearch", so matching by startsWith or contains instead of equals would select the wrong
	 * bundle.
	 */
	public static final String S3_BUNDLE                    = "awss3";
	public static final String S3_BUNDLE_LEGACY             = "awss3legacy";
	public static final String AZURE_BLOB_BUNDLE            = "azureblob";
	public static final String SQS_BUNDLE                   = "awssqs";
	public static final String SNS_BUNDLE                   = "awssns";
	public static final String SERVICEBUS_BUNDLE			= "azureservicebus";
	public static final String DYNAMODB_BUNDLE              = "awsdynamodb";
	public static final String PUBSUB_BUNDLE                = "gcppubsub";
	public static final String FIRESTORE_BUNDLE				= "gcpfirestore";
	public static final String STORAGE_BUNDLE				= "gcpstorage";
	public static final String DOCUMENT_BUNDLE				= "document";
	public static final String ORMSEARCH_BUNDLE				= "ormsearch";
	public static final String ORM_BUNDLE                   = "orm";
	public static final String WEBSOCKET_BUNDLE             = "websocket";
	public static final String AJAX_BUNDLE                  = "ajax";
	public static final String ADMINAPI_BUNDLE              = "adminapi";
	public static final String ADMINSITRATOR_BUNDLE         = "administrator";
	public static final String CCS_BUNDLE         			= "ccs";
	public static final String PERFMON_BUNDLE         		= "pmtagent";
	public static final String AWS_LAMBDA_BUNDLE			= "awslambda";
	public static final String MS_GRAPH_BUNDLE				= "msgraph";
	public static final String PINECONE_BUNDLE				= "pinecone";
	public static final String MILVUS_BUNDLE				= "milvus";
	public static final String QDRANT_BUNDLE				= "qdrant";
	public static final String CHROMA_BUNDLE				= "chroma";

	/* Constant values used for JSON over the bundles */
	public static final String BUNDLE_NAME             = "name";
	/**
	 * BUNDLE_VERSION ("version") and BUNDLE_UPDATE_VERSIONS ("versions") differ by one letter, so
	 * swapping them still produces a plausible-looking JSON key.
	 */
	public static final String BUNDLE_DESCRIPTION      = "description";
	public static final String BUNDLE_CATEGORY         = "category";
	public static final String BUNDLE_VERSION          = "version";
	public static final String BUNDLE_INSTALLED        = "installed";
	public static final String BUNDLE_UPDATE_VERSIONS  = "versions";
	public static final String BUNDLE_DEPENDENCY_TYPE  = "type";
	public static final String BUNDLE_DEPENDENCY_CF_TYPE   = "cfdependency";
	public static final String BUNDLE_DEPENDENCY_JAR_TYPE  = "jardependency";
	public static final String BUNDLE_LAMBDA_SUPPORT  = "awsserverless";

	/* Constant commands used for communication with the Felix API */

	public static final String LIST_COMMAND            = "list";
	/**
	 * LISTALL_COMMAND begins with the text of LIST_COMMAND, so prefix-based command matching would
	 * read "listall" as "list".
	 */
	public static final String LISTALL_COMMAND         = "listall";
	public static final String INFO_COMMAND            = "info";
	public static final String IMPORT_COMMAND          = "import";
	public static final String EXPORT_COMMAND          = "export";
	public static final String INSTALL_COMMAND         = "install";
	public static final String UPDATE_COMMAND          = "update";
	public static final String UPDATE_PACKAGES         = "packages";
	public static final String UNINSTALL_COMMAND       = "uninstall";
	public static final String NON_CORE_BUNDLE         = "nonsystem";
	public static final String CORE_BUNDLE             = "core";
	public static final String TARGET_DIR              = "targetdir";
	public static final String EXTENSION               = "extension";
	
	/*Bundle states */
	public static final String UNINSTALLED_STATE       = "UNINSTALLED";
	
	/* Additional commands used for sending messages between client/server */
	
	public static final String SUCCESS_MSG             = "success";
	public static final String ERROR_MSG               = "error";
	/**
	 * ALL_BASE_BUNDLES starts with the value of ALL_BUNDLES, and SCANINSTALL ("scanandinstall")
	 * starts with SCAN, which gives the same prefix hazard as the commands above.
	 */
	public static final String ALL_BUNDLES             = "all";
	public static final String ALL_BASE_BUNDLES        = "all-base";
	public static final String OVERRIDE                = "override";
	public static final String SCAN                    = "scan";
	public static final String SCANINSTALL             = "scanandinstall";

	/**
	 * Holds only a file name with no directory part, so any code that uses it has to supply the
	 * folder.
	 */
	public static final String DEPENDENCIES_FILENAME   = "bundlesdependency.json";

	/*status*/
	public static final String SERVER_STATUS = "status";
	public static final String SERVER_RUNNING = "started";
	public static final String SERVER_STOPPED = "stopped";

	/* Felix console command for purging cache on demand*/
	// Declared as Object so the value is not inlined as a compile-time constant
	public static final Object PURGECACHE_COMMAND = "purgecache";

	/**
	 * Unlike PURGECACHE_COMMAND above, these are String compile-time constants again and are
	 * copied into the classes that read them.
	 */
	public static final String SUCCESSFUL_MODULES = "sucmodules";
	public static final String SERVER_HOTFIX_UPDATELEVEL = "server_hotfix_updatelevel";
	/**
	 * PACKAGES holds the same value as UPDATE_PACKAGES, so an equality test cannot tell the two
	 * apart.
	 */
	public static final String PACKAGES = "packages";
	/**
	 * DOWNGRADE, UPGRADE and UNINSTALLED_STATE are uppercase, while most other values are
	 * lowercase, so a case-sensitive comparison has to use each constant exactly as written.
	 */
	public static final String DOWNGRADE = "DOWNGRADE";
	public static final String UPGRADE = "UPGRADE";
	/**
	 * GRAPHQL_CLIENT_BUNDLE is a bundle identifier even though it sits apart from that group.
	 * GRAPHQL_CONFIG_SERVICE is the only value in the class written in mixed case.
	 */
	public static final String GRAPHQL_CLIENT_BUNDLE = "graphqlclient";
	public static final String GRAPHQL_CONFIG_SERVICE = "graphqlConfigService";
}
