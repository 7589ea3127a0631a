/*
 * Writes action results and errors to a servlet response. The text, JSON and XML writers share one
 * pattern: add headers through writeResponseHeader, set a UTF-8 content type, then write through a
 * buffered writer that try-with-resources closes. Header behaviour depends on two static fields,
 * which configuration listeners registered in the static block reload. responseException chooses
 * the exception to report, and toJsonString with extractException turns it into a showErrMsg
 * action array. getServletPath strips the context path from the request URI.
 */
package kd.bos.actiondispatcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.OperationContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.response.ResponseHeader;
import kd.bos.response.ResponseHeaderManage;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

import org.eclipse.jetty.io.EofException;

@SdkPublic
public class ActionUtil {

	private static final String UTF_8 = "utf-8";
	private static Log logger = LogFactory.getLog(ActionUtil.class);
	/**
	 * Switches the cache-control and protection header block on or off; it defaults to true when
	 * the system property is unset.
	 */
	private static final String PROTECTION_CONTROL_KEY = "cosmic.http.proection.enable";
	private static final String CONTENT_HEADER_CONFIG_KEY = "cosmic.http.response.header.config";
	private static boolean enableCacheControl = Boolean
			.parseBoolean(System.getProperty(PROTECTION_CONTROL_KEY, "true"));
	/**
	 * Extra headers parsed in java.util.Properties text format from the system property named by
	 * CONTENT_HEADER_CONFIG_KEY; the whole object is replaced on each reload.
	 */
	private static Properties responseHeader = new Properties();

