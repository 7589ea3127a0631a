/*
 * Common contract for handling an SSE GET or POST, either on this node or by forwarding it
 * elsewhere. SSEServlet picks one per request.
 */
package kd.bos.httpsse.server;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * servlet路由, 是直接执行，还是路由到其它节点执行
 */
public abstract class SSEServletBehavior {

    protected abstract void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException;

    protected abstract void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
