/*
 * Sends GET, POST and DELETE requests, following 302 redirects by hand and attaching a per-host
 * bearer token and the cookies held by CookieMonster. Each method loops: it opens the current URL,
 * sets headers and connects, then checks the response code. A 302 replaces the URL with the
 * Location header and repeats, and 400 or above fails; any other code ends the loop. After
 * success, CookieMonster stores the final response's Set-Cookie headers, and the connection is
 * returned still open for the caller to read and disconnect. Any failure is rethrown as
 * HttpException carrying the last readable response code, or 0.
 */
package com.bribero.core.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpUtil {
    /**
     * Static and shared by every caller. The key is the host name alone, so scheme and port are
     * not told apart.
     */
    private static HashMap<String, String> accessTokens = new HashMap<String, String>();

    /*
    * Sets the access token for the target host.
    * Insures that the access token is included in all future communication with the host.
    *
    * @param host The host to which the access should be associated.
    * @param accessToken The access token.
     */
    public static void setAccessToken(String host, String accessToken) {
        accessTokens.put(host, accessToken);
    }

    /*
    * Clears the access token for the host. Later requests to the host are sent
    * without an Authorization header.
     */
    public static void clearAccessToken(String host) {
        accessTokens.remove(host);
    }

    public static String getAccessToken(String host) {
        return accessTokens.get(host);
    }

    public static HttpURLConnection get(URL url) throws HttpException {
        HttpURLConnection connection = null;

        try {
            // The loop ends only on a non-302 code or an exception; no redirect count is kept.
            boolean complete = false;
            while(!complete) {
                connection = (HttpURLConnection)url.openConnection();
                // The loop follows redirects itself, so the platform must not follow them.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                // Headers are set on every pass, so each hop uses the token and cookies of the
                // host it is sent to. A redirect to another host therefore carries that host's
                // values, not the first host's.
                addAuthorizationHeader(connection);
                bakeCookies(connection);
                connection.setUseCaches(false);
                connection.connect();

                // Only 302 is followed. Other 3xx codes such as 301 or 303 fall to the else branch
                // and are returned as a completed response.
                if (connection.getResponseCode() == 302) {
                    String redirectUrl = connection.getHeaderField("location");

                    if (redirectUrl != null) {
                        // Resolves both absolute and relative locations against the current URL
                        url = new URL(url, redirectUrl);
                    } else {
                        throw new Exception("No location given for re-direct");
                    }

                } else if (connection.getResponseCode() >= 400) {
                    throw new Exception("HTTP Error " + connection.getResponseCode());
                } else {
                    complete = true;
                }
            }

            // Only the final response's cookies are stored. Set-Cookie headers on intermediate 302
            // responses are not read.
            eatCookies(connection);
        }
        catch(Exception ex) {
            // Stays 0 when no connection was opened, for example when openConnection throws, or
            // when reading the code raises IOException.
            int code = 0;
            try {
                if(connection != null) {
                    code = connection.getResponseCode();
                }
            }
            catch(IOException ioex) { }
            throw new HttpException(code, ex.getMessage(), ex);
        }

        return connection;
    }

    public static HttpURLConnection postForm(URL url, String urlEncodedString) throws HttpException {
        // String.getBytes() encodes with the platform default charset.
        return postForm(url, urlEncodedString.getBytes());
    }

    public static HttpURLConnection postForm(URL url, byte[] bytes) throws HttpException {
        return post(url, bytes, "application/x-www-form-urlencoded");
    }

    public static HttpURLConnection postJSON(URL url, String jsonString) throws HttpException {
        // This String overload also encodes with String.getBytes(), the platform default charset,
        // whatever the header below states.
        return postJSON(url, jsonString.getBytes());
    }

    public static HttpURLConnection postJSON(URL url, byte[] bytes) throws HttpException {
        return post(url, bytes, "application/json;charset=utf-8");
    }

    public static HttpURLConnection post(URL url, byte[] bytes, String contentType) throws HttpException {
        HttpURLConnection connection = null;

        try {
            boolean complete = false;
            while(!complete) {
                connection = (HttpURLConnection)url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                addAuthorizationHeader(connection);
                bakeCookies(connection);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setUseCaches(false);
                // Output must be enabled before connect. The body is written before
                // getResponseCode, which sends the request and reads the reply.
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.connect();

                OutputStream out = new BufferedOutputStream(connection.getOutputStream());
                out.write(bytes);
                out.flush();
                out.close();

                // On a 302 the loop sends the same bytes, method and content type again to the new
                // location.
                if (connection.getResponseCode() == 302) {
                    String redirectUrl = connection.getHeaderField("location");

                    if (redirectUrl != null) {
                        // Resolves both absolute and relative locations against the current URL
                        url = new URL(url, redirectUrl);
                    } else {
                        throw new Exception("No location given for re-direct");
                    }

                } else if (connection.getResponseCode() >= 400) {
                    throw new Exception("HTTP Error " + connection.getResponseCode());
                } else {
                    complete = true;
                }
            }

            eatCookies(connection);
        }
        catch(Exception ex) {
            int code = 0;
            try {
                if(connection != null) {
                    code = connection.getResponseCode();
                }
            }
            catch(IOException ioex) { }
            throw new HttpException(code, ex.getMessage(), ex);
        }

        return connection;
    }

    public static HttpURLConnection delete(URL url) throws Exception {
        HttpURLConnection connection = null;

        try {
            boolean complete = false;
            while(!complete) {
                connection = (HttpURLConnection)url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("DELETE");
                addAuthorizationHeader(connection);
                bakeCookies(connection);
                connection.setUseCaches(false);
                connection.connect();

                if (connection.getResponseCode() == 302) {
                    String redirectUrl = connection.getHeaderField("location");

                    if (redirectUrl != null) {
                        // Resolves both absolute and relative locations against the current URL
                        url = new URL(url, redirectUrl);
                    } else {
                        throw new Exception("No location given for re-direct");
                    }

                } else if (connection.getResponseCode() >= 400) {
                    throw new Exception("HTTP Error " + connection.getResponseCode());
                } else {
                    complete = true;
                }
            }

            eatCookies(connection);
         }
        catch(Exception ex) {
            int code = 0;
            try {
                if(connection != null) {
                    code = connection.getResponseCode();
                }
            }
            catch(IOException ioex) { }
            throw new HttpException(code, ex.getMessage(), ex);
        }

        return connection;
    }

    /**
     * Looks up the host of the connection's current URL, so redirected hops get their own token.
     * It sends "Bearer " followed by the token.
     */
    private static void addAuthorizationHeader(HttpURLConnection connection) {
        // Add access token
        String accessToken = accessTokens.get(connection.getURL().getHost());
        if(accessToken != null) {
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        }
    }

    /**
     * CookieMonster keys cookies by host only, matching how tokens are keyed here.
     */
    private static void eatCookies(HttpURLConnection connection) {
        CookieMonster.eatCookies(connection);
    }

    private static void bakeCookies(HttpURLConnection connection) {
        CookieMonster.bakeCookies(connection);
    }
}
