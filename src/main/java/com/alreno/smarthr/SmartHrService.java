/*
 * Drives a heart-rate monitor over a Bluetooth serial link: connect picks a bonded device by name
 * and hands it to BluetoothSerialService, each command method writes a fixed byte frame, and
 * replies come back as messages to the Handler built in the constructor. Received chunks are
 * appended to one shared response buffer, and mExpectedResponse decides whether the held bytes are
 * scanned for heart-rate samples or decoded as a serial number or user ID reply. getSerialNumber
 * and getUserID set that expectation and clear the buffer before writing; all other incoming data
 * is treated as heart-rate samples. Results and connection changes are reported through static
 * BioMonitorStatusManager notifications rather than return values.
 */
package com.alreno.smarthr;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bribero.biomonitor.BioMonitor;
import com.bribero.biomonitor.BioMonitorException;
import com.bribero.biomonitor.BioMonitorStatusManager;
import com.bribero.core.bluetooth.BluetoothSerialService;
import com.bribero.core.convert.Convert;

import java.util.Calendar;
import java.util.Random;
import java.util.Set;

public class SmartHrService implements BioMonitor {

    /**
     * Reads that would bring the held byte count to this size or beyond are discarded rather than
     * stored.
     */
    private static final int RESPONSE_BUFFER_SIZE = 1024;
    private static final int RESPONSE_HEART_RATE = 0;
    private static final int RESPONSE_SERIAL_NUMBER = 1;
    private static final int RESPONSE_USER_ID = 2;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothSerialService mSerialService;
    private Handler mHandler;
    private String mDeviceName;
    /**
     * Selects how the next received bytes are parsed; it reverts to RESPONSE_HEART_RATE after the
     * first chunk handled under any other value.
     */
    private int mExpectedResponse = RESPONSE_HEART_RATE;
    /**
     * Count of valid bytes at the start of mResponseBuffer; reset by the two query commands, by
     * each heart-rate scan and on overflow.
     */
    private int mResponseBytesReceived;
    private byte[] mResponseBuffer = new byte[RESPONSE_BUFFER_SIZE];
    /**
     * Last connection state passed in arg1 of a what == 1 message.
     */
    private int mDeviceState = 0;

