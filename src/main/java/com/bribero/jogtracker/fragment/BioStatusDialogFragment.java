/*
 * Shows a dialog with the heart-rate monitor's connection state, the current heart rate as text
 * and as a colored strength bar, and Connect/Disconnect, OK and Setup buttons. While the fragment
 * is started it listens to BioMonitorStatusManager, and each device callback posts a message to a
 * Handler whose handleMessage runs the matching doDevice method, which updates the state flags and
 * redraws. The setters also redraw, but only once the dialog exists. The host activity must
 * implement OnFragmentInteractionListener, and the Connect button does nothing unless
 * setJogTrackerService has supplied a binder since the last onStop.
 */
package com.bribero.jogtracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.bribero.biomonitor.BioMonitorListener;
import com.bribero.biomonitor.BioMonitorStatusManager;
import com.bribero.core.event.Event;
import com.bribero.jogtracker.R;
import com.bribero.jogtracker.service.JogTrackerServiceBinder;
import com.bribero.view.strengthbar.StrengthBar;

public class BioStatusDialogFragment extends DialogFragment implements BioMonitorListener {

    /**
     * Values stored in result: the constructor starts it at RESULT_CANCEL, and the OK and Setup
     * buttons overwrite it before dismissing.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;
    public static final int RESULT_SETUP = 2;

    /**
     * Fallback targets, used only by the target setters when they receive 0.
     */
    private static final int DEFAULT_TARGET_HEART_RATE_LOW = 138;
    private static final int DEFAULT_TARGET_HEART_RATE_HIGH = 157;

    // message codes posted to the UI handler from bio monitor callbacks
    private static final int MESSAGE_DEVICE_CONNECTED = 0;
    private static final int MESSAGE_DEVICE_CONNECTING = 1;
    private static final int MESSAGE_DEVICE_DISCONNECTED = 2;
    private static final int MESSAGE_DEVICE_DISCONNECTING = 3;
    private static final int MESSAGE_DEVICE_LISTEN = 4;

    /**
     * Lets the anonymous click listeners pass this fragment to the host, since their own this is
     * the listener object.
     */
    private BioStatusDialogFragment self;
    private Event<Void> onDialogDismissed;
    private int result;
    private boolean isBioMonitorConnected;
    /**
     * Changed only through setHeartRate, including the restore in onCreateDialog; the monitor's
     * onHeartRateReceived callback leaves it alone.
     */
    private short heartRate;
    private short targetHeartRateLow;
    private short targetHeartRateHigh;

    /**
     * Controls whether the connect hint is visible while disconnected. It is set only in
     * doDeviceListen and only when the previous event was a connecting one.
     */
    private boolean mShowConnectHint;
    /**
     * Records that the last device event was "connecting", so that a following listen event can
     * turn the hint on.
     */
    private boolean mWasConnecting;

    private OnFragmentInteractionListener listener;
    private TextView txtHeartRate;
    private StrengthBar sbHeartRate;
    private Button btnConnect;
    private View lytConnectHint;

    /**
     * A null binder makes doConnectDisconnect a no-op. onStop clears it.
     */
    private JogTrackerServiceBinder mJogTrackerService;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public boolean isBioMonitorConnected() {
        return isBioMonitorConnected;
    }

    public void setIsBioMonitorConnected(boolean isBioMonitorConnected) {
        this.isBioMonitorConnected = isBioMonitorConnected;
        // getDialog() is null before the dialog is created, and updateStatusDisplay then skips
        // everything, so only the field changes.
        updateStatusDisplay(getDialog());
    }

    public short getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(short heartRate) {
        this.heartRate = heartRate;
        updateStatusDisplay(getDialog());
    }

    public short getTargetHeartRateLow() {
        return targetHeartRateLow;
    }

    public void setTargetHeartRateLow(short lowHeartRate) {
        // 0 is treated as "unset": passing 0 stores 138.
        this.targetHeartRateLow = (lowHeartRate == 0) ? DEFAULT_TARGET_HEART_RATE_LOW : lowHeartRate;
        updateStatusDisplay(getDialog());
    }

    public short getTargetHeartRateHigh() {
        return targetHeartRateHigh;
    }

    public void setTargetHeartRateHigh(short highHeartRate) {
        // As with the low target, 0 is replaced, here by 157.
        this.targetHeartRateHigh = (highHeartRate == 0) ? DEFAULT_TARGET_HEART_RATE_HIGH : highHeartRate;
        updateStatusDisplay(getDialog());
    }

    public void setJogTrackerService(JogTrackerServiceBinder value) {
        mJogTrackerService = value;
    }

    /**
     * Listeners are notified from onDismiss, with this fragment as the sender and null as the
     * argument.
     */
    public Event getOnDialogDismissed() {
        return onDialogDismissed;
    }

