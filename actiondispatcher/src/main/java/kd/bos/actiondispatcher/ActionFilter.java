/*
 * Routes an HTTP request to a configured action invoker and runs it, turning failures into JSON
 * error responses. doFilter tags the current trace span and initialises the API request context.
 * It then strips leading slashes and the extension from the servlet path and splits it into
 * package and action. ActionConfig decides the outcome: a recorded action exception or an unknown
 * package produces an error response, and a missing invoker passes the request down the chain.
 * Around the invocation it sets up optional debug info and per-entity database routes, then checks
 * for transaction leaks and audits; the request context thread-local is cleared on every exit.
 */
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.api.ApiRequestContext;
import kd.bos.armor.core.ArmorException;
import kd.bos.armor.core.slots.block.AbstractRule;
import kd.bos.armor.core.slots.block.degrade.DegradeRule;
import kd.bos.armor.core.slots.block.flow.FlowRule;
import kd.bos.audit.Audit;
import kd.bos.context.CustomRouteMap;
import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.debug.DebugInfo;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.util.ArmorExceptionHandler;
import kd.bos.mservice.util.ParsingUrlUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.reporter.apicall.APICallTagInject;
import kd.bos.trace.reporter.topology.TopologyTagInject;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.StringEscapeUtils;

public class ActionFilter implements Filter {

	private static Log logger = LogFactory.getLog(ActionFilter.class);

	/**
	 * Captured once per filter instance and reported as the server address in the HTTP call tag.
	 */
	private String localIp = NetAddressUtils.getLocalIpAddress();

	/**
	 * @see Filter#destroy()
	 */
	public void destroy() {
	}

