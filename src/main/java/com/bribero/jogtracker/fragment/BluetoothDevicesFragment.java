/*
 * Lets the user pick a Bluetooth device from a list and hands the choice to the hosting activity.
 * onStart starts and binds JogTrackerService, and once it connects the fragment asks the service
 * to disconnect its bio monitor. It then fills the list with a "no device" row plus either live
 * scan results or paired device names. A small state machine in checkPermissions walks a queue of
 * permission groups, first through an optional rationale activity and then through the runtime
 * request for BLUETOOTH_SCAN and BLUETOOTH_CONNECT on Android 12 and later. onResume,
 * onActivityResult and onRequestPermissionsResult each push it a step further, and updateDisplay
 * keeps the progress bar and search button in line with the binding and scan state.
 */
package com.bribero.jogtracker.fragment;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bribero.core.bluetooth.BluetoothUtil;
import com.bribero.core.event.EventListener;
import com.bribero.core.os.AsyncTaskResult;
import com.bribero.core.text.StringUtil;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.activity.RequestBluetoothPermissionActivity;
import com.bribero.jogtracker.core.FeatureSet;
import com.bribero.jogtracker.service.BluetoothDeviceScanProgressEventArgs;
import com.bribero.jogtracker.service.BluetoothDeviceScanTask;
import com.bribero.jogtracker.service.JogTrackerService;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Implements ServiceConnection so the fragment itself is passed to bindService and unbindService.
 */
public class BluetoothDevicesFragment extends Fragment implements ServiceConnection {

    /**
     * An empty deviceAddress and deviceName mark the "no device" entry. Paired-device entries
     * carry an empty address and only a name.
     */
    private class ListItem{
        public String deviceName;
        public String deviceAddress;
    }

    /**
     * Holds the same list object as listItems, so rows added by the scan listener show up after
     * notifyDataSetChanged without building a new adapter.
     */
    private class ListItemAdapter extends ArrayAdapter<ListItem> {

        private ArrayList<ListItem> items;

        public ListItemAdapter(Context context, int textViewResourceId, ArrayList<ListItem> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }

        /**
         * Display rule: an empty address and name show the "none" string, otherwise the name is
         * shown, falling back to the address when the name is empty.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row with no parent and does not reuse convertView.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.btdevices_item, null);
            ListItem item = items.get(position);
            if (item != null) {
                TextView tv = (TextView) view.findViewById(R.id.btdevice_item_title_text_view);
                // Example: a paired entry with name "X" and address "" shows "X". The leading
                // entry with both fields empty shows the none string.
                if( StringUtil.isNullOrEmpty(item.deviceAddress) && StringUtil.isNullOrEmpty(item.deviceName) ) {
                    tv.setText(getActivity().getString(R.string.bioMonitorDeviceNameNone));
                }
                else {
                    if( StringUtil.isNullOrEmpty(item.deviceName) ) {
                        tv.setText(item.deviceAddress);
                    }
                    else {
                        tv.setText(item.deviceName);
                    }
                }
            }
            return view;
        }
    }

    /**
     * Request code for requestPermissions; onRequestPermissionsResult matches on it.
     */
    private final static int PERMISSIONS_REQUEST_BLUETOOTH = 1;

    /**
     * The only group id placed in the permission queue and tested inside checkPermissions.
     */
    private static final String PERMISSION_GROUP_BLUETOOTH = "BLUETOOTH";

    // Used to track state on why we are requesting permission
    private static final int PERMISSION_REQUEST_STATE_INITIAL = 0;
    private static final int PERMISSION_REQUEST_STATE_SHOWED_RATIONALE = 1;
    private static final int PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED = 2;
    /**
     * GRANT and SKIP are set by onActivityResult from the rationale activity's result code.
     */
    private static final int PERMISSION_REQUEST_STATE_RATIONALE_GRANT = 3;
    private static final int PERMISSION_REQUEST_STATE_RATIONALE_SKIP = 4;
    /**
     * While in PERMISSION_REQUESTED or SHOWED_RATIONALE, checkPermissions returns at once until a
     * result callback moves the state on.
     */
    private static final int PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED = 5;
    private static final int PERMISSION_REQUEST_STATE_DONE = 6;

