package kd.bos.msgjet.websocket.jetty;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Stand-in for the message push service's websocket handler on Jetty, which is not part of this
 * project: it takes no request, so requests go on to the other handlers.
 */
public class MsgWebSocketHandler extends AbstractHandler {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
    }
}
