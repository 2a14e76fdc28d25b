/*
 * Shows a jog on a Google map, with its route drawn as purple polylines and colored markers, and
 * forwards location, tick, log and message updates to a child HUD fragment found by the id
 * map_hud_fragment. The hosting activity must implement OnFragmentInteractionListener. It is told
 * when the view is created and when the GPS or bio-status button is pressed. The map arrives later
 * through onMapReady, so the jog and the route points are kept in fields and drawn only once
 * googleMap is set. The notification message is held in a field and in saved state so it can be
 * shown again after the view is recreated.
 */
package com.bribero.jogtracker.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.bribero.core.canvas.CanvasUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.core.MapZoomHelper;
import com.bribero.jogtracker.model.BioLog;
import com.bribero.jogtracker.model.Jog;
import com.bribero.jogtracker.model.JogLog;
import com.bribero.jogtracker.model.Preferences;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

import java.util.ArrayList;

public class MapFragment extends Fragment implements
        JogTrackerFragment,
        OnMapReadyCallback
{

    private Button gpsButton;
    private ImageButton bioStatusButton;

    /**
     * Jog last passed to displayJog; displayJogMap redraws from it, including when the map becomes
     * ready after displayJog already ran.
     */
    private Jog mJog;
    /**
     * Points of the route segment being drawn: emptied on every full redraw and at each pause
     * point, so it holds only points since the last pause or redraw.
     */
    private ArrayList<LatLng> points;
    /**
     * Line showing the points list; a new one is added at each pause, and earlier segments stay on
     * the map as separate lines.
     */
    private Polyline polyline;
    private GoogleMap googleMap;

    /**
     * Message for the HUD, where the empty string means none; stored even without a view so
     * displayJog can show it again later.
     */
    private String notificationMessage = "";

    private OnFragmentInteractionListener listener;

    public MapFragment() {
        // Required empty public constructor
        points = new ArrayList<>();
    }

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null on first creation; otherwise the message written in
        // onSaveInstanceState is restored.
        if (savedInstanceState != null) {
            notificationMessage = savedInstanceState.getString("notificationMessage");
        }
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.map_fragment, container, false);

        gpsButton = view.findViewById(R.id.map_gps_button);
        bioStatusButton = view.findViewById(R.id.map_bio_status_button);

        // The map is a child fragment of the layout; getMapAsync calls onMapReady later, so the
        // map cannot be used when this method returns.
        SupportMapFragment smf = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_map_fragment);
        smf.getMapAsync(this);

        gpsButton.setOnClickListener(gpsClickListener);
        bioStatusButton.setOnClickListener(bioStatusClickListener);

        // listener is set in onAttach, which the fragment lifecycle runs before onCreateView.
        if (listener != null) {
            listener.onFragmentViewCreated(this);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("notificationMessage", notificationMessage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Both buttons only forward the click to the host; while detached, listener is null and the
     * click does nothing.
     */
    private View.OnClickListener gpsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onGpsClick();
            }
        }
    };

    private View.OnClickListener bioStatusClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onBioStatusClick();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException naming the activity.
        super.onAttach(activity);
        try {
            listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    // implementation of JogTrackerFragment

    public void updateCurrentLocation(JogTrackerServiceBinder locationBinder) {
        // HUD work is handed to the child fragment with id map_hud_fragment, which is looked up
        // again on each call.
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.updateCurrentLocation(locationBinder);
    }

    public void onTick(JogTrackerServiceBinder jogBinder, Preferences prefs, long elapsedTimeInMillis) {
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.onTick(jogBinder, prefs, elapsedTimeInMillis);
    }

    public void displayJog(JogTrackerServiceBinder jogBinder, Jog jog, Preferences prefs) {
        // Nothing happens before the view exists. Otherwise the jog is stored, the whole map is
        // rebuilt from its logs, the stored message is shown again (empty means hide) and the HUD
        // receives the jog.
        if(getView() == null) return;

        mJog = jog;
        displayJogMap();

        if("".equals(notificationMessage)) {
            hideMessage();
        } else {
            showMessage(notificationMessage);
        }

        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.displayJog(jogBinder, jog, prefs);
    }

    @Override
    public void onJogLogAdded(JogTrackerServiceBinder jogBinder, JogLog jogLog, Preferences prefs) {
        // Points are added even when the map is not ready yet; the polyline gets the whole list
        // each time, so the current segment grows by one point.
        LatLng newPoint = new LatLng(jogLog.getLatitude(), jogLog.getLongitude());
        points.add(newPoint);
        if(googleMap != null) {
            if(polyline != null) polyline.setPoints(points);
            if(hasMarker(jogLog)) {
                googleMap.addMarker(new MarkerOptions().position(newPoint).icon(getMarker(jogLog)));
            }
            // Runs after the point is drawn, so a pause point ends the old segment instead of
            // starting the new one.
            checkForPause(jogLog);
            // The camera follows the newest point and keeps the current zoom.
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(newPoint));
        }

        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.onJogLogAdded(jogBinder, jogLog, prefs);
    }

    @Override
    public void onBioLogAdded(JogTrackerServiceBinder jogBinder, BioLog bioLog, Preferences currentPreferences) {
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.onBioLogAdded(jogBinder, bioLog, currentPreferences);
    }

    public void onSyncStatusChanged(Jog jog) {
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.onSyncStatusChanged(jog);
    }

    public void showMessage(String message) {
        // Stored before the view check so that displayJog can show the message once a view exists.
        notificationMessage = message;
        if(getView() == null) return;
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.showMessage(message);
    }

    public void hideMessage() {
        notificationMessage = "";
        if(getView() == null) return;
        HUDFragment hud = (HUDFragment) getChildFragmentManager().findFragmentById(R.id.map_hud_fragment);
        hud.hideMessage();
    }

    public void onLocationPermissionGranted() {
        enableLocationTracking();
    }

    public void updateBioMonitorButton(JogTrackerServiceBinder jogBinder, Preferences currentPreferences) {
        // The heart button is hidden when the preferences turn off the bio monitor. Otherwise the
        // full heart shows only when a binder exists and reports the monitor connected, and the
        // disabled heart shows in every other case.
        if(getView() == null) return;

        ImageButton ib = getView().findViewById(R.id.map_bio_status_button);

        if(!currentPreferences.getUseBioMonitor()) {
            ib.setVisibility(View.GONE);
            return;
        }

        ib.setVisibility(View.VISIBLE);

        if(jogBinder != null) {
            if (jogBinder.isBioMonitorConnected()) {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.heart));
            } else {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.heartdisabled));
            }
        } else {
            ib.setImageDrawable(getResources().getDrawable(R.drawable.heartdisabled));
        }
    }

    // implementation of OnMapReadyCallback

    public void onMapReady(GoogleMap gMap) {
        // Pads the map by 55 dp on its left and top edges, turns on the my-location layer if
        // permission is held, and draws any jog that arrived before the map was ready.
        googleMap = gMap;
        if(googleMap != null) {
            googleMap.setPadding((int)CanvasUtil.dp2px(getView().getContext(), 55f), (int)CanvasUtil.dp2px(getView().getContext(), 55f), 0, 0);
            enableLocationTracking();
            displayJogMap();
        }
    }

    // private methods

    private boolean hasMarker(JogLog jogLog) {
        // Point types 0 to 3 get a marker; any other type is only part of the line.
        int type = jogLog.getPointType();
        if(type == 0 || type == 1 || type == 2 || type == 3) {
            return true;
        } else {
            return false;
        }
    }

    private BitmapDescriptor getMarker(JogLog jogLog) {
        // Types 0 and 3 give green markers, and types 1 and 2 give red ones.
        int type = jogLog.getPointType();
        float hue;
        switch(type) {
            case 3:
                hue = BitmapDescriptorFactory.HUE_GREEN;
                break;
            case 0:
                hue = BitmapDescriptorFactory.HUE_GREEN;
                break;
            case 1:
            case 2:
                hue = BitmapDescriptorFactory.HUE_RED;
                break;
            default:
                hue = BitmapDescriptorFactory.HUE_AZURE;
                break;
        }
        return BitmapDescriptorFactory.defaultMarker(hue);
    }

    private void addPolylineToMap() {
        if(googleMap == null) return;
        Paint paint = new Paint();
        paint.setARGB(255, 208, 91, 205);  // a medium purple
        // Line width is 3 dp, converted to pixels for this screen.
        PolylineOptions polylineOptions = new PolylineOptions()
                .color(paint.getColor())
                .width(CanvasUtil.dp2px(getView().getContext(), 3));
        polyline = googleMap.addPolyline(polylineOptions);
    }

    // a pause point ends the current polyline and starts a new one
    private void checkForPause(JogLog jogLog) {
        // Type 2 is the pause point: the current polyline is finished with the pause point
        // included, then an empty one starts. For points A, B (pause), C, the first line is A to B
        // and the second starts at C, so B and C are not joined.
        if(jogLog.getPointType() == 2) {
            if(polyline != null) polyline.setPoints(points);
            points.clear();
            addPolylineToMap();
        }
    }

    private void enableLocationTracking() {
        // The my-location layer is turned on only if fine location permission is already held;
        // onLocationPermissionGranted calls this again once the user grants it.
        int permissionCheck = ContextCompat.checkSelfPermission(
                getView().getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        );
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if(googleMap != null) googleMap.setMyLocationEnabled(true);
        }
    }

    private void displayJogMap() {
        // The points are cleared before the map check, so a redraw without a map still drops the
        // segment in progress.
        points.clear();
        if (googleMap == null) return;
        // Clearing the map removes all old markers and lines; a new polyline is added before the
        // loop so checkForPause has one to finish.
        googleMap.clear();
        addPolylineToMap();

        MapZoomHelper mapZoomHelper = new MapZoomHelper();

        if (mJog != null) {
            for (JogLog jogLog : mJog.getJogLogs()) {
                // A log at exactly 0,0 is skipped completely: it adds no zoom bounds, no line
                // point and no marker.
                if (jogLog.getLatitude() != 0.00000000000 || jogLog.getLongitude() != 0.00000000000) {
                    mapZoomHelper.includePoint(jogLog.getLatitude(), jogLog.getLongitude());
                    LatLng newPoint = new LatLng(jogLog.getLatitude(), jogLog.getLongitude());
                    points.add(newPoint);
                    if(hasMarker(jogLog)) {
                        googleMap.addMarker(new MarkerOptions().position(newPoint).icon(getMarker(jogLog)));
                    }
                    checkForPause(jogLog);
                }
            }
        }
        // Gives the last segment, the one after the final pause, to the current polyline; earlier
        // segments were set inside checkForPause.
        polyline.setPoints(points);
        // Center and zoom come from the MapZoomHelper, built from the points passed to
        // includePoint in the loop above.
        LatLng center = mapZoomHelper.getSuggestedMapCenter();
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                center,
                mapZoomHelper.getSuggestedZoomLevel()));
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentViewCreated(Fragment fragment);
        void onGpsClick();
        void onBioStatusClick();
    }

}
