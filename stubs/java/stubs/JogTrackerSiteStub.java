/*
 * Stand-in for the JogTracker site, which can't be had here: a small working replacement on
 * localhost (port 55916 in LocalConfig's environment 1) that keeps accounts, sessions and jogs in
 * memory. Its sign-in is a plain stand-in: it knows only the accounts created on it and answers
 * "Not authenticated" to anything else. It also answers the upgrade check with the version it is
 * started with.
 */
package stubs;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.Fields;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class JogTrackerSiteStub extends StubServer {
	/** The Sasquatch user name is this prefix and the site's user name. */
	public static final String SASQUATCH_USER_PREFIX = "MountieChild.BribeRo.JogTracker.";
	private static final String SESSION_COOKIE = "JTSESSION";

	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** Sasquatch tokens issued here, with their Sasquatch user name; the file store reads it. */
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Map<String, StoredJog> jogs = new ConcurrentHashMap<>();
	/** Error reports posted to SvcLog.aspx. */
	public final List<String> errorLog = new ArrayList<>();
	private final int upgradeVersion;

	/** A jog as uploaded: its header elements in order, and its points and heart rates. */
	static final class StoredJog {
		String owner;
		final Map<String, String> header = new LinkedHashMap<>();
		final Map<String, Map<String, String>> jogLogs = new LinkedHashMap<>();
		final Map<String, Map<String, String>> bioLogs = new LinkedHashMap<>();
	}

	public JogTrackerSiteStub(int upgradeVersion) {
		this.upgradeVersion = upgradeVersion;
	}

	@Override
	protected Reply answer(String method, String path, Fields params, String body, Request request) throws Exception {
		String user = sessions.get(String.valueOf(cookie(request, SESSION_COOKIE)));
		switch (path) {
			case "/SvcLogin.aspx":
				return login(params.getValue("u"), params.getValue("p"));
			case "/SvcLogout.aspx":
				sessions.remove(String.valueOf(cookie(request, SESSION_COOKIE)));
				return success("");
			case "/SvcCreateAccount.aspx":
				return createAccount(params.getValue("UserName"), params.getValue("Password"), params.getValue("EmailAddress"));
			case "/SvcSasquatchToken.aspx":
				if (user == null) {
					return error("Not authenticated");
				}
				String token = UUID.randomUUID().toString();
				tokens.put(token, SASQUATCH_USER_PREFIX + user);
				return success("<host>localhost</host><accessToken>" + token + "</accessToken><userName>"
						+ escape(SASQUATCH_USER_PREFIX + user) + "</userName>");
			case "/SvcSyncJog.aspx":
				return user == null ? error("Not authenticated") : storeJog(user, params.getValue("JogXml"));
			case "/JogXml.aspx":
				return user == null ? error("Not authenticated") : jogXml(params.getValue("syncID"), params.getValue("MaxJogLogs"));
			case "/SvcLog.aspx":
				synchronized (errorLog) {
					errorLog.add(params.getValue("level") + ": " + params.getValue("message"));
				}
				return success("");
			case "/AppInfo/app_info_check":
				return xml("<appinfolist><appinfo name=\"jogtracker\" version=\"" + upgradeVersion + "\"/></appinfolist>");
			default:
				return status(404);
		}
	}

	private static Reply success(String content) {
		return xml("<response><success/>" + content + "</response>");
	}

	private static Reply error(String message) {
		return xml("<response><error>" + escape(message) + "</error></response>");
	}

	private Reply signedIn(String user, String content) {
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		Reply reply = success(content);
		reply.setCookie = SESSION_COOKIE + "=" + session + "; Path=/";
		return reply;
	}

	private Reply login(String user, String password) {
		if (user == null || user.isEmpty()) {
			return error("u missing");
		}
		if (password == null || password.isEmpty()) {
			return error("p missing");
		}
		if (!password.equals(passwords.get(user))) {
			return error("Not authenticated");
		}
		return signedIn(user, "<userName>" + escape(user) + "</userName>");
	}

	private Reply createAccount(String user, String password, String email) {
		if (user == null || user.isEmpty() || password == null || password.isEmpty() || email == null || email.isEmpty()) {
			return error("UserName, Password and EmailAddress are required");
		}
		if (passwords.putIfAbsent(user, password) != null) {
			return error("The user name " + user + " is taken");
		}
		return signedIn(user, "");
	}

	private Reply storeJog(String user, String jogXml) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(jogXml.getBytes(StandardCharsets.UTF_8)));
		Element root = doc.getDocumentElement();
		String syncId = text(root, "SyncID");
		StoredJog jog = jogs.computeIfAbsent(syncId, id -> new StoredJog());
		synchronized (jog) {
			jog.owner = user;
			for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					String name = n.getNodeName();
					if (name.equals("JogLogs")) {
						append(jog.jogLogs, (Element) n, "jl", "pt");
					} else if (name.equals("BioLogs")) {
						append(jog.bioLogs, (Element) n, "bl", "hr");
					} else {
						jog.header.put(name, name.equals("UserName") ? user : n.getTextContent());
					}
				}
			}
		}
		return success("<SyncID>" + escape(syncId) + "</SyncID>");
	}

	/** Adds each entry once, keyed by its elapsed time and the given field, as resends repeat them. */
	private static void append(Map<String, Map<String, String>> stored, Element list, String tag, String keyField) {
		NodeList entries = list.getElementsByTagName(tag);
		for (int i = 0; i < entries.getLength(); i++) {
			Map<String, String> fields = new LinkedHashMap<>();
			for (Node n = entries.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					fields.put(n.getNodeName(), n.getTextContent());
				}
			}
			stored.putIfAbsent(fields.get("et") + "/" + fields.get(keyField), fields);
		}
	}

	private Reply jogXml(String syncId, String maxJogLogs) {
		StoredJog jog = syncId == null ? null : jogs.get(syncId);
		if (jog == null) {
			return error("Unknown SyncID: " + syncId);
		}
		boolean withLogs = maxJogLogs == null || !maxJogLogs.equals("0");
		StringBuilder xml = new StringBuilder("<Jog>");
		synchronized (jog) {
			jog.header.forEach((name, value) -> xml.append('<').append(name).append('>')
					.append(escape(value)).append("</").append(name).append('>'));
			xml.append("<JogLogs>");
			if (withLogs) {
				jog.jogLogs.values().forEach(fields -> element(xml, "jl", fields));
			}
			xml.append("</JogLogs><BioLogs>");
			if (withLogs) {
				jog.bioLogs.values().forEach(fields -> element(xml, "bl", fields));
			}
		}
		xml.append("</BioLogs></Jog>");
		return xml(xml.toString());
	}

	private static void element(StringBuilder xml, String tag, Map<String, String> fields) {
		xml.append('<').append(tag).append('>');
		fields.forEach((name, value) -> xml.append('<').append(name).append('>').append(escape(value))
				.append("</").append(name).append('>'));
		xml.append("</").append(tag).append('>');
	}

	private static String text(Element root, String name) {
		NodeList nodes = root.getElementsByTagName(name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
