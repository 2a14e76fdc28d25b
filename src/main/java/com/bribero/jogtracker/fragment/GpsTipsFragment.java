/*
 * Shows GPS help: whether the device's GPS provider is on, a button that opens the system location
 * settings when it is off, and a button that starts a support email. onResume checks the GPS state
 * again, so coming back from the settings screen refreshes the display. The host activity must
 * implement OnFragmentInteractionListener and is told when the view has been created.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bribero.jogtracker.R;

public class GpsTipsFragment extends Fragment {

    public interface OnFragmentInteractionListener {
        void onFragmentViewCreated(Fragment f);
    }

    private OnFragmentInteractionListener listener;

    public GpsTipsFragment() {

    }

    public static GpsTipsFragment newInstance() {
        GpsTipsFragment fragment = new GpsTipsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned arguments are not used; the fragment reads no arguments.
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gpstips_fragment, container, false);

        ((Button)view.findViewById(R.id.gpst_enable_button)).setOnClickListener(mEnableListener);
        ((Button)view.findViewById(R.id.gpst_contact_button)).setOnClickListener(mGpsContactClickListener);

        // The host is notified only after both button handlers are attached.
        if (listener != null)
            listener.onFragmentViewCreated(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the display follows any GPS change made in the system settings
        // while the fragment was paused.
        updateDisplay();
        super.onResume();
    }

    private void updateDisplay() {
        Drawable enabledDrawable = getResources().getDrawable(R.drawable.gpsenabled);
        Drawable disabledDrawable = getResources().getDrawable(R.drawable.gpsdisabled);

        // These views are looked up through the activity, so they must be in the activity's view
        // hierarchy by the time onResume runs.
        final ImageView checkmarkImageView = (ImageView)getActivity().findViewById(R.id.gpst_checkmark_image_view);
        final TextView gpsEnabledTextView = (TextView)getActivity().findViewById(R.id.gpst_gps_enabled_text_view);
        final Button enableButton = (Button)getActivity().findViewById(R.id.gpst_enable_button);

        LocationManager mgr = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers do not count here. The enable
        // button is hidden while GPS is on, because all it does is open the settings screen.
        if (mgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            checkmarkImageView.setImageDrawable(enabledDrawable);
            gpsEnabledTextView.setText(R.string.gpsEnabled);
            enableButton.setVisibility(View.GONE);
        } else {
            checkmarkImageView.setImageDrawable(disabledDrawable);
            gpsEnabledTextView.setText(R.string.gpsDisabled);
            enableButton.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener mEnableListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens the system location settings, where the user turns GPS on; onResume picks up
            // the change on return.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    };

    private View.OnClickListener mGpsContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startContactActivity();
        }
    };

    private void startContactActivity() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that send email. The subject
        // is filled in, and the chooser title comes from the contactUs string.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, "JogTracker GPS Help Request");

        startActivity(Intent.createChooser(intent, getString(R.string.contactUs)));
    }
}