    // Request code for launching the rationale activity
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 6;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. updateDisplay disables the
     * search button while it is null.
     */
    private JogTrackerServiceBinder jogTrackerService;

    /**
     * Lets the anonymous click listener pass this fragment to the host callback.
     */
    private BluetoothDevicesFragment self = this;

    /**
     * Read only when a scan task is created, so a new value affects the next scan, not a running
     * one.
     */
    private UUID gattCharacteristicUUIDs[];
    public UUID[] getGattCharacteristicUUIDs() {
        return gattCharacteristicUUIDs;
    }
    public void setGattCharacteristicUUIDs(UUID[] value) {
        gattCharacteristicUUIDs = value;
    }

    /**
     * Chooses between a live scan and paired names in showDevices, and controls whether
     * updateDisplay shows the search button.
     */
    private boolean showBluetoothLowEnergyDevices;
    public boolean getShowBluetoothLowEnergyDevices() {
        return showBluetoothLowEnergyDevices;
    }
    public void setShowBluetoothLowEnergyDevices(boolean value) {
        showBluetoothLowEnergyDevices = value;
    }

    /**
     * Head-of-queue state for checkPermissions; it is saved and restored together with the queue.
     */
    private int mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;
    private ArrayList<String> mPermissionRequestQueue = new ArrayList<String>();
    /**
     * Non-null exactly while a scan is running; isScanning relies on this and scanTaskCompleted
     * clears it.
     */
    private BluetoothDeviceScanTask scanTask;

    /**
     * Set in onAttach and cleared in onDetach, so the click listener checks it for null.
     */
    private OnFragmentInteractionListener listener;

    public BluetoothDevicesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BluetoothDevicesFragment.
     */
    public static BluetoothDevicesFragment newInstance() {
        BluetoothDevicesFragment fragment = new BluetoothDevicesFragment();
        return fragment;
    }

    /**
     * initPermissionRequestQueue runs after the restore, so every creation ends with one Bluetooth
     * group in the INITIAL state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mPermissionRequestState = savedInstanceState.getInt("permissionRequestState");
            mPermissionRequestQueue = savedInstanceState.getStringArrayList("permissionRequestQueue");
        }

        initPermissionRequestQueue();
    }

    /**
     * Only the search button is wired here; the list gets its adapter later in showDevices, once
     * the service connects.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.btdevices_fragment, container, false);
        Button b = (Button) v.findViewById(R.id.btdevices_search_button);
        b.setOnClickListener(searchListener);
        return v;
    }

    /**
     * The list is not built here; it is filled when onServiceConnected fires after the bind.
     */
    @Override
    public void onStart() {
        super.onStart();
        connectToJogTrackerService();
        updateDisplay();
    }

    /**
     * Cancels any scan before unbinding, the reverse of the order used in onStart.
     */
    @Override
    public void onStop() {
        scanLeDevice(false);
        disconnectFromJogTrackerService();
        super.onStop();
    }

