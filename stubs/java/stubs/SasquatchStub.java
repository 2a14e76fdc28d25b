/*
 * Stand-in for the Sasquatch file store, which can't be had here: a small working replacement on
 * localhost (port 60001 in LocalConfig's environment 1) that keeps each user's file catalogue and
 * deleted files in memory. It accepts only the tokens that the JogTracker site stub issued.
 */
package stubs;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ajax.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SasquatchStub extends StubServer {
	private static final String[] FILE_KEYS = { "SyncUUID", "FileTypeCode", "FileName", "UserName", "Timestamp",
			"AccessLevelCode", "ContentType", "FileSize", "IsPublished" };
	private static final String[] DELETED_KEYS = { "SyncUUID", "FileTypeCode", "FileName", "UserName", "Timestamp" };

	private final JogTrackerSiteStub site;
	/** Each stored or deleted file: its fields, and when the store last changed it (ms). */
	private final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> deleted = new LinkedHashMap<>();
	private long lastChange;

	public SasquatchStub(JogTrackerSiteStub site) {
		this.site = site;
	}

	@Override
	protected Reply answer(String method, String path, Fields params, String body, Request request) {
		String authorization = request.getHeaders().get(HttpHeader.AUTHORIZATION);
		String user = authorization == null ? null : site.tokens.get(authorization.replaceFirst("^Bearer ", ""));
		if (user == null) {
			return status(401);
		}
		String[] parts = path.replaceFirst("^/api/", "").split("/");
		if (method.equals("GET") && parts[0].equals("currenttime")) {
			return json("{\"CurrentTime\":\"" + iso(System.currentTimeMillis()) + "\"}");
		}
		if (method.equals("GET") && parts[0].equals("files") && parts.length >= 2) {
			return list(user, parts);
		}
		if (parts[0].equals("appfile")) {
			if (method.equals("POST")) {
				return store(user, body);
			}
			Map<String, Object> file = parts.length > 1 ? files.get(parts[1]) : null;
			if (file == null || !user.equals(file.get("UserName"))) {
				return status(404);
			}
			if (method.equals("GET")) {
				return json(new JSON().toJSON(fields(file, FILE_KEYS)));
			}
			if (method.equals("DELETE")) {
				files.remove(parts[1]);
				Map<String, Object> gone = fields(file, DELETED_KEYS);
				gone.put("Timestamp", iso(System.currentTimeMillis()));
				gone.put("changed", changeTime());
				deleted.put(parts[1], gone);
				return json("{}");
			}
		}
		return status(404);
	}

	/** /files/Kind/FileTypeCode/since/page/size: the user's files changed since then, a page at a time. */
	private Reply list(String user, String[] parts) {
		String kind = parts[1];
		String type = parts.length > 2 ? parts[2] : null;
		long since = parts.length > 3 ? sinceMillis(parts[3]) : 0;
		int page = parts.length > 4 ? Integer.parseInt(parts[4]) : 1;
		int size = parts.length > 5 ? Integer.parseInt(parts[5]) : 100;
		Map<String, Map<String, Object>> source;
		String[] keys;
		if (kind.equals("PrivateFiles")) {
			source = files;
			keys = FILE_KEYS;
		} else if (kind.equals("DeletedPrivateFiles")) {
			source = deleted;
			keys = DELETED_KEYS;
		} else {
			return json("[]");
		}
		List<Object> matches = new ArrayList<>();
		for (Map<String, Object> file : source.values()) {
			if (user.equals(file.get("UserName")) && (type == null || type.equals(file.get("FileTypeCode")))
					&& (long) file.get("changed") >= since) {
				matches.add(fields(file, keys));
			}
		}
		int from = Math.min(matches.size(), (page - 1) * size);
		return json(new JSON().toJSON(matches.subList(from, Math.min(matches.size(), from + size))));
	}

	private Reply store(String user, String body) {
		@SuppressWarnings("unchecked")
		Map<String, Object> sent = (Map<String, Object>) new JSON().fromJSON(body);
		Map<String, Object> file = fields(sent, FILE_KEYS);
		file.put("UserName", user);
		file.put("changed", changeTime());
		String id = (String) file.get("SyncUUID");
		files.put(id, file);
		deleted.remove(id);
		return json(new JSON().toJSON(fields(file, FILE_KEYS)));
	}

	/** A later time for each change, so that two changes in one millisecond stay in order. */
	private long changeTime() {
		lastChange = Math.max(lastChange + 1, System.currentTimeMillis());
		return lastChange;
	}

	private static Map<String, Object> fields(Map<String, Object> from, String[] keys) {
		Map<String, Object> copy = new LinkedHashMap<>();
		for (String key : keys) {
			copy.put(key, from.get(key));
		}
		return copy;
	}

	/** The URL's since: yyyyMMddHHmmss and the milliseconds in 7 digits, in UTC. */
	private static long sinceMillis(String since) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return format.parse(since.substring(0, 14)).getTime() + Long.parseLong(since.substring(14));
		} catch (Exception e) {
			return 0;
		}
	}

	private static String iso(long millis) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'0000Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
