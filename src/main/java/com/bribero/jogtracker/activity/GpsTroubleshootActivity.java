/*
 * Hosts the GPS help screen. onCreate inflates the layout, pads its root clear of the system bars
 * and the display cutout, and brands the action bar with the logo and the tips title. The
 * fragment's view-created callback is accepted and ignored.
 */
package com.bribero.jogtracker.activity;

import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.bribero.jogtracker.R;
import com.bribero.jogtracker.fragment.GpsTipsFragment;

/**
 * GPS help: whether GPS is on, a button to the location settings and a contact button, shown by
 * the embedded GpsTipsFragment.
 */
public class GpsTroubleshootActivity extends AppCompatActivity implements GpsTipsFragment.OnFragmentInteractionListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gpstroubleshoot);
		// Registered right after setContentView, since the root view must already exist for
		// findViewById to return it.
		setWindowInsets();

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setLogo(R.drawable.logo);
			getSupportActionBar().setTitle(R.string.gpsTipsTitle);
		}
	}

	@Override
	public void onFragmentViewCreated(Fragment f)
	{
	}

	/**
	 * Sets the window insets listener.
	 */
	private void setWindowInsets() {
		ViewCompat.setOnApplyWindowInsetsListener(
				findViewById(R.id.gpstroubleshoot_root_layout),
				(view, windowInsetsCompat) -> {
					// Below API 29 the padding stays as the layout sets it, because
					// android.graphics.Insets and toPlatformInsets need Android 10.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						Insets im = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).toPlatformInsets();
						view.setPadding(im.left, im.top, im.right, im.bottom);
					}
					// Returning CONSUMED keeps the insets from reaching child views, so they are
					// not padded a second time.
					return WindowInsetsCompat.CONSUMED;
				});
	}
}