    public SmartHrService(String deviceName) {

        mDeviceName = deviceName;
        // The no-argument Handler binds to the Looper of the constructing thread, so connection
        // changes and received data are handled on that thread, one message at a time.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                byte[] readBuf;
                switch (msg.what) {
                case 1: // connection state change
                    mDeviceState = msg.arg1;
                    BioMonitorStatusManager.notifyConnectionStateChanged(mDeviceState);
                    break;
                case 2: // data read
                    // msg.obj holds the read bytes and arg1 how many of them are valid, so only
                    // that prefix is copied.
                    readBuf = (byte[]) msg.obj;
                    processCommandResponse(readBuf, msg.arg1);
                    break;
                }
            }
        };

        // Null when the device has no Bluetooth; connect reports that as ERROR_BT_NOT_PRESENT.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The serial service reports state changes and reads back through this handler, which is
        // why the handler is created first.
        mSerialService = new BluetoothSerialService(mHandler);
    }

    @Override
    public void connect(Context context) throws BioMonitorException {
        if (mBluetoothAdapter == null) {
            // Bluetooth unavailable
            throw new BioMonitorException(BioMonitorException.ERROR_BT_NOT_PRESENT);
        }

        // Get the BLuetoothDevice object
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        BluetoothDevice device = null;
        // Find the paired device with the configured name
        for (BluetoothDevice d : pairedDevices) {
            // If several bonded devices share the name, the last one in the set's iteration order
            // is used.
            if (d.getName().equals(mDeviceName)) {
                device = d;
            }
        }

        if (device == null) {
            // Monitor not found
            throw new BioMonitorException(BioMonitorException.ERROR_DEVICE_NOT_FOUND);
        }

        mSerialService.connect(device);
    }

    @Override
    public void disconnect() throws BioMonitorException {
        mSerialService.stop();
    }

    @Override
    public void close() throws BioMonitorException {
        disconnect();
    }

    private void processCommandResponse(byte[] readBuf, int readBytes) {
        // A chunk that would bring the total to RESPONSE_BUFFER_SIZE or more clears the held bytes
        // and is itself dropped; for example 1000 held bytes plus a 30-byte read leaves nothing.
        if (mResponseBytesReceived + readBytes >= RESPONSE_BUFFER_SIZE) {
            mResponseBytesReceived = 0;
            return;
        }

        // Copy the contents of the bytes read into the response buffer, at the
        // required offset
        for (int i = 0; i < readBytes; i++) {
            mResponseBuffer[mResponseBytesReceived + i] = readBuf[i];
        }

        mResponseBytesReceived += readBytes;

        // Process based on the response type expected
        switch (mExpectedResponse) {
        // Heart-rate data is scanned as each chunk arrives, with no length check.
        case RESPONSE_HEART_RATE:
            processGetLastHeartRateResponse();
            break;
        case RESPONSE_SERIAL_NUMBER:
            // The serial reply is decoded only when exactly 21 bytes have accumulated; any other
            // count drops the expectation without a notification, and the held bytes are cleared
            // by the next heart-rate scan.
            if (mResponseBytesReceived == 21) {
                processGetSerialNumberResponse();
            }
            mExpectedResponse = RESPONSE_HEART_RATE;
            break;
        case RESPONSE_USER_ID:
            // Same pattern as the serial reply, for a 9-byte user ID reply.
            if (mResponseBytesReceived == 9) {
                processGetUserIdResponse();
            }
            mExpectedResponse = RESPONSE_HEART_RATE;
            break;
        }
    }

    private void processGetSerialNumberResponse() {
        // Reads the long starting at index 2 of the accumulated reply.
        BioMonitorStatusManager.notifySerialNumberReceived(Convert.byteArrayToLong(mResponseBuffer,
                2));
    }

    private void processGetUserIdResponse() {
        // The arguments 1 and 8 line up with the eight ID bytes that setUserID places after its
        // leading command byte.
        BioMonitorStatusManager.notifyUserIdReceived(Convert.byteArrayToString(mResponseBuffer, 1,
                8));
    }

    private void processGetLastHeartRateResponse() {
        short v;

        int posn = 0;
        // Stopping one short of the count keeps posn + 1 inside the data. Example: bytes 0x10,
        // 0xf2, 0x48 skip index 0, match 0xf2 at index 1, report 72 and end at posn 3.
        while (posn < mResponseBytesReceived - 1) {
            if (mResponseBuffer[posn] == (byte) 0xf2) {
                v = Convert.byteToUnsignedShort(mResponseBuffer[posn + 1]);
                // A sample byte of 255 is not reported, but the pair is still consumed.
                if (v != 255) {
                    BioMonitorStatusManager.notifyHeartRateReceived(v);
                }
                // Jumping two bytes keeps a sample equal to 0xf2 from being read as the start of
                // another pair.
                posn += 2;
            } else
                posn++;
        }
        // Every held byte is dropped after each scan, including a 0xf2 in the last position whose
        // sample has not arrived yet.
        mResponseBytesReceived = 0;
    }

    /**
     * Get the serial number from the device
     */
    @Override
    public void getSerialNumber() throws BioMonitorException {
        // Setting the expectation and clearing the count before the write makes the reply start at
        // index 0 of the buffer.
        mExpectedResponse = RESPONSE_SERIAL_NUMBER;
        mResponseBytesReceived = 0;
        byte[] cmdBuf = { (byte) 0xbc, (byte) 0x02, (byte) 0xbb };
        mSerialService.write(cmdBuf);
    }

    /**
     * Set the serial number of the device
     */
    @Override
    public void setSerialNumber(long value) throws BioMonitorException {
        byte[] serialNumAsByteArray = null;
        try {
            serialNumAsByteArray = Convert.longToByteArray(value);
        } catch (Exception e) {
            // Do nothing
        }
        // An 11-byte frame: two leading bytes, the eight bytes from Convert.longToByteArray in
        // their returned order, then 0xbb.
        byte[] cmdBuf = { (byte) 0xba, (byte) 0x09, serialNumAsByteArray[0], serialNumAsByteArray[1],
                serialNumAsByteArray[2], serialNumAsByteArray[3], serialNumAsByteArray[4],
                serialNumAsByteArray[5], serialNumAsByteArray[6], serialNumAsByteArray[7],
                (byte) 0xbb };

        mSerialService.write(cmdBuf);
    }

    @Override
    public void setTime() throws BioMonitorException {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the + 1 (March is 2 and is sent as 3); the year is
        // sent as its offset from 2000, and each field is narrowed to one byte.
        byte[] cmdBuf = { (byte) 0xb0, (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) (calendar.get(Calendar.MONTH) + 1), (byte) calendar.get(Calendar.DATE),
                (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND), (byte) 0xbb };
        mSerialService.write(cmdBuf);
    }

    /**
     * Set the User ID.
     */
    @Override
    public void setUserID(String userId) throws BioMonitorException {
        // getBytes uses the platform default charset, so one character can take more than one of
        // the eight ID bytes.
        byte[] idBuf = userId.getBytes();
        byte[] cmdBuf = new byte[11];

        cmdBuf[0] = (byte) 0xb1;
        // The ID field is always eight bytes: longer IDs are cut off and shorter ones are padded
        // with zeros, so "AB12" fills bytes 1 to 4 and leaves 5 to 8 at zero.
        for (int i = 0; i < 8; i++) {
            if (i < idBuf.length)
                cmdBuf[i + 1] = (byte) idBuf[i];
            else
                cmdBuf[i + 1] = (byte) 0;
        }
        cmdBuf[9] = 0;
        cmdBuf[10] = (byte) 0xbb;
        mSerialService.write(cmdBuf);
    }

    /**
     * Get the User ID.
     */
    @Override
    public void getUserID() throws BioMonitorException {
        mExpectedResponse = RESPONSE_USER_ID;
        mResponseBytesReceived = 0;
        byte[] cmdBuf = { (byte) 0xb9, (byte) 0xbb };
        mSerialService.write(cmdBuf);
    }

    @Override
    public void setHrInterval(byte minutes) throws BioMonitorException {
        byte[] cmdBuf = { (byte) 0xb2, minutes, (byte) 0xbb };
        mSerialService.write(cmdBuf);
    }

    /**
     * Simulate a BPM read by receiving a little bit of response data.
     */
    public void simulateLastHeartRate() throws BioMonitorException {
        Random random = new Random();
        byte[] buffer = new byte[2];
        buffer[0] = (byte) 0xf2;
        // Gives a value from 70 to 84 inclusive, fed through the normal receive path, so it is
        // reported only while heart-rate parsing is expected.
        buffer[1] = (byte) (70 + random.nextInt(15));
        processCommandResponse(buffer, 2);
    }

    @Override
    public String getMonitorTypeCode() {
        return "SmartHR";
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public String getDeviceAddress() {
        // The device is identified by name only, so no address is returned.
        return null;
    }

}