    public static BioStatusDialogFragment newInstance() {
        BioStatusDialogFragment dlg = new BioStatusDialogFragment();

        return dlg;
    }

    public BioStatusDialogFragment() {
        result = RESULT_CANCEL;
        self = this;
        onDialogDismissed = new Event<Void>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = getActivity().getLayoutInflater().inflate(R.layout.biostatus, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v);
        builder.setTitle(R.string.bioStatusTitle);
        AlertDialog dlg = builder.create();

        txtHeartRate = (TextView)v.findViewById(R.id.bios_heart_rate_text_view);
        sbHeartRate = (StrengthBar)v.findViewById(R.id.bios_heart_rate_strength_bar);
        btnConnect = (Button)v.findViewById(R.id.bios_connect_button);
        lytConnectHint = v.findViewById(R.id.bios_connect_hint_layout);

        sbHeartRate.setIsSingleColor(true);
        sbHeartRate.setSingleColor(Color.GREEN);
        // The bar's scale runs from 0 to 220, and its position is set directly to the heart rate.
        sbHeartRate.setMaxValue(220);
        sbHeartRate.setPosition(0);

        // During onCreateDialog getDialog() still returns null, so these setters only store
        // values. The explicit updateStatusDisplay(dlg) below is what first paints the views.
        if (savedInstanceState != null) {
            setIsBioMonitorConnected(savedInstanceState.getBoolean("isBioMonitorConnected"));
            setHeartRate(savedInstanceState.getShort("heartRate"));
        }
        else {
            setIsBioMonitorConnected(false);
            setHeartRate((short)0);
        }

        updateStatusDisplay(dlg);

        Button button = (Button)v.findViewById(R.id.bios_ok_button);
        button.setOnClickListener(okListener);

        btnConnect.setOnClickListener(connectListener);

        button = (Button)v.findViewById(R.id.bios_setup_button);
        button.setOnClickListener(setupListener);

        return dlg;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clearer message if the host activity does not implement the
            // callback interface.
            listener = (OnFragmentInteractionListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onStart() {
        // Re-enables the button in case a connecting or disconnecting event disabled it before the
        // last stop. Listening then resumes until onStop.
        btnConnect.setEnabled(true);

        BioMonitorStatusManager.addListener(this);

        super.onStart();
    }

    @Override
    public void onStop () {
        // Unregistering here stops callbacks while the fragment is not started. Dropping the
        // binder means the host must set it again after a restart.
        BioMonitorStatusManager.removeListener(this);

        setJogTrackerService(null);

        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the connection flag and heart rate survive recreation. Targets, hint flags and the
        // binder are not saved.
        outState.putBoolean("isBioMonitorConnected", isBioMonitorConnected);
        outState.putShort("heartRate", heartRate);
    }

    /**
     * Back notifies the host through onBioStatusOk, but result stays RESULT_CANCEL because nothing
     * overwrites it here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // user hit the "Back" key
        if (listener != null) {
            listener.onBioStatusOk(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Fires for every dismissal path: OK, Setup, and Back (after onCancel).
        onDialogDismissed.notifyListeners(this, null);
    }

    private View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            if (listener != null) {
                listener.onBioStatusOk(self);
            }
            dismiss();
        }
    };

    private View.OnClickListener connectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doConnectDisconnect();
        }
    };

    private View.OnClickListener setupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_SETUP);
            if (listener != null) {
                listener.onBioStatusSetup(self);
            }
            dismiss();
        }
    };

    /**
     * The choice follows the cached connection flag. The outcome comes back only as device
     * callbacks, which update the flag and the button text.
     */
    private void doConnectDisconnect() {
        if (mJogTrackerService != null) {
            if (isBioMonitorConnected())
            {
                mJogTrackerService.disconnectBioMonitor();
            }
            else
            {
                mJogTrackerService.connectBioMonitor();
            }
        }
    }

    /**
     * Does nothing before the dialog exists. Connected shows the number and "disconnect", and
     * hides the hint. Disconnected shows "---" and "connect", and the hint follows
     * mShowConnectHint.
     */
    private void updateStatusDisplay(Dialog dlg) {
        if (dlg != null) {
            if (isBioMonitorConnected()) {
                txtHeartRate.setText(Short.toString(getHeartRate()));
                btnConnect.setText(R.string.disconnect);
                lytConnectHint.setVisibility(View.GONE);
            }
            else {
                txtHeartRate.setText("---");
                btnConnect.setText(R.string.connect);
                if (mShowConnectHint) {
                    lytConnectHint.setVisibility(View.VISIBLE);
                }
                else {
                    lytConnectHint.setVisibility(View.GONE);
                }
            }

            if (sbHeartRate != null) {
                // The bar is updated even while disconnected. Color with a high target of 157: a
                // rate of 150 gives green, 165 gives yellow (at most 167), and 170 gives red.
                short pos = getHeartRate();
                sbHeartRate.setPosition(getHeartRate());

                if (pos <= getTargetHeartRateHigh()) {
                    sbHeartRate.setSingleColor(Color.GREEN);
                }
                else if (pos <= getTargetHeartRateHigh() + 10) {
                    sbHeartRate.setSingleColor(Color.YELLOW);
                }
                else {
                    sbHeartRate.setSingleColor(Color.RED);
                }
            }
        }
    }

    /**
     * Implemented by the host activity; onAttach enforces this.
     */
    public interface OnFragmentInteractionListener {
        void onBioStatusOk(BioStatusDialogFragment dlg);
        void onBioStatusSetup(BioStatusDialogFragment dlg);
    }

    /**
     * Heart-rate values from the monitor are ignored here. The displayed rate changes only through
     * setHeartRate.
     */
    @Override
    public void onHeartRateReceived(short value) {
        // no job here
    }

    @Override
    public void onUserIdReceived(String value) {
        // no job here
    }

    @Override
    public void onSerialNumberReceived(long value) {
        // no job here
    }

    @Override
    public void onDeviceConnected() {
        // Each device callback only posts a message code, so the view changes run in handleMessage
        // on the handler's looper thread rather than on the calling thread.
        Message msg = new Message();
        msg.what = MESSAGE_DEVICE_CONNECTED;

        handler.sendMessage(msg);
    }

    @Override
    public void onDeviceConnecting() {
        Message msg = new Message();
        msg.what = MESSAGE_DEVICE_CONNECTING;

        handler.sendMessage(msg);
    }

    @Override
    public void onDeviceDisconnected() {
        Message msg = new Message();
        msg.what = MESSAGE_DEVICE_DISCONNECTED;

        handler.sendMessage(msg);
    }

    @Override
    public void onDeviceDisconnecting() {
        Message msg = new Message();
        msg.what = MESSAGE_DEVICE_DISCONNECTING;

        handler.sendMessage(msg);
    }

    @Override
    public void onDeviceListen() {
        Message msg = new Message();
        msg.what = MESSAGE_DEVICE_LISTEN;

        handler.sendMessage(msg);
    }

    /**
     * Connected: re-enables the button, sets the flag, and clears both hint flags. Through the
     * setter and the explicit call, it redraws twice.
     */
    private void doDeviceConnected() {
        btnConnect.setEnabled(true);
        setIsBioMonitorConnected(true);
        mShowConnectHint = false;
        mWasConnecting = false;
        updateStatusDisplay(getDialog());
    }

    private void doDeviceConnecting() {
        // The button stays disabled during a connection attempt, and mWasConnecting marks the
        // attempt so a later listen event can show the hint.
        btnConnect.setEnabled(false);
        setIsBioMonitorConnected(false);
        mShowConnectHint = false;
        mWasConnecting = true;
        updateStatusDisplay(getDialog());
    }

    private void doDeviceDisconnected() {
        btnConnect.setEnabled(true);
        setIsBioMonitorConnected(false);
        mShowConnectHint = false;
        mWasConnecting = false;
        updateStatusDisplay(getDialog());
    }

    private void doDeviceDisconnecting() {
        // Disables the button while disconnecting. Unlike the connecting case, mWasConnecting is
        // cleared, so a later listen event keeps the hint hidden.
        btnConnect.setEnabled(false);
        setIsBioMonitorConnected(false);
        mShowConnectHint = false;
        mWasConnecting = false;
        updateStatusDisplay(getDialog());
    }

    /**
     * The connection flag is left unchanged. For example, connecting followed by listen shows the
     * hint, while listen arriving after any other event hides it, because mWasConnecting was
     * false.
     */
    private void doDeviceListen() {
        btnConnect.setEnabled(true);
        mShowConnectHint = mWasConnecting;
        mWasConnecting = false;
        updateStatusDisplay(getDialog());
    }

    /**
     * Runs the doDevice methods one at a time, in the order the messages were posted. Unknown
     * codes fall through the switch and are ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MESSAGE_DEVICE_CONNECTED:
                    doDeviceConnected();
                    break;
                case MESSAGE_DEVICE_CONNECTING:
                    doDeviceConnecting();
                    break;
                case MESSAGE_DEVICE_DISCONNECTED:
                    doDeviceDisconnected();
                    break;
                case MESSAGE_DEVICE_DISCONNECTING:
                    doDeviceDisconnecting();
                    break;
                case MESSAGE_DEVICE_LISTEN:
                    doDeviceListen();
                    break;
            }
        }
    };
}