    /**
     * Keys must match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("permissionRequestState", mPermissionRequestState);
        savedInstanceState.putStringArrayList("permissionRequestQueue", mPermissionRequestQueue);
    }

    /**
     * Fails fast with a descriptive ClassCastException when the host activity lacks the callback
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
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

    /**
     * The bio monitor is disconnected before the list is rebuilt. The rebuild may start a scan, so
     * updateDisplay runs afterwards to show the progress bar.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        jogTrackerService = (JogTrackerServiceBinder)iBinder;

        jogTrackerService.disconnectBioMonitor();

        showDevices(getView());

        updateDisplay();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        jogTrackerService = null;

        updateDisplay();
    }

    /**
     * Only grantResults[0] is tested, which is BLUETOOTH_SCAN given the request order in
     * requestBluetoothPermission. Whether or not it is granted, the state becomes DONE so the
     * machine pops this group and moves on. On a grant the list is rebuilt so a scan can start.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_BLUETOOTH: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showDevices(getView());
                    updateDisplay();
                }
                mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
                checkPermissions();
            }
        }
    }

    /**
     * Runs the permission machine on every resume. In a waiting state it returns without doing
     * anything.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkPermissions();
    }

    /**
     * Any result that carries a data Intent is ignored. Only a data-less result from the rationale
     * activity advances the state: RESULT_OK leads on to the runtime request, and anything else
     * leads to SKIP and then DONE without requesting.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            return;
        }

        // Check to see if we got this result from a request to show the bluetooth rationale
        if (requestCode == BLUETOOTH_PERMISSION_REQUEST_CODE) {

            if (resultCode == Activity.RESULT_OK) {
                mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_GRANT;
            }
            else {
                mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_SKIP;
            }

            checkPermissions();
        }
    }

    public interface OnFragmentInteractionListener {
        void onBluetoothDeviceClick(BluetoothDevicesFragment fragment, String deviceName, String deviceAddress);
    }

    /**
     * After showDevices, index 0 is always the "no device" entry, and click positions map directly
     * onto this list.
     */
    private ArrayList<ListItem> listItems = new ArrayList<ListItem>();

