/*
 * Creates an MdotM banner view and maps its request success, failure and click events to the
 * NetworkAdapter callbacks. Publisher id and mediation details are set on MdotMManager's static
 * setters before the view is built, so they are shared by all views, and each createAdView call
 * replaces them. Clicks come from a plain View click listener that calls fakeOnClick.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.mdotm.android.ads.MdotMManager;
import com.mdotm.android.ads.MdotMView;
import com.belsanor.SmartContext;

public class MdotMAdapter extends NetworkAdapter implements MdotMView.MdotMActionListener {

	/**
	 * Written by createAdView before the view exists, so the listener methods always see the
	 * context of the latest call.
	 */
	private SmartContext smartContext = null;

	@Override
	protected final boolean isSdkAvailable() {
		try {
		    Class.forName("com.mdotm.android.ads.MdotMManager");
		    return true;
		} catch (Exception e) {
		    return false;	
		}
	}

	@Override
	public final WrappedAdView createAdView(final Activity activity, final Context applicationContext, AttributeSet attrs, final SmartContext smartContext) {
		this.smartContext = smartContext;
        String siteId = smartContext.getNetworkApikey();
        // Static setters: the publisher id must be in place before the view is constructed.
        MdotMManager.setPublisherId(siteId);
        MdotMManager.setMediationLayerName("SenseMediator");
        MdotMManager.setMediationLayerVersion(Integer.parseInt("1"));

        MdotMView adView;
        if (activity != null)
        	adView = new MdotMView(activity, this);
        else
			adView = new MdotMView(applicationContext, this);
        
		// The view's own click listener is the only path to onAdClicked in this adapter.
		adView.setOnClickListener(new View.OnClickListener() {
			
			public final void onClick(View v) {
				fakeOnClick(v);
			}
		});
		return new StdWrappedAdView(adView);
	}

	public final void adRequestCompletedSuccessfully(MdotMView arg0) {
		onAdReceived(smartContext);
	}

	public final void adRequestFailed(MdotMView arg0) {
		onAdFailedToLoad(smartContext);
	}
	
	public final void fakeOnClick(View v) {
		onAdClicked(smartContext);
	}
	

}