	/**
	 * @see Filter#doFilter(ServletRequest, ServletResponse, FilterChain)
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		String servletPath = ActionUtil.getServletPath(httpRequest);
		httpRequest.setCharacterEncoding("UTF-8");

		RequestContext current = RequestContext.get();
		TraceSpan traceSpan = Tracer.getCurrentSpan();
		try {
			// Tags are written only when both a request context and an active span exist; the
			// destination app id falls back to "bos" when the cqappid header is absent, and only
			// the first entry of the parsed batch action list is tagged.
			if (current != null && traceSpan != null) {
				String destAppId = httpRequest.getHeader("cqappid");
				destAppId = destAppId != null ? destAppId : "bos";
				TopologyTagInject.setWebTag(traceSpan.getInnerSpan(), TopologyTagInject.getClient(current.getClient()),
						destAppId);

				APICallTagInject.setHttpTag(traceSpan.getInnerSpan(), httpRequest.getRemoteAddr(), localIp, "http",
						ParsingUrlUtil.parseBatchInvokeAction(httpRequest.getRequestURI(),
								httpRequest.getParameterMap()).get(0),
						destAppId);
			}
			ApiRequestContext.initThreadLocal(httpRequest, httpResponse);
			String requestURI = httpRequest.getRequestURI();
			// Only one leading prefix is removed, e.g. "//pkg/sub/act.do" becomes
			// "pkg/sub/act.do".
			if (servletPath.startsWith("//")) {
				servletPath = servletPath.substring(2);
			} else if (servletPath.startsWith("/")) {
				servletPath = servletPath.substring(1);
			}

			int pos = servletPath.lastIndexOf('/');
			String packageName = "";
			String action;
			// Splits at the last slash: "pkg/sub/act.do" gives package "pkg/sub" and action
			// "act.do"; with no slash (pos -1) the package stays empty and the whole path is the
			// action.
			if (pos > 0) {
				packageName = servletPath.substring(0, pos);
				action = servletPath.substring(pos + 1);
			} else {
				action = servletPath;
			}
			// Cuts from the first dot, so "act.do" becomes "act"; a dot at position 0 is left in
			// place.
			pos = action.indexOf(".");
			if (pos > 0) {
				action = action.substring(0, pos);
			}
			// A non-null message means the action is known to be unusable; the message text is
			// appended to the error only when stack traces are enabled.
			String message = ActionConfig.getActionException(packageName, action);
			if (message != null) {
				StringBuilder msgBuilder = new StringBuilder();
				msgBuilder.append(packageName).append("/").append(action);
				if (ActionUtil.isShowStackTrace()) {
					msgBuilder.append(":").append(message);
				}
				KDException e = new KDException(BosErrorCode.actionMethodNotFound,
						new Object[] { msgBuilder.toString() });
				ActionUtil.responseException(e, action, requestURI, response);
				return;
			}
			if (!ActionConfig.containsPackage(packageName)) {
				// Package and action come straight from the URL and are echoed back, so they are
				// HTML-escaped first.
				String s = StringEscapeUtils.escapeHtml(packageName + "/" + action);
				KDException e = new KDException(BosErrorCode.actionNotFound,
						new Object[] { s + " not configured." });
				ActionUtil.responseException(e, action, requestURI, response);
				return;
			}
			Invoker invoker = null;
			try {
				// Lookup failures are logged and treated like a missing invoker, so the request
				// falls through to the rest of the chain.
				invoker = ActionConfig.lookupActionInvoker(packageName, action);
			} catch (Exception t) {
				logger.error(t.getMessage(), t);
			}
			if (invoker == null) {
				filterChain.doFilter(request, response);
				return;
			}
			try {
				boolean debug = false;
				try {
					//debug result
					String debugId = httpRequest.getParameter("debugId");
					if (debugId != null && debugId.length() > 0) {
						// Any non-empty debugId enables debugging for this thread; the cmd flag is
						// true only for the exact value "true".
						DebugInfo di = new DebugInfo(debugId, "true".equals(httpRequest.getParameter("cmd")));
						RequestContext.get().setDebugInfo(di);
						DebugInfo.setupThreadDebug(di);
						debug = true;
					}
					//db route
					String dbRouteMapString = httpRequest.getParameter("DBRouteMap");
					if (dbRouteMapString != null && dbRouteMapString.length() > 0) {
						// Expects "entity=route" pairs separated by commas; pairs with no key or
						// no value are skipped, and only the key is trimmed, e.g. "a =x" maps "a"
						// to "x".
						String[] dbRouteMapTokens = dbRouteMapString.split(",");
						for (String item : dbRouteMapTokens) {
							int equalsPos = item.indexOf('=');
							if (equalsPos > 0 && equalsPos < (item.length() - 1)) {
								String entityName = item.substring(0, equalsPos).trim();
								String dbRoute = item.substring(equalsPos + 1);
								CustomRouteMap.setDBRouteKey(entityName, dbRoute);
							}
						}
					}
					invoker.invoke();
				} catch (Exception e) {
					// Recording the exception in TX lets ActionUtil.responseException report this
					// original exception instead of whatever is caught further out.
					TX.setResponseException(e);
					throw e;
				} finally {
					// Thread debug is cleared only if it was set up here; the leak check runs
					// before auditing, and auditing still runs if the leak check throws.
					if (debug) {
						DebugInfo.clearThreadDebug();
					}
					try {
						TX.checkLeak();
					} finally {
						Audit.finallyAudit();
					}
				}
			} catch (Exception e) {
				// A circuit-breaker response takes priority; otherwise the generic JSON error is
				// written.
				if (isHandleCircuitbreakerException(e, response)) {
					return;
				}
				ActionUtil.responseException(e, action, requestURI, response);
			}
		} finally {
			// Clearing the thread-local keeps this request's context from leaking into the next
			// request served by the same thread.
			RequestContext.set(null);
		}
	}

	/**
	 * Acts only when the system property gov.breaker.enable is true and the cause carries
	 * "ArmorStart:...:ArmorEnd"; e.g. cause message "ArmorStart:FlowException::{json}:ArmorEnd"
	 * splits into "ArmorStart:FlowException" and "{json}", which is cast to a FlowRule. Returns
	 * true after writing the armor response, and the rule stays null when the type is unrecognised
	 * or the JSON cannot be cast. In every other case the exception is traced and false is
	 * returned.
	 */
	private boolean isHandleCircuitbreakerException(Exception e, ServletResponse response) throws IOException {
		if (!Boolean.getBoolean("gov.breaker.enable")) {
			return false;
		}
		String errMsg = e.getCause() == null ? null : e.getCause().getMessage();
		if (StringUtils.isEmpty(errMsg)) {
			kd.bos.armor.core.Tracer.trace(e);
			return false;
		}
		int strStartIndex = errMsg.indexOf("ArmorStart:");
		int strEndIndex = errMsg.indexOf(":ArmorEnd");
		if (strStartIndex >= 0 && strEndIndex >= 0) {
			String ruleStr = errMsg.substring(strStartIndex, strEndIndex);
			String[] ruleArr = ruleStr.split("::");
			AbstractRule rule = null;
			try {
				if (ruleArr[0].contains("FlowException")) {
					rule = JSONUtils.cast(ruleArr[1], FlowRule.class);
				} else if (ruleArr[0].contains("DegradeException")) {
					rule = JSONUtils.cast(ruleArr[1], DegradeRule.class);
				}
			} catch (IOException ex) {
				logger.warn("ArmorRule json cast object exception:", ex);
			}
			ArmorException armorException = new ArmorException("", rule);
			ArmorExceptionHandler.responseException(armorException, response);
			return true;
		}
		kd.bos.armor.core.Tracer.trace(e);
		return false;
	}

	/**
	 * @see Filter#init(FilterConfig)
	 */
	public void init(FilterConfig config) throws ServletException {
	}
}