    /**
     * The "no device" row reports two empty strings, and paired rows report an empty address.
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ListItem item = listItems.get(position);
            if( listener != null ) {
                listener.onBluetoothDeviceClick(self, item.deviceName, item.deviceAddress);
            }
        }
    };

    /**
     * Deduplicates scan results by address with a linear search. The "no device" and paired rows
     * have empty addresses, so they never match a real device.
     */
    private EventListener<BluetoothDeviceScanProgressEventArgs> scanTaskProgress = new EventListener<BluetoothDeviceScanProgressEventArgs>() {
        public void onNotify(Object sender, BluetoothDeviceScanProgressEventArgs args) {

            BluetoothDevice exists = null;

            if( args.getBluetoothDevice() != null ) {

                for ( ListItem li : listItems ) {
                    if (li.deviceAddress.equals(args.getBluetoothDevice().getAddress())) {
                        exists = args.getBluetoothDevice();
                        break;
                    }
                }

                if( exists == null ) {
                    ListItem li = new ListItem();
                    // On Android 12 and later, reading a device name requires BLUETOOTH_CONNECT,
                    // so without it the address doubles as the label.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        li.deviceName = args.getBluetoothDevice().getAddress();
                    } else {
                        li.deviceName = args.getBluetoothDevice().getName();
                    }
                    li.deviceAddress = args.getBluetoothDevice().getAddress();
                    listItems.add(li);
                    // The list can grow while the view is gone; the adapter is only notified when
                    // a view exists.
                    if (getView() != null) {
                        ListView listView = (ListView) getView().findViewById(R.id.btdevices_list_view);
                        ArrayAdapter<ListItem> listItemAdapter = (ArrayAdapter<ListItem>)listView.getAdapter();
                        listItemAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * Clearing scanTask makes isScanning false, so updateDisplay hides the progress bar and
     * re-enables the button.
     */
    private EventListener<AsyncTaskResult<Boolean>> scanTaskCompleted = new EventListener<AsyncTaskResult<Boolean>>() {
        public void onNotify(Object sender, AsyncTaskResult<Boolean> arg) {
            scanTask = null;
            updateDisplay();
        }
    };

    /**
     * enable=true starts a task only when none is running and, on Android 12 and later,
     * BLUETOOTH_SCAN is granted; repeated calls while scanning do nothing. enable=false cancels
     * and drops any running task. Both paths refresh the display.
     */
    private void scanLeDevice(final boolean enable) {
        if( enable ) {
            if( scanTask == null ) {
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    // no permission
                }
                else {
                    // Listeners are attached before execute so no progress or completion event is
                    // missed.
                    scanTask = new BluetoothDeviceScanTask(getActivity(), gattCharacteristicUUIDs);
                    scanTask.getOnProgress().addListener(scanTaskProgress);
                    scanTask.getOnCompleted().addListener(scanTaskCompleted);
                    scanTask.execute();
                }
            }
        }
        else {
            if( scanTask != null ) {
                scanTask.cancel(false);
                scanTask = null;
            }
        }

        updateDisplay();
    }

    /**
     * Rebuilds the list from scratch. It first stops a running scan so stale results stop
     * arriving, then resets to the "no device" row. If the scan permission is missing on Android
     * 12 and later, that row is the only entry. v must be non-null, because its list view is
     * looked up directly.
     */
    private void showDevices(View v) {

        if( FeatureSet.isBluetoothLowEnergyAvailable(getActivity()) == true ) {
            if (isScanning()) {
                scanLeDevice(false);
            }
        }

        listItems.clear();
        ListItem noDeviceItem = new ListItem();
        noDeviceItem.deviceName = "";
        noDeviceItem.deviceAddress = "";
        listItems.add(noDeviceItem);
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // don't have neeeded permissions
        }
        else {
            // A live scan requires both that the platform offers low-energy Bluetooth and that the
            // host asked for low-energy devices; otherwise paired names are listed without
            // addresses.
            if (FeatureSet.isBluetoothLowEnergyAvailable(getActivity()) == true &&
                showBluetoothLowEnergyDevices == true) {
                scanLeDevice(true);
            }
            else {
                String deviceNames[] = BluetoothUtil.getPairedDeviceNames();
                for ( String deviceName : deviceNames)
                {
                    ListItem li = new ListItem();
                    li.deviceName = deviceName;
                    li.deviceAddress = "";
                    listItems.add(li);
                }
            }
        }

        // A new adapter is set over the same listItems object, so later scan results still reach
        // it.
        ListView listView = v.findViewById(R.id.btdevices_list_view);
        listView.setAdapter(new ListItemAdapter(getActivity(), R.layout.btdevices_item, listItems));
        listView.setOnItemClickListener(listItemClickListener);
    }

    /**
     * Does nothing when detached or before the view exists. Example: bound and not scanning gives
     * hidden bar and enabled button; unbound gives hidden bar and disabled button; scanning gives
     * visible bar and disabled button.
     */
    private void updateDisplay() {
        if( getActivity() == null || getView() == null ) {
            return;
        }

        ProgressBar progressBar = getView().findViewById(R.id.btdevices_progress_bar);
        Button button = getView().findViewById(R.id.btdevices_search_button);

        if( jogTrackerService == null ) {
            progressBar.setVisibility(View.GONE);
            button.setEnabled(false);
        }
        else {
            if( isScanning() ) {
                progressBar.setVisibility(View.VISIBLE);
                button.setEnabled(false);
            }
            else {
                progressBar.setVisibility(View.GONE);
                button.setEnabled(true);
            }
        }
        // In BLE mode this block also disables the button when the scan permission is
        // missing.
        if( showBluetoothLowEnergyDevices == true ) {
            button.setVisibility(View.VISIBLE);
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                button.setEnabled(false);
            }
            else {
                button.setEnabled(jogTrackerService != null && !isScanning());
            }
        }
        else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Derived solely from scanTask, which both scanLeDevice and scanTaskCompleted reset.
     */
    private boolean isScanning() {
        return scanTask != null;
    }

    private void searchDevices() {
        scanLeDevice(true);
    }

    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchDevices();
        }
    };

    /**
     * The service is started before binding with flags 0, and 0 does not include BIND_AUTO_CREATE,
     * so the bind relies on the service already having been started.
     */
    private void connectToJogTrackerService() {
        Intent intent = new Intent(getActivity(), JogTrackerService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, this, 0);
    }

    private void disconnectFromJogTrackerService() {
        getActivity().unbindService(this);
    }

