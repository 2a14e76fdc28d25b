/*
 * Builds a JumpTap banner from widget settings filled from a SmartContext, then forwards the
 * view's error, no-ad, new-ad and click events to the NetworkAdapter callbacks. The network key is
 * split on '~' into publisher, spot and site ids; age, gender and a bracketed household income are
 * added when present. The view is always created on the application context, and if the SDK throws
 * while building it, createAdView returns null instead of a wrapper. Clicks are caught by a
 * listener set on the view each time a new ad arrives.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;
import com.belsanor.SmartContext;
import com.belsanor.util.LogUtil;

public class JumpTapAdapter extends NetworkAdapter implements JtAdViewListener {

	/**
	 * Set by createAdView and read by every event method, so events before the first createAdView
	 * pass null.
	 */
	private SmartContext smartContext = null;

	@Override
	protected final boolean isSdkAvailable() {
		try {
		    Class.forName("com.jumptap.adtag.JtAdView");
		    return true;
		} catch (Exception e) {
		    return false;	
		}
	}

	@Override
	public final WrappedAdView createAdView(final Activity activity, final Context applicationContext, AttributeSet attrs, final SmartContext smartContext) {
		this.smartContext = smartContext;
		JtAdView adView = null;
		
		// Apikey format: publisherId~spotId~siteId
		String[] ids = smartContext.getNetworkApikey().split("~");
		
        JtAdWidgetSettings wSettings = JtAdWidgetSettingsFactory.createWidgetSettings();
        
        // For example, "p~s" sets publisher p and spot s and leaves the site unset; a key with no
        // '~' sets only the publisher.
        wSettings.setPublisherId(ids[0]);
        if (ids.length>1) {
        	wSettings.setSpotId(ids[1]);
        }
        if (ids.length>2) {
        	wSettings.setSiteId(ids[2]);
        }
        
        if (smartContext.hasAge()) {
        	wSettings.setAge(smartContext.getAge());
        }
        
        if (smartContext.hasGender()) {
        	// Only the exact string "male" becomes "m"; any other value becomes "f".
        	if (smartContext.getGender().equals("male")){
        		wSettings.setGender("m");
        	} else {
        		wSettings.setGender("f");
        	}
        }
        
       	// Income is parsed as a whole number and mapped to the first bracket whose upper bound it
       	// does not exceed: 45000 gives "040_050", 150000 gives "150_OVER", and a negative value
       	// falls in "000_015"; a non-numeric value is skipped.
       	if (smartContext.hasIncome()) {
       		
       		try {
           		int income = Integer.parseInt(smartContext.getIncome());
           		if ( income <= 14999 ) {
           			wSettings.setHHI("000_015");
           		} else if ( income <= 19999 ) {
           			wSettings.setHHI("015_020");
           		} else if ( income <= 29999 ) {
           			wSettings.setHHI("020_030");
           		} else if ( income <= 39999 ) {
           			wSettings.setHHI("030_040");
           		} else if ( income <= 49999 ) {
           			wSettings.setHHI("040_050");
           		} else if ( income <= 74999 ) {
           			wSettings.setHHI("050_075");
           		} else if ( income <= 99999 ) {
           			wSettings.setHHI("075_100");
           		} else if ( income <= 124999 ) {
           			wSettings.setHHI("100_125");
           		} else if ( income <= 149999 ) {
           			wSettings.setHHI("125_150");
           		} else {
           			wSettings.setHHI("150_OVER");
           		}
       		} catch (NumberFormatException ex) { }
		}
       	// Both branches pass an application context, so an Activity only serves as a way to reach
       	// it.
       	try {
			if (activity != null) {
				adView = new JtAdView(activity.getApplicationContext(), wSettings);
			} else {
				adView = new JtAdView(applicationContext.getApplicationContext(), wSettings);
			}
	        adView.setAdViewListener(this);
		} catch (JtException ex) {
			LogUtil.warn("com.belsanor", getClass(), "createAdView", "Error creating JumpTap AdView", ex);
			// Callers must allow a null result when the SDK rejects the settings.
			return null;
		}
		return new StdWrappedAdView(adView);
	}

	/**
	 * Both error codes are ignored; any error counts as a failed load.
	 */
	public final void onAdError(JtAdView widget, int arg1, int arg2) {
		onAdFailedToLoad(smartContext);
	}

	public final void onFocusChange(JtAdView widget, int theWidgetID, boolean hasFocus) { }

	public void onInterstitialDismissed(JtAdView widget, int theWidgetID) { }

	/**
	 * The click listener is replaced on each new ad, so a click always reaches the base class
	 * through the listener set by the latest ad.
	 */
	public final void onNewAd(final JtAdView widget, final int widgetId, final String responseContent) {
		widget.setOnClickListener(new View.OnClickListener() {
			
			public final void onClick(View v) {
				onAdClicked(widget, widgetId, responseContent);
			}
		});
		onAdReceived(smartContext);
	}

	private final void onAdClicked(JtAdView widget, int widgetId, String responseContent) {
		onAdClicked(smartContext);
		
	}

	/**
	 * No ad found is reported the same way as an error.
	 */
	public void onNoAdFound(JtAdView widget, int widgetId) {
		onAdFailedToLoad(smartContext);
	}

}
