/*
 * Builds a Mojiva ad server view from a SmartContext and reports its clicks to NetworkAdapter.
 * Most of the view's many constructor arguments are fixed values set as locals; only the site and
 * zone ids (from the '~'-split network key), keywords and latitude/longitude come from the
 * context. The view is passed through a nested subclass, given id 1 and a full-width layout 50
 * high, then wrapped. This adapter implements only the click listener, so it never reports
 * received or failed loads.
 */
package com.belsanor.networks;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.adserver.adview.AdServerView;
import com.adserver.adview.AdServerViewCore;
import com.belsanor.SmartContext;

import java.util.Hashtable;

public final class MojivaAdapter extends NetworkAdapter implements AdServerViewCore.OnAdClickListener {

	private SmartContext smartContext = null;

	@Override
	protected final boolean isSdkAvailable() {
		try {
		    Class.forName("com.adserver.adview.AdServerView");
		    return true;
		} catch (Exception e) {
		    return false;	
		}
	}

	@Override
	public final WrappedAdView createAdView(final Activity activity, final Context applicationContext, final AttributeSet atts, final SmartContext smartContext) {
		this.smartContext = smartContext;
		
		Context context;
		// The Activity is preferred as the view's context; the application context is used only
		// when no Activity is given.
		if (activity != null) {
			context = activity;
		} else {
			context = applicationContext;
		}
		// Size bounds passed to the view: width 300 to 320 and height 50 to 53.
		Integer minWidth = 300;
		Integer minHeight = 50;
		Integer maxWidth = 320;
		Integer maxHeight = 53;
		boolean fullWidth = false;
		int defaultResId = android.R.drawable.btn_default;
		// Reload interval in milliseconds, i.e. 30 seconds between reloads.
		Long reloadIntervalMs = 30000L;
		Integer refreshMode = 1;
		String appName = "ExampleApp";
		String campaignName = "campaign";
		Integer adFormat = 2;
		
		// Apikey format: siteId~zoneId
		String[] ids = smartContext.getNetworkApikey().split("~");
		
		String site_id;
		String zone_id;
		
		// The key must have at least two '~'-separated parts, e.g. "s~z" gives site s and zone z;
		// with no '~', reading ids[1] throws ArrayIndexOutOfBoundsException.
		site_id = ids[0];
		zone_id = ids[1];


		String address = "1.1.1.1"; 
		
		
		String keywords = null;
		     
		// Each keyword is trimmed and the results comma-joined, e.g. [" a ", "b "] gives "a,b";
		// without keywords the view gets null.
		if (smartContext.hasKeywords()){
				String[] kwords = smartContext.getKeywords();
	        	StringBuilder buffer = new StringBuilder(smartContext.getKeywords()[0].trim());
	        	for (int i=1; i<kwords.length; i++) {
	        		buffer.append(',').append(kwords[i].trim());
	        	}
				keywords = buffer.toString();
		}
			    
		Integer target = 3;
		Integer maturity = 3;
		String latitude;
		String longitude;

		String region;
		String country; 
		Boolean testMode = false;
		Integer gender = null;
		String city = null; 
		Integer areaCode = null; 
		Boolean debug = null;
		String extraOne=null; 
		String extraTwo= null; 
		String extraThree= null; 
		String extraFour= null; 
		String extraFive= null; 
		String extraSix= null; 
		Hashtable<String, String> parameterMap= null;
		// Coordinates go to the view as decimal strings built by String.valueOf, or null when the
		// context has no location.
		if (!smartContext.hasLocation()) {
			latitude = null;
			longitude = null; 
		} else {
			latitude = String.valueOf(smartContext.getLocation().getLatitude());
			longitude = String.valueOf(smartContext.getLocation().getLongitude());
		}
		region = null;
		country = null;
		// Arguments are positional and must stay in the order of the superclass constructor.
		AdServerView adServerViewObj = new MyMojivaAdServerView(context, minWidth,minHeight, 
		                      maxWidth, maxHeight,fullWidth,this,
		                      defaultResId,reloadIntervalMs,refreshMode,
		                      appName,campaignName,adFormat,
		                      site_id,zone_id,address,
		                      keywords,target,maturity,
		                      latitude,longitude,city,
		                      areaCode,testMode,gender,
		                      country,region,debug, 
		                      extraOne,extraTwo,extraThree,
		                      extraFour,extraFive,extraSix,
		                      parameterMap);
		// The same fixed id is set on every view this adapter creates.
		adServerViewObj.setId(1);
		//Setting layout parameters for the ad view
		ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		                                        50);
		// Width fills the parent and height is 50 pixels, the lower bound of the height range
		// above.
		adServerViewObj.setLayoutParams(lparams);
		return new StdWrappedAdView(adServerViewObj);
	}

	/**
	 * The clicked string argument is ignored; only the stored context is reported.
	 */
	public void click(String arg0) {
		onAdClicked(smartContext);
	}

	/**
	 * Subclass that only forwards every argument unchanged to the AdServerView constructor.
	 */
	public final class MyMojivaAdServerView extends AdServerView {

		public MyMojivaAdServerView(Context context, Integer minWidth,
				Integer minHeight, Integer maxWidth, Integer maxHeight,
				boolean fullWidth, AdServerViewCore.OnAdClickListener listener,
				int defaultResId, Long reloadIntervalMs,
				Integer refreshMode, String appName, String campaignName,
				Integer adFormat, String site_id, String zone_id,
				String address, String keywords, Integer target,
				Integer maturity, String latitude, String longitude,
				String city, Integer areaCode, Boolean testMode, Integer gender,
				String country, String region, Boolean debug, String extraOne,
				String extraTwo, String extraThree, String extraFour,
				String extraFive, String extraSix,
				Hashtable<String, String> parameterMap) {
			super(
					context, 
					minWidth, minHeight, 
					maxWidth, maxHeight, fullWidth, 
					listener,
					defaultResId, reloadIntervalMs, refreshMode, 
					appName, campaignName, adFormat, 
					site_id, zone_id, address, 
					keywords, target, maturity, 
					latitude, longitude, city, areaCode, 
					testMode, gender, country, region, 
					debug, extraOne, extraTwo, extraThree, extraFour, 
					extraFive, extraSix, 
					parameterMap
				);
		}
		
		
	}


}
