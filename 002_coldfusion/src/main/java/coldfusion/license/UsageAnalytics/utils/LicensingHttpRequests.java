/*
 * Sends GET, POST and DELETE requests to a licensing server, optionally through the proxy found in
 * the update settings, and returns the decoded body of the first 200 response. The server base URL
 * and the x-api-key value come from fields that the constructor sets. Each request method sets up
 * the proxy and credentials once, then loops under a RetryOnError handler. It builds a fresh
 * client on each attempt, logs each non-200 status or exception and reports it with errorOccurred.
 * POST and DELETE stop early on a 400 whose error code is not retryable, and every method returns
 * null when no attempt succeeds.
 */
package coldfusion.license.UsageAnalytics.utils;

import coldfusion.license.LicenseInfo;
import coldfusion.license.pojo.LicensingErrorResponsePojo;
import coldfusion.log.CFLogs;
import coldfusion.server.CFService;
import coldfusion.server.felix.FelixUtil;
import coldfusion.util.RB;
import coldfusion.wddx.Base64Encoder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LicensingHttpRequests {

	private String URLBase = "https://licensing.example/claus/";
	private String productId = "API_KEY_PLACEHOLDER";
	Map proxySettings = null;
	String proxyHost = null;
	Integer proxyPort = null;
	String proxyUsername = null;
	String proxyPassword = null;
	private static final String PROXY_HOSTNAME = "hostname";
	private static final String PROXY_PORT = "port";
	private static final String PROXY_USER = "username";
	private static final String PROXY_PASSWORD = "password";

	public LicensingHttpRequests() {
		// URLBase and productId are replaced from system properties only when
		// coldfusion.license.overrideToken, trimmed, matches the expected token. Each property
		// falls back to the current field value when it is unset.
		if (System.getProperty("coldfusion.license.overrideToken") != null
				&& System.getProperty("coldfusion.license.overrideToken").trim().equals("OVERRIDE_TOKEN_PLACEHOLDER")) {
			URLBase = System.getProperty("coldfusion.license.server", URLBase);
			productId = System.getProperty("coldfusion.license.server.apikey", productId);
		}
		// Proxy values are read once here, so a later change to the update settings only affects
		// instances created after it.
		proxySettings = FelixUtil.getUpdatesSettings(CFService.getRoot());
		proxyHost = (String) proxySettings.get(PROXY_HOSTNAME);
		proxyPort = (Integer) proxySettings.get(PROXY_PORT);
		proxyUsername = (String) proxySettings.get(PROXY_USER);
		proxyPassword = (String) proxySettings.get(PROXY_PASSWORD);
	}

	/**
	 * Returns the body of the first 200 response for URLBase + RequestRoute, with the entries of
	 * map as query parameters, or null when every attempt fails. Unlike POST and DELETE, a 400 is
	 * retried like any other status, and exceptions inside an attempt are logged, never thrown.
	 */
	public String executeGETCall(String RequestRoute, Map<String, String> map) {
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		HttpGet httpGet = new HttpGet();
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
			requestBuilder.setProxy(proxy);
			// With a proxy username, a Basic Proxy-Authorization header is sent up front, encoding
			// "user:password", or the username alone when no password is set. The credentials
			// provider below is added only when both are present.
			if (proxyUsername != null) {
				String auth = (proxyPassword == null) ? proxyUsername : (proxyUsername + ":" + proxyPassword);
				BasicHeader header = new BasicHeader("Proxy-Authorization", ("Basic " + Base64Encoder.encode(auth.getBytes())));
				httpGet.setHeader(header);
			}
		}
		HttpClientContext context = null;
		// The context hands the same credentials to the client for proxy challenges; with a null
		// context, execute uses the client's own default context.
		if (proxyHost != null && proxyUsername != null && proxyPassword != null) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUsername, proxyPassword));
			context = HttpClientContext.create();
			context.setCredentialsProvider(credsProvider);
		}
		// Only the connect timeout is set (10000 ms); the socket read timeout is left unset in
		// this config.
		requestBuilder.setConnectTimeout(10000);
		String requestResponse = null;
		RetryOnError retryHandler = new RetryOnError(2, 1000);
		while (retryHandler.shouldRetry()) {
			// A new client is built and closed on every attempt, while the HttpGet object and its
			// headers are reused across attempts.
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build()).build();) {
				URIBuilder builder1 = new URIBuilder(URLBase + RequestRoute);

				// For a route "status" and map {id=5}, the URI becomes URLBase + "status?id=5".
				// URIBuilder encodes keys and values, and a null or empty map adds no query.
				if (map != null && !map.isEmpty()) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						builder1.addParameter(entry.getKey(), entry.getValue());
					}
				}
				URI uri = builder1.build();
				httpGet.setURI(uri);
				httpGet.setHeader("Accept", "application/json");
				httpGet.setHeader("Content-type", "application/json");
				httpGet.setHeader("x-api-key", productId);
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.executeGETCallRequest", httpGet.toString()));

				CloseableHttpResponse response = httpClient.execute(httpGet, context);

				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				// Any status other than 200, including other 2xx codes, counts as a failure;
				// requestResponse stays null, so a run of failed attempts returns null.
				if (statusCode != org.apache.http.HttpStatus.SC_OK) {
					CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorGetRequestFail",
							Integer.toString(statusCode), status.getReasonPhrase()));
					retryHandler.errorOccurred();
				} else {
					HttpEntity httpEntity = response.getEntity();
					// The body is read in the charset of its Content-Type, UTF-8 when that names none.
					Charset encoding = StandardCharsets.UTF_8;
					requestResponse = EntityUtils.toString(httpEntity, encoding);
					CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.executeGETCallResponse", requestResponse));
					// break ends the loop at once, so the retry handler is consulted only after
					// failures.
					break;
				}
			} catch (SSLHandshakeException e) {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorSSLHandshake"), e);
				retryHandler.errorOccurred();
			} catch (Exception e) {
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer"));
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer", e));
				retryHandler.errorOccurred();
			}
		}
		return requestResponse;
	}

	/**
	 * Keeps failures silent by passing throwError as false.
	 */
	public String executePOSTCall(String RequestRoute, JSONObject RequestData) throws Exception {
		return executePOSTCall(RequestRoute, RequestData, false);
	}

	/**
	 * With throwError false, failures are only logged and null is returned. With it true, the
	 * exception held in clausException after the loop is rethrown. A non-200 status never sets
	 * clausException, so only exceptions thrown during an attempt can be rethrown.
	 */
	public String executePOSTCall(String RequestRoute, JSONObject RequestData, boolean throwError) throws Exception {
		Exception clausException = null;
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		HttpPost httpPost = new HttpPost(URLBase + RequestRoute);
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
			requestBuilder.setProxy(proxy);
			if (proxyUsername != null) {
				String auth = (proxyPassword == null) ? proxyUsername : (proxyUsername + ":" + proxyPassword);
				BasicHeader header = new BasicHeader("Proxy-Authorization", ("Basic " + Base64Encoder.encode(auth.getBytes())));
				httpPost.setHeader(header);
			}
		}
		HttpClientContext context = null;
		if (proxyHost != null && proxyUsername != null && proxyPassword != null) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUsername, proxyPassword));
			context = HttpClientContext.create();
			context.setCredentialsProvider(credsProvider);
		}
		requestBuilder.setConnectTimeout(10000);
		String requestResponse = null;
		RetryOnError retryHandler = new RetryOnError(2, 1000);
		while (retryHandler.shouldRetry()) {
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build()).build();) {
				StringEntity entity = new StringEntity(RequestData.toString(), ContentType.APPLICATION_JSON);
				httpPost.setEntity(entity);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				httpPost.setHeader("x-api-key", productId);
				CFLogs.LICENSINGDATA_LOG.debug(
						RB.getString(LicenseInfo.class, "LicenseDataLog.message.executePOSTCallRequest", URLBase + RequestRoute, RequestData.toString()));

				CloseableHttpResponse response = httpClient.execute(httpPost, context);

				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				if (statusCode != org.apache.http.HttpStatus.SC_OK) {
					CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorPostRequestFail",
							Integer.toString(statusCode), status.getReasonPhrase()));
					// On a 400 the body is mapped to a LicensingErrorResponsePojo. If it cannot be
					// mapped, or its error code is null, the resulting exception reaches the
					// general catch below and is retried like a connection error.
					if (statusCode == 400) {
						ObjectMapper mapper = new ObjectMapper();
						HttpEntity httpEntity = response.getEntity();
						Charset encoding = StandardCharsets.UTF_8;
						requestResponse = EntityUtils.toString(httpEntity, encoding);
						LicensingErrorResponsePojo licensingErrorResponsePojo = mapper.readValue(requestResponse, LicensingErrorResponsePojo.class);
						String requestErrorCode = licensingErrorResponsePojo.getErrorCode();
						CFLogs.LICENSINGDATA_LOG.error("Error code : " + requestErrorCode);
						CFLogs.LICENSINGDATA_LOG.error("Error reason : " + requestResponse);

						// Only "server unreachable" and "reason unknown" errors are retried
						if (requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_PREVIOUS_SN_EXPECTED)
								|| requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SN_PREVIOUS_SN_INVALID)
								|| requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SNS_CANNOT_DECODE)
								|| (!requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SNS_SERVER_UNREACHABLE)
										&& !requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_REASON_UNKNOWN))) {
							// Breaking with requestResponse null makes the method return null with
							// no further attempts.
							requestResponse = null;
							break;
						}

					}
					// Non-400 failures and the retryable 400 codes reach this point; any 400 body
					// read above is discarded before the next attempt.
					requestResponse = null;
					retryHandler.errorOccurred();
				} else {
					HttpEntity httpEntity = response.getEntity();
					Charset encoding = StandardCharsets.UTF_8;
					requestResponse = EntityUtils.toString(httpEntity, encoding);
					CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.executePOSTCallResponse", requestResponse));
					break;
				}
			} catch (SSLHandshakeException e) {
				clausException = e;
				requestResponse = null;
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorSSLHandshake"), e);
				retryHandler.errorOccurred();
			} catch (Exception e) {
				clausException = e;
				requestResponse = null;
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer"));
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer", e));
				retryHandler.errorOccurred();
			}
		}
		// Checked after the loop, so every attempt has run before anything is thrown.
		if (throwError && clausException != null) {
			throw clausException;
		}
		return requestResponse;
	}

	/**
	 * Sends a DELETE with no body to URLBase + RequestRoute and returns the body of the first 200
	 * response, or null. Its logging reuses the POST message keys with an empty request body.
	 */
	public String executeDELETECall(String RequestRoute) {
		RequestConfig.Builder requestBuilder = RequestConfig.custom();
		HttpDelete httpDelete = new HttpDelete(URLBase + RequestRoute);
		if (proxyHost != null) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.proxySettingsInfo", proxyHost, proxyPort.toString()));
			requestBuilder.setProxy(proxy);
			if (proxyUsername != null) {
				String auth = (proxyPassword == null) ? proxyUsername : (proxyUsername + ":" + proxyPassword);
				BasicHeader header = new BasicHeader("Proxy-Authorization", ("Basic " + Base64Encoder.encode(auth.getBytes())));
				httpDelete.setHeader(header);
			}
		}
		HttpClientContext context = null;
		if (proxyHost != null && proxyUsername != null && proxyPassword != null) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(proxyUsername, proxyPassword));
			context = HttpClientContext.create();
			context.setCredentialsProvider(credsProvider);
		}
		requestBuilder.setConnectTimeout(10000);
		String requestResponse = null;
		RetryOnError retryHandler = new RetryOnError(2, 1000);
		while (retryHandler.shouldRetry()) {
			try (CloseableHttpClient httpClient = HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build()).build();) {
				httpDelete.setHeader("Accept", "application/json");
				httpDelete.setHeader("Content-type", "application/json");
				httpDelete.setHeader("x-api-key", productId);
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.executePOSTCallRequest", URLBase + RequestRoute, ""));

				CloseableHttpResponse response = httpClient.execute(httpDelete, context);

				StatusLine status = response.getStatusLine();
				int statusCode = status.getStatusCode();
				if (statusCode != org.apache.http.HttpStatus.SC_OK) {
					CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorPostRequestFail",
							Integer.toString(statusCode), status.getReasonPhrase()));
					if (statusCode == 400) {
						ObjectMapper mapper = new ObjectMapper();
						HttpEntity httpEntity = response.getEntity();
						Charset encoding = StandardCharsets.UTF_8;
						requestResponse = EntityUtils.toString(httpEntity, encoding);
						LicensingErrorResponsePojo licensingErrorResponsePojo = mapper.readValue(requestResponse, LicensingErrorResponsePojo.class);
						String requestErrorCode = licensingErrorResponsePojo.getErrorCode();
						// Both branches end the same way, with a null result and no further
						// attempts; only the server-unreachable and reason-unknown codes fall
						// through and are retried.
						if (requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_PREVIOUS_SN_EXPECTED)) {
							requestResponse = null;
							break;
						} else if (requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SN_PREVIOUS_SN_INVALID)
								|| requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SNS_CANNOT_DECODE)
								|| (!requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_SNS_SERVER_UNREACHABLE)
										&& !requestErrorCode.equalsIgnoreCase(LicensingErrorCodes.ERROR_CODE_REASON_UNKNOWN))) {
							requestResponse = null;
							break;
						}

					}
					requestResponse = null;
					retryHandler.errorOccurred();
				} else {
					HttpEntity httpEntity = response.getEntity();
					Charset encoding = StandardCharsets.UTF_8;
					requestResponse = EntityUtils.toString(httpEntity, encoding);
					CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.executePOSTCallResponse", requestResponse));
					break;
				}
			} catch (SSLHandshakeException e) {
				// Unlike executePOSTCall, the exception is not kept, so callers only ever see
				// null.
				requestResponse = null;
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorSSLHandshake"), e);
				retryHandler.errorOccurred();
			} catch (Exception e) {
				requestResponse = null;
				CFLogs.LICENSINGDATA_LOG.error(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer"));
				CFLogs.LICENSINGDATA_LOG.debug(RB.getString(LicenseInfo.class, "LicenseDataLog.message.errorContactServer", e));
				retryHandler.errorOccurred();
			}
		}
		return requestResponse;
	}
}
