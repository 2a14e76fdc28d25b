package com.bribero.jogtracker.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fetches the upgrade XML and posts the appinfo element whose name matches mAppName to the
 * handler. A bad URL, a stream that cannot be opened, a parse error or a cancel ends the thread
 * without sending any message.
 */
public class UpgradeCheckThread extends Thread {
	public static final int MESSAGE_NOAPPINFORMATION = 0;
	public static final int MESSAGE_APPINFORMATION = 1;
	
	private static final boolean DEFAULT_ADDISABLED = true;
	
	private String mUpgradeUrl;
	private String mAppName;
	private Handler mHandler;
	
	/**
	 * Read only once, after the stream opens. Setting it later does not stop parsing.
	 */
	private volatile boolean cancelled = false;
	public boolean isCancelled() {
		return cancelled;
	}
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}
	
	public UpgradeCheckThread(String upgradeUrl, String appName, Handler handler) {
		mUpgradeUrl = upgradeUrl;
		mAppName  = appName;
		mHandler = handler;
	}
	
	public void run() {
		//Open the url for reading.
		URL url;
		try{
			url = new URL(mUpgradeUrl);
		} catch (MalformedURLException e1){
			// Nothing to do but log the error and exit the thread...
			Log.e("Upgrade Url","Invalid Url");
			return;
		}
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(url.openStream());
		} catch (IOException e) {
			// Nothing to do but log the error and exit the thread...
			Log.e("Upgrade Url","Unable to open url for reading.");
			return;
		}
		
		// Cancelling here ends the thread silently, so the handler receives no message at all.
		if(isCancelled()) {
			closeReader(reader);
			return;
		}
		
		//Parse the xml response from the server.
		Bundle appInfo;
		try {
			appInfo = parseServerXml(reader);
			reader.close();
		} catch (XmlPullParserException e) {
			Log.e("Update Url Thread","XmlPullParser exception.");
			closeReader(reader);
			return;
		} catch (IOException e) {
			Log.e("Upgrade Url","Error parsing XML file from server.");
			closeReader(reader);
			return;
		}
		
		//If we have no application information, return. 
		if(appInfo == null) {
			// No appinfo element had a name matching mAppName.
			this.mHandler.sendEmptyMessage(MESSAGE_NOAPPINFORMATION);
			return;
		}
		
		Message message = new Message();
		message.what = MESSAGE_APPINFORMATION;
		message.setData(appInfo);
		this.mHandler.sendMessage(message);
	}
	
	
	/**
	 * Reads up to the end of the current element and, once an "adlist" tag
	 * has been seen, appends the text of every CDATA section to one XML string.
	 */
	private String extractInternalAdsXml(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
		int eventType;
		String topLevelTag;
		
		// Stops at the END_TAG at this depth, which closes the element the parser was on when
		// called. The parser is then left on that end tag for the caller's next().
		int myDepth = xmlPullParser.getDepth();		
		boolean isFound = false;
		String myAdXml = "";
		eventType = xmlPullParser.next();
		while(true) {
			
			if(eventType == XmlPullParser.END_TAG && myDepth == xmlPullParser.getDepth())
			{
				break;
			}
			
			// getName() is null for text and CDATA events, so it is used only on START_TAG.
			topLevelTag = xmlPullParser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				// isFound is never reset, so CDATA after the closing adlist tag but still inside
				// this element is also appended.
				if(topLevelTag.equalsIgnoreCase("adlist")) {
					isFound = true;
				}
			} else if(eventType == XmlPullParser.CDSECT) {
				if(isFound) {
					myAdXml = myAdXml + xmlPullParser.getText();
				}
			}
			// nextToken() is used because it reports CDATA as CDSECT, while next() would fold it
			// into TEXT.
			eventType = xmlPullParser.nextToken();
		}
		return myAdXml;
	}
	
	private Bundle parseServerXml(InputStreamReader reader) throws XmlPullParserException,IOException {
		boolean foundMatchingApplication = false;
		int eventType;
		String topLevelTag;
		Bundle b = new Bundle();
		
		//Read the inputStream from the server into the xmlPullParser
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xmlPullParser = factory.newPullParser();
		xmlPullParser.setInput(reader);
		
		//Now parse the results and put the matching application's
		//information into the bundle.
		eventType = xmlPullParser.getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT) {
			topLevelTag = xmlPullParser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if(topLevelTag.equalsIgnoreCase("appinfo")) {
					// Every matching appinfo element rewrites the same keys, so the last match
					// wins.
					String appName = xmlPullParser.getAttributeValue(null, "name");
					if(appName != null && appName.equalsIgnoreCase(mAppName)) {
						String versionCode = xmlPullParser.getAttributeValue(null,"version");
						versionCode = (versionCode != null) ? versionCode:"";
						b.putString("com.bribero.jogtracker.version", versionCode);
						
						//Note: We default to adsdisabled = true.  
						String adsDisabledRaw = xmlPullParser.getAttributeValue(null,"adsdisabled");
						// A missing attribute means ads are disabled. Any value other than "true"
						// (ignoring case) means they are enabled.
						if(adsDisabledRaw == null) {
							b.putBoolean("com.bribero.jogtracker.adsdiabled", DEFAULT_ADDISABLED);
						} else if(adsDisabledRaw.equalsIgnoreCase("true")) {
							b.putBoolean("com.bribero.jogtracker.adsdiabled", true);
						} else {
							b.putBoolean("com.bribero.jogtracker.adsdiabled", false);
						}
						
						String appMarketId = xmlPullParser.getAttributeValue(null,"appmarketuid");
						appMarketId = (appMarketId != null) ? appMarketId:"";
						b.putString("com.bribero.jogtracker.appmarketid", appMarketId);
						
						//Add the Ad information to the Bundle.
						String myAdXml = extractInternalAdsXml(xmlPullParser);
						// For example, CDATA "<ad/>" becomes "<adlist><ad/></adlist>". With no
						// CDATA the result is "<adlist></adlist>".
						myAdXml = "<adlist>" + myAdXml + "</adlist>";
						b.putString("com.bribero.jogtracker.adlist", myAdXml);						
						
						foundMatchingApplication = true;
					}
				}
			}
			eventType = xmlPullParser.next();
		}
		if(!foundMatchingApplication) {
			return null;
		}
		return b;
	}
	
	private static void closeReader(InputStreamReader reader) {
		try {
			reader.close();
		} catch (IOException e) {
			Log.e("Upgrade Url","Unable to close url reader.");
		}
	}
}
