/*
 * Posts a JSON body to an SSE service over HTTP and hands each raw response line to a subscriber
 * on the calling thread. One pooled connection manager belongs to the client and serves every
 * post. Each post builds its own short-lived HttpClient and cookie store from the default cookies.
 * Data, failures and the end of the call reach the caller only through onNext, onError and
 * onComplete.
 */
package kd.bos.httpsse.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.httpsse.core.SSEConfig;
import kd.bos.httpsse.core.SSEServiceInfo;
import kd.bos.httpsse.server.HttpUtils;
import kd.bos.httpsse.service.rx.SSESubscriber;

import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * SSE客户端 Example: <blockquote>
 * 
 * <pre>
 * new SSEClient(baseUri).post(&quot;Service1&quot;, &quot;Para&quot;, handler);
 * </pre>
 * 
 * </blockquote>
 */
public class SSEClient {

	/**
	 * Closing each per-post client leaves this pool open, because the clients are built with the
	 * manager marked as shared.
	 */
	private final PoolingHttpClientConnectionManager connManager;
	private final URI baseUri;
	private final Map<String, String> defaultCookies;

	public SSEClient(URI baseUri) {
		this(baseUri, new HashMap<>());
	}

	public SSEClient(URI baseUri, Map<String, String> defaultCookies) {
		this(
				baseUri,
				defaultCookies,
				SSEConfig.current().getSSEClientMaxTotal(),
				SSEConfig.current().getSSEClientDefaultMaxPerRoute());
	}

	public SSEClient(URI baseUri, Map<String, String> defaultCookies,
			int maxTotal, int maxPerRouter) {
		this.baseUri = baseUri;
		connManager = new PoolingHttpClientConnectionManager();
		connManager.setMaxTotal(maxTotal);
		connManager.setDefaultMaxPerRoute(maxPerRouter);
		this.defaultCookies = defaultCookies;
	}

	public void post(SSEServiceInfo svcInfo, String json,
			SSESubscriber<? super String> sub) {

		CookieStore cookieStore = new BasicCookieStore();
		for (Map.Entry<String, String> entry : defaultCookies.entrySet()) {
			BasicClientCookie cookie = new BasicClientCookie(entry.getKey(),
					entry.getValue());
			// Scoping the cookie to the base host and the root path lets the store send it on any
			// path of that host.
			cookie.setDomain(baseUri.getHost());
			cookie.setPath("/");
			cookieStore.addCookie(cookie);
		}

		try (CloseableHttpClient client = HttpClients.custom()
				.setConnectionManager(connManager)
				.setConnectionManagerShared(true)
				.setDefaultCookieStore(cookieStore).build()) {
			String segment = svcInfo.getAppId()+"/"+svcInfo.getServiceClass();
			HttpPost request = new HttpPost(baseUri.resolve(segment));

			// The same cookies are also set as one explicit header, joined as a=1; b=2.
			if (defaultCookies.size() > 0) {
				StringBuilder cookieHeader = new StringBuilder();
				for (Map.Entry<String, String> cookie : defaultCookies.entrySet()) {
					if (cookieHeader.length() > 0) {
						cookieHeader.append("; ");
					}
					cookieHeader.append(cookie.getKey()).append("=")
							.append(cookie.getValue());
				}
				request.setHeader("Cookie", cookieHeader.toString());
			}
			RequestConfig requestConfig = RequestConfig.custom()
					.setCookieSpec("standard")
					.build();
			request.setConfig(requestConfig);
			HttpUtils.setRequestHeaders(request);
			HttpEntity postEntity = new StringEntity(json, StandardCharsets.UTF_8);
			request.setEntity(postEntity);
			try (CloseableHttpResponse response = client.execute(request)) {
				int stateCode = response.getStatusLine().getStatusCode();
				if (stateCode == 200) {
					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						try (BufferedReader reader = new BufferedReader(
								new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
							String line;
							// Lines are not parsed, so data: prefixes and the blank lines between
							// events reach onNext unchanged; this blocks until the server closes
							// the stream.
							while ((line = reader.readLine()) != null) {
								sub.onNext(line);
							}
						}
					}
				} else {
					sub.onError(new RuntimeException("reponse status :"
							+ stateCode));
				}
			}
		} catch (Exception ex) {
			// Catches failures from executing the request, from reading, or from onNext itself.
			sub.onError(ex);
		}

		// Runs after both paths, so a subscriber gets onComplete even after onError.
		sub.onComplete();
	}
	
	public void post(String serviceName,String json, SSESubscriber<? super String> sub){
		// The app id is fixed to gai.
		SSEServiceInfo svcInfo = new SSEServiceInfo("gai",serviceName);
		this.post(svcInfo, json, sub);
	}
}
