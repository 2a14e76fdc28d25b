package com.bribero.core.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bribero.core.model.Cookie;
import com.bribero.core.model.HNICoreDbAdapter;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class captures the cookies returned by a connection, stores them in memory, and can save
 * them to the database to persist across application closures. Cookies are simply stored by host
 * and sent back to them when later requests are made. Cookies for a given host are updated by
 * their name. Only the host is considered when determining the scope of the cookies.
 * Call eatCookies(HttpUrlConnection) after a web request to store the cookies.
 * Call bakeCookies(HttpUrlConnection) before a request to send along any cookies.
 */
public class CookieMonster {
    /**
     * Keyed by host name only; a cookie's own domain and path attributes are not consulted.
     * Static, so every caller in the process shares it.
     */
    private static Map<String, List<HttpCookie>> cookieJar = new HashMap<String, List<HttpCookie>>();

    /**
     * Returns null, not an empty list, when nothing is stored for the host. The list returned is
     * the one held in the jar.
     */
    public static List<HttpCookie> getCookies(String host) {
        return cookieJar.get(host);
    }

    /**
     * Each cookie goes through the same name-based replacement, so a later duplicate name in the
     * list wins.
     */
    public static void addOrUpdateCookies(String host, List<HttpCookie> cookies) {
        for(HttpCookie cookie: cookies) {
            addOrUpdateCookie(host, cookie);
        }
    }

    public static void eatCookies(HttpURLConnection connection) {
        Log.d(CookieMonster.class.getName(), "eatCookies() " + connection.getURL().getHost());

        // With no Set-Cookie header this is null and the jar is left unchanged.
        List<String> cookieHeaders = connection.getHeaderFields().get("Set-Cookie");
        if(cookieHeaders != null) {
            for(String cookieHeader : cookieHeaders) {
                // One header may carry several cookies, and parse returns each of them.
                for(HttpCookie cookie : HttpCookie.parse(cookieHeader)) {
                    // Cookies are filed under the host of the connection's URL.
                    addOrUpdateCookie(connection.getURL().getHost(), cookie);
                    Log.d(CookieMonster.class.getName(), "eatCookies() ate cookie " + cookie.toString());
                }
            }
        }
    }

    public static void bakeCookies(HttpURLConnection connection) {
        Log.d(CookieMonster.class.getName(), "bakeCookies() " + connection.getURL().getHost());

        // Only the bare host is matched, so stored cookies are sent whatever the path or port.
        List<HttpCookie> cookies = cookieJar.get(connection.getURL().getHost());

        if(cookies != null) {
            // All cookies go into a single Cookie header joined with ";", each rendered by
            // HttpCookie.toString.
            connection.setRequestProperty("Cookie", TextUtils.join(";", cookies));
            Log.d(CookieMonster.class.getName(), "bakeCookies() " + connection.getRequestProperty("Cookie"));
        }
    }

    /**
     * Pushes the cookies from the database into memory.
     *
     * @param context The application context.
     * @param host The host for which to buy cookies.
     */
    public static void buyCookies(Context context, String host) {
        HNICoreDbAdapter dbAdapter = new HNICoreDbAdapter(context);
        dbAdapter.open();
        try {
            for(Cookie cookie: dbAdapter.fetchCookiesByHost(host)) {
                HttpCookie c = new HttpCookie(cookie.getName(), cookie.getValue());
                // Version 0 makes toString render the plain name=value form when the cookie is
                // later baked.
                c.setVersion(0);
                // Merged by name, so a stored value replaces an in-memory cookie of the same name.
                addOrUpdateCookie(host, c);
            }
        }
        finally {
            dbAdapter.close();
        }
    }

    /**
     * Persists the cookies from memory into the database.
     *
     * @param context The application context.
     * @param host The host for which to store cookies.
     */
    public static void storeCookies(Context context, String host) {
        HNICoreDbAdapter dbAdapter = new HNICoreDbAdapter(context);
        dbAdapter.open();
        try {
            // Only name and value are persisted. Database rows with no matching cookie in memory
            // are left as they are.
            List<HttpCookie> cookies = getCookies(host);
            if(cookies != null) {
                for(HttpCookie cookie: cookies) {
                    // Looked up by host and name so each cookie maps to one row: insert when
                    // absent, update otherwise.
                    Cookie dbCookie = dbAdapter.fetchCookieByName(host, cookie.getName());
                    if(dbCookie == null) {
                        dbCookie = new Cookie();
                        dbCookie.setHost(host);
                        dbCookie.setName(cookie.getName());
                        dbCookie.setValue(cookie.getValue());
                        dbAdapter.insertCookie(dbCookie);
                    }
                    else {
                        dbCookie.setValue(cookie.getValue());
                        dbAdapter.updateCookie(dbCookie);
                    }
                }
            }
        }
        finally {
            dbAdapter.close();
        }
    }

    /**
     * Removes cookies for host from memory and removes any persisted cookies for this host.
     * @param context The application context.
     * @param host The host for which to remove cookies.
     */
    public static void clearCookies(Context context, String host) {
        HNICoreDbAdapter dbAdapter = new HNICoreDbAdapter(context);
        dbAdapter.open();
        try {
            // Rows are deleted first; if that throws, the in-memory cookies remain.
            dbAdapter.deleteCookies(host);
            cookieJar.remove(host);
        }
        finally {
            dbAdapter.close();
        }
    }

    /**
     * Drops every cookie with the same name, then appends the new one. Names within a host
     * therefore stay unique, and the newest cookie is last.
     */
    private static void addOrUpdateCookie(String host, HttpCookie cookie) {
        List<HttpCookie> cookies = cookieJar.get(host);

        if(cookies == null) {
            cookies = new ArrayList<HttpCookie>();
        }

        // The index advances only when nothing was removed, because remove(i) shifts the next
        // element into slot i.
        for(int i = 0; i < cookies.size(); ) {
            if(cookies.get(i).getName().equals(cookie.getName())) {
                cookies.remove(i);
            }
            else {
                i++;
            }
        }

        cookies.add(cookie);
        // Needed when the list was just created; for an existing list it re-puts the same object.
        cookieJar.put(host, cookies);
    }
}
