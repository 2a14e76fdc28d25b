/*
 * Builds a Google Ads banner view from a SmartContext and relays the SDK's load, failure and
 * leave-application events to the NetworkAdapter callbacks. createAdView must run before any event
 * arrives, because it stores the context that every listener method passes on. With an Activity
 * the view gets its banner size and key through the constructor; without one, the view is built
 * from the application context and the nested FakeAttributeSet supplies the size and unit id as if
 * they were layout attributes. Keywords, birthday, gender and location are copied from the context
 * onto the request, which is then loaded at once.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.belsanor.SmartContext;
import com.belsanor.util.LogUtil;

import java.util.Calendar;

public class AdMobAdapter extends NetworkAdapter implements AdListener {

	
	/**
	 * Context of the most recent createAdView call; a later call replaces it, so events from an
	 * earlier view then report the newer context.
	 */
	private SmartContext smartContext = null;

	/* (non-Javadoc)
	 * @see com.belsanor.networks.NetworkAdapter#isSdkAvailable()
	 */
	@Override
	protected final boolean isSdkAvailable() {
		// Probes the classpath for the SDK's view class: a ClassNotFoundException from
		// Class.forName is caught and turns into false.
		try {
		    Class.forName("com.google.ads.AdView");
		    return true;
		} catch (Exception e) {
		    return false;	
		}
	}

	/* (non-Javadoc)
	 * @see com.belsanor.networks.NetworkAdapter#createAdView(android.app.Activity, android.content.Context, android.util.AttributeSet, com.belsanor.SmartContext)
	 */
	@Override
	public final WrappedAdView createAdView(final Activity activity, final Context applicationContext, AttributeSet attrs, final SmartContext smartContext) {
		
		// Must be stored before setAdListener, since an SDK callback reads this field.
		this.smartContext = smartContext;
		
		String siteId = smartContext.getNetworkApikey();
		
		AdView adView;
		// No Activity: size and unit id cannot go to the constructor, so the wrapper answers the
		// attribute lookups the view makes (adSize and adUnitId) from the context's values.
		if (activity == null) {
			adView = new AdView(applicationContext, new FakeAttributeSet(attrs, smartContext));
		} else {
			adView = new AdView(activity, AdSize.BANNER, siteId);
		}
		// The adapter itself is the listener, so the callbacks below turn SDK events into
		// base-class notifications.
		adView.setAdListener(this);
        // init the AdRequest
        AdRequest aRequest = new AdRequest();
        
        // We look to override all bits of data
        if ( smartContext.hasKeywords() ) {
        	// Each keyword is added on its own; none are joined or trimmed here.
        	String[] keywords = smartContext.getKeywords();
            for (String key : keywords) {
				aRequest.addKeyword(key);
			}
        }
        if (smartContext.hasAge()) {
        	// A non-numeric age throws NumberFormatException, which is swallowed, so the request
        	// goes out with no birthday rather than failing.
        	try {
	        	Calendar cal = Calendar.getInstance();
	        	// Birthday in the middle of the year of birth derived from the age
	        	int year = cal.get(Calendar.YEAR) - Integer.parseInt(smartContext.getAge());
	        	aRequest.setBirthday(year+"0615");	
        	} catch (NumberFormatException ex) { }
        }
        if (smartContext.hasGender()) {
        	// Case-sensitive match: only the exact string "male" maps to MALE, and every other
        	// gender value, including "Male", is sent as FEMALE.
        	if ( smartContext.getGender().equals("male")) {
        		aRequest.setGender(AdRequest.Gender.MALE);
        	} else {
        		aRequest.setGender(AdRequest.Gender.FEMALE);
        	}
        }
        if (smartContext.hasLocation()) {
        	aRequest.setLocation(smartContext.getLocation());
        }
        
        // Launch the search with the configured AdRequest
        adView.loadAd(aRequest);
        
		return new StdWrappedAdView(adView);
	}

	
	// Implement the AdViewListener interface
	public final void onDismissScreen(Ad arg0) {
		// We don't do anything at the present
	}

	/**
	 * Reported to the base class whatever the error code is.
	 */
	public final void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// We have failed to receive an ad
		this.onAdFailedToLoad(smartContext);
	}

	/**
	 * Leaving the application is the signal this adapter reports as a click.
	 */
	public final void onLeaveApplication(Ad arg0) {
		// The user is leaving the application
		this.onAdClicked(smartContext);
	}

	public final void onPresentScreen(Ad arg0) {
		// We don't do anything at the moment
	}

	/**
	 * Reports success for each ad the view receives.
	 */
	public final void onReceiveAd(Ad arg0) {
		// We got the ad
		this.onAdReceived(smartContext);
	}
	
	/**
	 * AttributeSet wrapper that may hold a null delegate: every lookup forwards to attrs when
	 * present and otherwise returns the caller's default, 0 or null, except adSize and adUnitId,
	 * which are answered from fixed or context values.
	 */
	public final class FakeAttributeSet implements AttributeSet {
		
		final AttributeSet attrs;
		final SmartContext smartContext;
		
		protected FakeAttributeSet(AttributeSet attrs, SmartContext smartContext) {
			this.attrs = attrs;
			this.smartContext = smartContext;
		}
		
		public final boolean getAttributeBooleanValue(int index, boolean defaultValue) {
			// Forwarding pattern repeated by the other methods: a null attrs yields the supplied
			// default, so an empty wrapper acts as an attribute set with no entries.
			return (attrs!=null) ? attrs.getAttributeBooleanValue(index, defaultValue) : defaultValue;
		}


		public final boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) {
			return (attrs!=null) ? attrs.getAttributeBooleanValue(namespace, attribute, defaultValue) : defaultValue;
		}


		public int getAttributeCount() {
			return (attrs!=null) ? attrs.getAttributeCount() : 0;
		}


		public float getAttributeFloatValue(int index, float defaultValue) {
			return (attrs!=null) ? attrs.getAttributeFloatValue(index, defaultValue) : defaultValue;
		}


		public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) {
			return (attrs!=null) ? attrs.getAttributeFloatValue(namespace, attribute, defaultValue) : defaultValue;
		}


		public int getAttributeIntValue(int index, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeIntValue(index, defaultValue) : defaultValue;
			
		}


		public int getAttributeIntValue(String namespace, String attribute, int defaultValue) {
			// Matched case-insensitively and before the delegate is asked, so an adSize in real
			// XML attributes is always overridden.
			if (attribute.equalsIgnoreCase("adSize")) {
				// 1 is for BANNER
				LogUtil.debug("com.belsanor", getClass(), "getAttributeIntValue", "adSize=1");
				return 1;
			}
			return (attrs!=null) ? attrs.getAttributeIntValue(namespace, attribute, defaultValue) : defaultValue;
		}


		public int getAttributeListValue(int index, String[] options, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeListValue(index, options, defaultValue) : defaultValue;
		}


		public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeListValue(namespace, attribute, options, defaultValue) : defaultValue;
		}


		public String getAttributeName(int index) {
			return (attrs!=null) ? attrs.getAttributeName(index) : null;
		}


		public int getAttributeNameResource(int index) {
			return (attrs!=null) ? attrs.getAttributeNameResource(index) : 0;
		}


		public int getAttributeResourceValue(int index, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeResourceValue(index, defaultValue) : defaultValue;
		}


		public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeResourceValue(namespace, attribute, defaultValue) : defaultValue;
		}


		public int getAttributeUnsignedIntValue(int index, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeUnsignedIntValue(index, defaultValue) : defaultValue;
		}


		public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) {
			return (attrs!=null) ? attrs.getAttributeUnsignedIntValue(namespace, attribute, defaultValue) : defaultValue;
		}


		public String getAttributeValue(int index) {
			return (attrs!=null) ? attrs.getAttributeValue(index) : null;
		}


		public String getAttributeValue(String namespace, String name) {
			// Any casing of adUnitId returns the context's network key, whatever attrs holds; a
			// null name would throw before the delegate is reached.
			if (name.equalsIgnoreCase("adUnitId")) {
				return smartContext.getNetworkApikey();
			}
			return (attrs!=null) ? attrs.getAttributeValue(namespace, name) : null;
		}


		public String getClassAttribute() {
			return (attrs!=null) ? attrs.getClassAttribute() : null;
		}


		public String getIdAttribute() {
			return (attrs!=null) ? attrs.getIdAttribute() : null;
		}


		public int getIdAttributeResourceValue(int defaultValue) {
			return (attrs!=null) ? attrs.getIdAttributeResourceValue(defaultValue) : defaultValue;
		}


		public String getPositionDescription() {
			return (attrs!=null) ? attrs.getPositionDescription() : null;
		}


		public int getStyleAttribute() {
			return (attrs!=null) ? attrs.getStyleAttribute() : 0;
		}
		
	}

}
