/*
 * Keeps per-host access tokens in two places: HttpUtil's token store, which requests use, and,
 * when remember is true, Authorization rows in the local database. Setting and clearing always
 * update HttpUtil first and only then touch the database. isAuthorized reads HttpUtil alone, so a
 * token that exists only in the database counts once loadAccessTokens has copied it over. Each
 * database access opens its own adapter and closes it in a finally block, even when a fetch or
 * write throws.
 */
package com.bribero.mountie;

import android.content.Context;

import com.bribero.core.http.HttpUtil;
import com.bribero.mountie.model.Authorization;
import com.bribero.mountie.model.MountieDbAdapter;

import java.util.List;

public class AuthUtil {
	public static void setAccessToken(Context context, String host, String accessToken, String userName, boolean remember) {
		HttpUtil.setAccessToken(host, accessToken);
		if(remember)
			AuthUtil.saveAccessToken(context, host, accessToken, userName);
	}
	
	/**
	 * With remember false, stored rows for the host survive and come back on the next
	 * loadAccessTokens call.
	 */
	public static void clearAccessToken(Context context, String host, boolean remember) {
		HttpUtil.clearAccessToken(host);
		if(remember)
			AuthUtil.deleteToken(context, host);
	}
		
	public static void loadAccessTokens(Context context) {
		MountieDbAdapter db = new MountieDbAdapter(context);
		db.open();
		try {
			for(Authorization a : db.fetchAuthorizations())
				HttpUtil.setAccessToken(a.getHost(), a.getAccessToken());
		} finally {
			db.close();
		}
	}
	
	public static boolean isAuthorized(String host) {
		return (HttpUtil.getAccessToken(host) != null);
	}
	
	public static Authorization getAuthorization(Context context, String host) {
		MountieDbAdapter db = new MountieDbAdapter(context);
		db.open();
		try {
			return db.fetchAuthorizationByHost(host);
		} finally {
			db.close();
		}
	}
	
	/**
	 * Upserts by host: a new row gets host, token and user name, but an existing row only has its
	 * token replaced, so the stored user name stays the one saved first.
	 */
	private static void saveAccessToken(Context context, String host, String accessToken, String userName) {
		MountieDbAdapter db = new MountieDbAdapter(context);
		db.open();
		try {
			Authorization authorization = db.fetchAuthorizationByHost(host);
			if(authorization == null) {
				authorization = new Authorization();
				authorization.setHost(host);
				authorization.setAccessToken(accessToken);
				authorization.setUserName(userName);
				db.insertAuthorization(authorization);
			} else {
				authorization.setAccessToken(accessToken);
				db.updateAuthorization(authorization);
			}
		} finally {
			db.close();
		}
	}

	private static void deleteToken(Context context, String host) {
		MountieDbAdapter db = new MountieDbAdapter(context);
		db.open();
		try {
			List<Authorization> list = db.fetchAuthorizations();
			for(int i = 0; i < list.size(); i++) {
				Authorization a = list.get(i);
				// Every row with a matching host is deleted, not just the first; removing the
				// entry and stepping i back keeps the index on the element that slid into slot i.
				if(a.getHost().equals(host)) {
					db.deleteAuthorization(a.getAuthorizationID());
					list.remove(i);
					i--;
				}
			}
		} finally {
			db.close();
		}
	}
}
