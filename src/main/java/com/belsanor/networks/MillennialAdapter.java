/*
 * Creates a Millennial Media banner and maps its return, failure and click events to the
 * NetworkAdapter callbacks. Demographic fields present in the SmartContext are copied into a
 * string Hashtable of metadata, with gender defaulting to "unknown", and location is sent
 * separately. Without an Activity the view is built from the application context and the given
 * attributes; with one, the network key is passed directly. Each view gets a random id before its
 * listener and metadata are set.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.millennialmedia.android.MMAdView;
import com.belsanor.SmartContext;
import com.belsanor.util.LogUtil;

import java.util.Hashtable;
import java.util.Random;

public final class MillennialAdapter extends NetworkAdapter implements MMAdView.MMAdListener {

	private SmartContext smartContext = null;

	@Override
	protected final boolean isSdkAvailable() {
		try {
		    Class.forName("com.millennialmedia.android.MMAdView");
		    return true;
		} catch (Exception e) {
		    return false;	
		}
	}

	@Override
	public final WrappedAdView createAdView(Activity activity, final Context applicationContext, AttributeSet attrs, final SmartContext smartContext) {
		LogUtil.debug("com.belsanor", getClass(), "createAdView", "init with " + attrs );
		this.smartContext = smartContext;
		String apid = smartContext.getNetworkApikey();
		MMAdView adView;
		// No Activity: the view must read its settings from attrs, since the network key is not
		// passed in this branch.
		if (activity == null) {
			LogUtil.debug("com.belsanor", getClass(), "createAdView", "creating adview from millennial with deprecated constructor");
			adView = new MMAdView(applicationContext, attrs);
		} else {
			adView = new MMAdView(activity, apid, "MMBannerAdTop", 60);
		}
		// Random non-negative id for the view, logged so the created view can be traced.
		int iid = Math.abs(new Random().nextInt());
		LogUtil.debug("com.belsanor", getClass(), "createAdView", "creating adview from millennial setId:" + iid);
		adView.setId(iid);
		adView.setListener(this);
		
		// We need to convert the SmartContext into a hashtable
		Hashtable<String, String> metaData = new Hashtable<String, String>();
		
        if (smartContext.hasAge()) {
        	metaData.put("age", smartContext.getAge());
        }	
        // Gender is always present in the metadata: "unknown" stands in when the context has none.
        if (smartContext.hasGender()) {
        	metaData.put("gender", smartContext.getGender());
        } else {
        	metaData.put("gender", "unknown");
        }
        if (smartContext.hasIncome() ) { 
        	metaData.put("income", smartContext.getIncome());
        }
        if (smartContext.hasZipcode() ) { 
        	metaData.put("zip", smartContext.getZipcode());
        } 
        if (smartContext.hasMarital() ) {
        	metaData.put("marital", smartContext.getMarital());
        }
        if (smartContext.hasEthnicity() ) {
    		metaData.put("ethnicity", smartContext.getEthnicity());
    	} 
        if (smartContext.hasSexualOrientation() ) {
    		metaData.put("orientation", smartContext.getSexualOrientation());
    	}

        if (smartContext.hasKeywords()) {
        	String[] kwords = smartContext.getKeywords();
        	// Keywords are joined with commas and no spaces, e.g. ["a","b","c"] gives "a,b,c"; the
        	// first element seeds the builder, so hasKeywords is relied on to mean at least one
        	// entry.
        	StringBuilder buffer = new StringBuilder(kwords[0]);
        	for (int i=1; i<kwords.length; i++) {
        		buffer.append(',').append(kwords[i]);
        	}
    		metaData.put("keywords", buffer.toString());
    	}
        if (smartContext.hasPoliticalOrientation() ) {
    		metaData.put("politics", smartContext.getPoliticalOrientation());
    	}
        if (smartContext.hasEducation() ) {
    		metaData.put("education", smartContext.getEducation());
    	}

        // Metadata goes in one call after the table is complete; location is not in the table and
        // is sent by its own call.
        adView.setMetaValues(metaData);
        if (smartContext.hasLocation()) {
        	adView.updateUserLocation(smartContext.getLocation());
        }
		
		return new StdWrappedAdView(adView);
	}

	/**
	 * Both click paths, new browser and overlay, are reported as the same click.
	 */
	public void MMAdClickedToNewBrowser(MMAdView arg0) {
		onAdClicked(smartContext);
	}

	public void MMAdClickedToOverlay(MMAdView arg0) {
		onAdClicked(smartContext);
	}

	public void MMAdFailed(MMAdView arg0) {
		onAdFailedToLoad(smartContext);
	}

	public void MMAdOverlayLaunched(MMAdView arg0) { }

	public void MMAdRequestIsCaching(MMAdView arg0) { }

	public void MMAdReturned(MMAdView arg0) {
		onAdReceived(smartContext);
	}

}