	static {
		// Both listeners re-read the system property instead of using the newValue they are
		// passed.
		ConfigurationUtil.observeChange(PROTECTION_CONTROL_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				enableCacheControl = Boolean
						.parseBoolean(System.getProperty(PROTECTION_CONTROL_KEY, "true"));
			}
		});
		responseHeader = loadProperties();
		ConfigurationUtil.observeChange(CONTENT_HEADER_CONFIG_KEY, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				responseHeader = loadProperties();
			}
		});
	}

	public static void writeResponseResult(ServletResponse response, CharSequence result) throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/html;charset=" + UTF_8);
		// Closing the writer also closes the response output stream, so only one write per
		// response is possible.
		try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
				UTF_8)) {
			writer.write(result.toString());
			writer.flush();
		} catch (IOException e) {
			// An operation context is obtained or created before the failure is logged and
			// rethrown.
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * An unset property gives an empty Properties; a parse failure is logged, and the properties
	 * read up to that point are returned.
	 */
	private static Properties loadProperties() {
		String headerProperties = System.getProperty(CONTENT_HEADER_CONFIG_KEY);
		Properties props = new Properties();
		try {
			if (headerProperties != null) {
				StringReader reader = new StringReader(headerProperties);
				props.load(reader);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return props;
	}

	public static void writeResponseJson(ServletResponse response, CharSequence result) throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/json;charset=" + UTF_8);
		try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
				UTF_8)) {
			writer.write(result.toString());
			writer.flush();
		} catch (EofException e) {
			OperationContextCreator.getOrCreateForBos();
			throw e;
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	public static void writeResponseXml(ServletResponse response, CharSequence result) throws IOException {
		writeResponseHeader(response);
		response.setContentType("text/xml;charset=" + UTF_8);
		try (OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(response.getOutputStream()),
				UTF_8)) {
			writer.write(result.toString());
			writer.flush();
		} catch (IOException e) {
			OperationContextCreator.getOrCreateForBos();
			logger.error(e.getMessage(), e);
			throw e;
		}
	}

	@SuppressWarnings("rawtypes")
	private static void writeResponseHeader(ServletResponse response) {
		// Non-HTTP responses get no headers. Managed headers are always added, the protection
		// block and configured headers only when enabled, and configured headers with empty values
		// are skipped. server-time is the elapsed time since the stored enter time, e.g. entered
		// at 1000 and now 1250 gives "250ms".
		if (response instanceof HttpServletResponse) {
			HttpServletResponse res = (HttpServletResponse) response;
			Map<String, String> headers = ResponseHeaderManage.getHeaders();
			headers.forEach((k, v) -> res.addHeader(k, v));
			if (enableCacheControl) {
				res.setHeader("Cache-Control", "max-age=0");
				res.setDateHeader("Expires", 0);
				res.setHeader("X-XSS-Protection", "1;mode=block");
				res.setHeader("X-Frame-Options", "SAMEORIGIN");
				responseHeader.stringPropertyNames().forEach(key -> {
					String value = responseHeader.getProperty(key);
					if(value !=null && value.length() > 0) {
						res.setHeader(key, value);
					}
				});
			}
			Object o = ThreadTruck.get("web.request_enter_time");
			if (o != null) {
				res.addHeader("server-time", String.valueOf(System.currentTimeMillis() - (Long) o) + "ms");
			}
		}
	}

	public static void responseException(Throwable e, String action, String requestURI, ServletResponse response)
			throws IOException {
		// An exception recorded by TX, as ActionFilter does before rethrowing, takes precedence;
		// otherwise a reflection wrapper is unwrapped by one level.
		Throwable responseException = TX.getResponseException();
		if(responseException != null) {
			e = responseException;
		}else {
			if (e instanceof InvocationTargetException) {
				e = ((InvocationTargetException) e).getTargetException();
			}
		}
		logger.error("Invoke action error: " + requestURI, e);
		ResponseHeader.get().error(new ErrorCode("ActionFilter/" + action, e.getMessage()));
		writeResponseJson(response, toJsonString(e, action));
		response.flushBuffer();
	}

	/**
	 * Builds [{"a":"showErrMsg","p":[{"errorTitle":action,"errorInfo":...}]}]. The error info is
	 * either both stack traces or just the message; if JSON building fails, a hand-built string of
	 * the same shape is returned with quotes escaped and line breaks replaced.
	 */
	private static String toJsonString(Throwable t, String action) {
		if (t == null) {
			throw new NullPointerException();
		}
		try {
			Throwable e = extractException(t);
			if (e == null) {
				e = t;
			}
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			Throwable detail = e;
			// Walks to the deepest cause so that its stack trace is printed above the separator
			// line.
			while (detail != null && detail.getCause() != null) {
				detail = detail.getCause();
			}
			if (detail != null) {
				detail.printStackTrace(pw);
			}
			pw.println("         ====================up is the cause exception,below is more =====================     ");
			e.printStackTrace(pw);
			pw.flush();
			List<Object> acts = new ArrayList(1);
			Map<String, Object> act = new HashMap();
			List<Object> params = new ArrayList(1);
			Map<String, Object> param = new HashMap();
			param.put("errorTitle", action);
			if (isShowStackTrace()) {
				param.put("errorInfo", sw.toString());
			} else {
				param.put("errorInfo", e.getMessage());
				logger.error(e.getMessage(), e);
			}
			params.add(param);
			act.put("a", "showErrMsg");
			act.put("p", params);
			acts.add(act);
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(acts);
		} catch (Exception ex) {
			String msg = maskQuote(t.getMessage());
			logger.error(ex.getMessage(), ex);
			return "[{\"p\":[{\"errorTitle\":\"" + action + "\",\"errorInfo\":\"" + msg + "\"}],\"a\":\"showErrMsg\"}]";
		}
	}

	/**
	 * Only the exact value "true" of exception_showstacktrace enables stack traces in responses.
	 */
	public static boolean isShowStackTrace() {
		return "true".equals(System.getProperty("exception_showstacktrace", ""));
	}

	/**
	 * Follows the cause chain, using getTargetException for InvocationTargetException, and returns
	 * the first KDException, NullPointerException or exact RuntimeException; subclasses of
	 * RuntimeException do not match. If none is found it returns the original argument, e.g. an
	 * InvocationTargetException wrapping a KDException yields the KDException.
	 */
	private static Throwable extractException(Throwable e) {
		Throwable result = e;
		while (e != null) {
			if ((e instanceof KDException)) {
				return e;
			}
			if (e.getClass().equals(RuntimeException.class)) {
				return e;
			}
			if ((e instanceof NullPointerException)) {
				return e;
			}
			if ((e instanceof InvocationTargetException)) {
				e = ((InvocationTargetException) e).getTargetException();
			} else {
				e = e.getCause();
			}
		}
		return result;
	}

	/**
	 * A null input is returned unchanged.
	 */
	private static String maskQuote(String s) {
		if (s != null) {
			s = s.replace("\"", "\\\"").replaceAll("\n", " ").replaceAll("\r", " ");
		}
		return s;
	}

	/**
	 * replaceFirst treats contextPath as a regular expression; e.g. URI "/ctx/pkg/act.do" with
	 * context "/ctx" gives "/pkg/act.do".
	 */
	public static String getServletPath(HttpServletRequest httpRequest) {
		String contextPath = httpRequest.getContextPath();
		String servletPath = httpRequest.getRequestURI();
		if(StringUtils.isNotEmpty(contextPath)) {
			servletPath = servletPath.replaceFirst(contextPath, "");
		}
		return servletPath;
	}
}