    /**
     * Its result returns to onActivityResult under BLUETOOTH_PERMISSION_REQUEST_CODE.
     */
    private void startRequestBluetoothPermissionActivity() {
        Intent intent = new Intent(getContext(), RequestBluetoothPermissionActivity.class);
        startActivityForResult(intent, BLUETOOTH_PERMISSION_REQUEST_CODE);
    }

    /**
     * Initialize the permission queue for this task. This method has to be updated in order
     * to include other permissions.
     */
    private void initPermissionRequestQueue() {

        mPermissionRequestQueue.clear();
        mPermissionRequestQueue.add(PERMISSION_GROUP_BLUETOOTH);
        mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;
    }

    /**
     * We are emulating a state machine which will request the necessary permissions needed
     * for the user interface. This method can be called if an event occurs which could potentially
     * make state changes to the state machine. The method will process all the possible state
     * changes until we get to a point where nothing more can be done without additional data.
     * This data is generally provided by one of the forms of startActivityForResult.
     */
    private void checkPermissions() {

        // Bluetooth scan/connect permissions only have to be requested at runtime on Android 12 and later
        boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_DENIED ||
             ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_DENIED);

        // The head of the queue is the group currently being processed; when the queue is empty
        // the loop body never runs.
        String groupId = null;
        if (mPermissionRequestQueue.size() > 0) {
            groupId = mPermissionRequestQueue.get(0);
        }

        // Trace on Android 12 or later with no grant and no rationale: INITIAL becomes
        // RATIONALE_NOT_NEEDED, the request is sent, the state becomes PERMISSION_REQUESTED and
        // the method returns. The result callback then sets DONE, and the next call pops the group
        // and exits. Below Android 12 a single call goes INITIAL, NOT_NEEDED, DONE, pop, exit.
        while (groupId != null) {
            if (mPermissionRequestState == PERMISSION_REQUEST_STATE_INITIAL) {
                if (StringUtil.stringEquals(groupId, PERMISSION_GROUP_BLUETOOTH)) {
                    if (needsPermission && (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
                            || shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT))) {
                        startRequestBluetoothPermissionActivity();
                        mPermissionRequestState = PERMISSION_REQUEST_STATE_SHOWED_RATIONALE;
                        return;
                    }
                    mPermissionRequestState = PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED;
                }

            } else if (mPermissionRequestState == PERMISSION_REQUEST_STATE_DONE) {
                // Removing the head and resetting to INITIAL starts the next group fresh.
                mPermissionRequestQueue.remove(0);
                if (mPermissionRequestQueue.size() > 0) {
                    groupId = mPermissionRequestQueue.get(0);
                } else {
                    groupId = null;
                }
                mPermissionRequestState = PERMISSION_REQUEST_STATE_INITIAL;

            } else if (mPermissionRequestState == PERMISSION_REQUEST_STATE_RATIONALE_NOT_NEEDED
                    || mPermissionRequestState == PERMISSION_REQUEST_STATE_RATIONALE_GRANT) {
                if (StringUtil.stringEquals(groupId, PERMISSION_GROUP_BLUETOOTH)) {
                    if (needsPermission) {
                        requestBluetoothPermission();
                        mPermissionRequestState = PERMISSION_REQUEST_STATE_PERMISSION_REQUESTED;
                        return;
                    }
                    mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
                }

            } else if (mPermissionRequestState == PERMISSION_REQUEST_STATE_RATIONALE_SKIP) {
                mPermissionRequestState = PERMISSION_REQUEST_STATE_DONE;
            } else {
                return;
            }
        }
    }

    /**
     * Formally request the BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions
     */
    private void requestBluetoothPermission(){
        final String[] PERMISSIONS_BLUETOOTH = {
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
        };

        // The order of this array decides which permission onRequestPermissionsResult sees at
        // index 0.
        requestPermissions(PERMISSIONS_BLUETOOTH, PERMISSIONS_REQUEST_BLUETOOTH);
    }
}
