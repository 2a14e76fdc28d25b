/*
 * Stand-in, for runs and tests on this machine: the small HTTP plumbing shared by the two stub
 * servers (the JogTracker site and the Sasquatch file store), on Jetty.
 */
package stubs;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;

import java.nio.charset.StandardCharsets;

/** One stub server on a localhost port; subclasses answer each request, one at a time. */
public abstract class StubServer extends Handler.Abstract {
	private Server server;

	/** A reply: status, content type, body and an optional Set-Cookie value. */
	public static final class Reply {
		final int status;
		final String contentType;
		final String body;
		String setCookie;

		Reply(int status, String contentType, String body) {
			this.status = status;
			this.contentType = contentType;
			this.body = body;
		}
	}

	public static Reply xml(String body) {
		return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body);
	}

	public static Reply json(String body) {
		return new Reply(200, "application/json; charset=utf-8", body);
	}

	public static Reply status(int status) {
		return new Reply(status, "text/plain; charset=utf-8", "HTTP " + status);
	}

	public void listen(int port) throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		server.setHandler(this);
		server.start();
	}

	public void shutdown() throws Exception {
		server.stop();
	}

	/** Answers one request: method, path, query and form fields, the raw body and the headers. */
	protected abstract Reply answer(String method, String path, Fields params, String body, Request request) throws Exception;

	@Override
	public synchronized boolean handle(Request request, Response response, Callback callback) throws Exception {
		String body = Content.Source.asString(request, StandardCharsets.UTF_8);
		Fields params = Request.extractQueryParameters(request, StandardCharsets.UTF_8);
		String contentType = request.getHeaders().get(HttpHeader.CONTENT_TYPE);
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			for (String pair : body.split("&")) {
				if (!pair.isEmpty()) {
					String[] nv = pair.split("=", 2);
					params.add(java.net.URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
							nv.length > 1 ? java.net.URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
				}
			}
		}
		Reply reply;
		try {
			reply = answer(request.getMethod(), Request.getPathInContext(request), params, body, request);
		} catch (Exception e) {
			e.printStackTrace();
			reply = status(500);
		}
		response.setStatus(reply.status);
		response.getHeaders().put(HttpHeader.CONTENT_TYPE, reply.contentType);
		if (reply.setCookie != null) {
			response.getHeaders().put(HttpHeader.SET_COOKIE, reply.setCookie);
		}
		Content.Sink.write(response, true, reply.body, callback);
		return true;
	}

	/** The value of a request cookie, or null. */
	protected static String cookie(Request request, String name) {
		String header = request.getHeaders().get(HttpHeader.COOKIE);
		if (header != null) {
			for (String part : header.split(";")) {
				String[] nv = part.trim().split("=", 2);
				if (nv.length == 2 && nv[0].equals(name)) {
					return nv[1].replace("\"", "");
				}
			}
		}
		return null;
	}

	protected static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
