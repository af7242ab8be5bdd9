/*
 * Sends HTTP POST and DELETE requests to the licensing service through Apache HttpClient and
 * returns each response body as a string. Every call builds a new client with timeouts read from
 * system properties and with the proxy and proxy credentials held by ProxyManager, and closes it
 * when the call ends. A static initializer scans the lib "certs" folder once, at class load, and
 * the resulting list of names is sent as a Cert-Id header on each request. A response becomes a
 * string only for a 2xx status with a body; any other outcome is logged and throws IOException.
 */
package coldfusion.license.ngl.util;

import coldfusion.server.CFService;
import coldfusion.server.proxy.ProxyManager;
import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ProxyAwareHttpClient {

	/**
	 * The value is in milliseconds; a non-integer property value makes Integer.valueOf throw
	 * during class initialization.
	 */
	private static final int CONNECT_TIMEOUT = Integer
			.valueOf(System.getProperty("coldfusion.license.lps.connect.timeout", "10000")); // 10 sec

	private static final int SOCKET_TIMEOUT = Integer
			.valueOf(System.getProperty("coldfusion.license.lps.socket.timeout", "60000")); // 60 sec

	private static final int DEFAULT_CONNECTION_TIMEOUT = CONNECT_TIMEOUT;
	private static final int DEFAULT_SOCKET_TIMEOUT = SOCKET_TIMEOUT;
	/**
	 * Remains empty when the certs folder is missing, holds no matching files, or the scan fails.
	 */
	private static String availableCerts = "";
	private static final String CERT_HEADER_ID = "Cert-Id";

	static {
		try {
			File certFolder = new File(CFService.getLibPath(), "certs");
			if (certFolder.isDirectory()) {
				List<String> result = new ArrayList<String>();
				File[] files = certFolder.listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile()) {
							String name = f.getName();
							// Worked example: "lps_prod.crt" splits into "" and "prod.crt", then
							// yields "prod"; a name containing "lps_" twice gives three parts and
							// is skipped.
							if (name.startsWith("lps_")) {
								String[] parts = name.split("lps_");
								if (parts.length == 2 && parts[1].endsWith(".crt")) {
									result.add(parts[1].split(".crt")[0]);
								}
							}
						}
					}
				}
				availableCerts = String.join(",", result);
			}
		} catch (Exception e) {
			// Any failure during the scan is logged only at debug level, and availableCerts keeps
			// its empty default.
			NGLLogUtil.logDebug(e.getMessage(), false);
		}
	}

	/**
	 * Called once per request; callers close the returned client through try-with-resources.
	 */
	private static CloseableHttpClient createHttpClient() {
		ProxyManager.ProxyServerDetails proxyServerDetails = ProxyManager.getInstance().getProxyServerDetails();

		//build http client with the appropriate configuration
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
				.setConnectTimeout(DEFAULT_CONNECTION_TIMEOUT).setConnectionRequestTimeout(DEFAULT_CONNECTION_TIMEOUT)
				.setSocketTimeout(DEFAULT_SOCKET_TIMEOUT);

		HttpClientBuilder httpClientBuilder = HttpClients.custom();
		// The proxy is used only when a host is set, and credentials are added only when both the
		// username and the password are non-null.
		if (proxyServerDetails.getProxyHost() != null) {
			HttpHost proxy = new HttpHost(proxyServerDetails.getProxyHost(),
					proxyServerDetails.getProxyPort());
			requestConfigBuilder.setProxy(proxy);

			if (proxyServerDetails.getProxyUsername() != null
					&& proxyServerDetails.getProxyPassword() != null) {
				CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
				// AuthScope(proxy) restricts these credentials to the proxy's host and port.
				credentialsProvider.setCredentials(new AuthScope(proxy),
						new UsernamePasswordCredentials(proxyServerDetails.getProxyUsername(),
								proxyServerDetails.getProxyPassword()));

				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}

		httpClientBuilder.setDefaultRequestConfig(requestConfigBuilder.build());
		return httpClientBuilder.build();
	}

	public static String sendPostRequest(String url, String body, Map<String, String> headers) throws IOException {
		try (CloseableHttpClient httpClient = createHttpClient()) {
			HttpPost httpPost = new HttpPost(url);
			addHeaders(httpPost, headers);

			if (body != null) {
				StringEntity stringEntity = new StringEntity(body, "UTF-8");
				httpPost.setEntity(stringEntity);
			}
			// A null body is still logged, and no entity is set on the request.
			NGLLogUtil.logDebug("NGL.post.call", url);
			NGLLogUtil.logDebug("NGL.req.body", body);

			try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
				return handleResponse(response, url);
			}
		}
	}

	public static String sendHttpDelete(String url, Map<String, String> queryParams, Map<String, String> headers) throws IOException, URISyntaxException {
		NGLLogUtil.logDebug("NGL.delete.request", url);

		// A malformed url throws URISyntaxException here, before any client is created.
		URIBuilder uriBuilder = new URIBuilder(url);
		if (queryParams != null && !queryParams.isEmpty()) {
			// setParameter replaces any parameter of the same name already in the url.
			queryParams.forEach(uriBuilder::setParameter);
		}
		URI uri = uriBuilder.build();

		try (CloseableHttpClient httpClient = createHttpClient()) {
			HttpDelete httpDelete = new HttpDelete(uri);
			addHeaders(httpDelete, headers);

			try (CloseableHttpResponse response = httpClient.execute(httpDelete)) {
				return handleResponse(response, url);
			}
		}
	}

	private static void addHeaders(HttpRequestBase request, Map<String, String> headers) {
		if (headers != null) {
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				request.addHeader(entry.getKey(), entry.getValue());
			}
		}
		// Added after the caller's headers and even when empty; because addHeader appends, a
		// caller-supplied Cert-Id results in two such headers.
		request.addHeader(CERT_HEADER_ID, availableCerts);
	}

	private static String handleResponse(CloseableHttpResponse response, String url) throws IOException {
		HttpEntity entity = response.getEntity();
		int statusCode = response.getStatusLine().getStatusCode();
		String responseString = null;

		// Only a 2xx status with an entity yields a string; for example, a 204 with no entity
		// still reaches the IOException below.
		if (statusCode >= 200 && statusCode < 300) {
			responseString = entity != null ? EntityUtils.toString(entity, "UTF-8") : null;
		} else {
			NGLLogUtil.logError("NGL.response.fail", String.valueOf(statusCode), url, null);
		}

		if (responseString == null) {
			NGLLogUtil.logError("NGL.response.empty", url, null);
			throw new IOException(RB.getString(NGLLogUtil.class, "NGL.response.empty", url));
		}

		NGLLogUtil.logDebug("NGL.response", "Code: " + statusCode + ", body: " + responseString);

		return responseString;
	}
	
}
