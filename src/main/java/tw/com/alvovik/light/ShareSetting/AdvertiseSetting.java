/*
 * Shares a settings string with a nearby device by acting as a BLE GATT peripheral. start()
 * encodes the string as UTF-8, counts the packets and begins connectable advertising of the
 * transfer service UUID. Once advertising has started, a GATT server is opened with one service
 * holding a notify/read characteristic. When a client writes the enable-notification value to that
 * characteristic's configuration descriptor, the bytes go out as notifications of at most 19 bytes
 * followed by an "EOM" packet. Each packet is sent only after the previous one's
 * onNotificationSent, and progress and failures go to the listener.
 */
package tw.com.alvovik.light.ShareSetting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class AdvertiseSetting {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 10000;

    // Defined in Generic Attribute Profile (GATT) service
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final UUID CHARACTERISTIC_USER_DESCRIPTION_UUID
            = UUID.fromString("00002901-0000-1000-8000-00805f9b34fb");

    /**
     * Used as the UUID of the notify characteristic that carries the data, not as a service.
     */
    private static final UUID BATTERY_LEVEL_UUID = UUID.fromString("08590f7e-dB05-467e-8757-72f6faeb13d4");

    /**
     * Both the advertised service UUID and the UUID of the GATT service, so a client that finds
     * the advertisement also knows which service to open.
     */
    private static final UUID Transfer_UUID = UUID.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961");

    // BLE

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeAdvertiser mBluetoothAdvertiser;
    private BluetoothGattServer bluetoothGattServer;
    private final BluetoothGattServerCallback mGattServerCallback;
    private BluetoothManager bluetoothManager;
    /**
     * Created in initServices; its value is overwritten before every notification, so it only ever
     * holds the packet currently in flight.
     */
    BluetoothGattCharacteristic notifyChara;
    private byte[] advertisData;
    /**
     * Offset of the next byte to send: below the length it points into the data, equal to the
     * length means "EOM" is next, and length + 1 means everything including "EOM" has been
     * confirmed.
     */
    private int dataIdx =0;
    /**
     * Bytes of setting data per notification, so a 45-byte setting takes packets of 19, 19 and 7
     * bytes.
     */
    private final int NOTIFY_PACKET_DATA_SIZE = 20-1;

    private AdvertisSettingProgressListener mProgressListener;
    /**
     * Counts notifications confirmed as sent, including the "EOM" one; sentPacketMax is the total
     * set by start(), so the two are equal when the transfer is done.
     */
    private int sentPacketCnt =0;
    private int sentPacketMax=0;
    private Context mContext;

    public AdvertiseSetting(Context context, AdvertisSettingProgressListener progressListener){
        mGattServerCallback = new BluetoothGattServerCallback() {
                    // Retries are counted per packet because retryCnt is reset after each success,
                    // so one packet can be resent 8 times before the transfer is reported as
                    // failed.
                    private static final int RETRY_MAX = 8;
                    private int retryCnt = 0;

                    @Override
                    public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
                         if (newState == BluetoothProfile.STATE_CONNECTING) {
                             Log.d(TAG, "onConnectionStateChange: gatt server connecting");
                         } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                             Log.d(TAG, "onConnectionStateChange: gatt server connected");
                         } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                             Log.d(TAG, "onConnectionStateChange: gatt server disconnected");
                         } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                             Log.d(TAG, "onConnectionStateChange: gatt server disconnected");

                             // A disconnect is reported as a failure only while confirmed packets
                             // are fewer than the total; once "EOM" is confirmed, a disconnect
                             // passes without a report.
                             if (isSendingData()) {
                                 mProgressListener.onFailed(AdvertisSettingProgressListener.DISCONNECT_WHILE_SENDING);
                             }
                         } else {
                             Log.d(TAG, "onConnectionStateChange: gatt server connection state changed, new state "
                                     + Integer.toString(newState));
                         }

                        super.onConnectionStateChange(device, status, newState);
                    }

                    @Override
                    public void onServiceAdded(int status, BluetoothGattService service) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(TAG, "onServiceAdded success");
                        } else {
                            Log.d(TAG, "onServiceAdded fail, status=" + status);
                        }

                        super.onServiceAdded(status, service);
                    }

                    @Override
                    public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                            BluetoothGattCharacteristic characteristic) {
                        Log.d(TAG, "onCharacteristicReadRequest: requestId" + Integer.toString(requestId) + "offset" + Integer.toString(offset));
                        super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
                        // Answers with the characteristic's whole current value, which is the last
                        // packet set, and echoes the requested offset back.
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                offset, characteristic.getValue());
                    }

                    @Override
                    public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                             BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                        Log.d(TAG, "onCharacteristicWriteRequest: data = " + value.toString());
                        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
                        // The written bytes are echoed back in the response and are not stored or
                        // acted on.
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                offset, value);
                    }

                    @Override
                    public void onNotificationSent(BluetoothDevice device, int status) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d(TAG, "onNotificationSent success");

                            // dataIdx == advertisData.length: "EOM" is next; above it: all sent
                            dataIdx = dataIdx < advertisData.length ? Math.min(dataIdx + NOTIFY_PACKET_DATA_SIZE,
                                    advertisData.length) : advertisData.length + 1;
                            outputData(device);
                            // The count goes up after the next packet is already queued, so it
                            // counts the packet just confirmed, not the one just sent.
                            sentPacketCnt++;
                            updateProgress();

                            retryCnt =0;
                        } else {
                            Log.d(TAG, "onNotificationSent fail, status = "+Integer.toString(status));
                            // dataIdx is left alone on failure, so outputData resends exactly the
                            // packet that failed.
                            if(retryCnt < RETRY_MAX) {
                                outputData(device);
                                retryCnt++;
                                Log.d(TAG, "Retry send packet");
                            } else{
                                Log.d(TAG, "Over retry max times");
                                // No further packet is sent after this, so the transfer stops
                                // where it is and waits for stop() or a new enable.
                                if (mProgressListener != null) {
                                    mProgressListener.onFailed("Notification failed:" + status);
                                }
                            }
                        }

                        super.onNotificationSent(device, status);
                    }

                    @Override
                    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                        Log.d(TAG,"onDescriptorReadRequest: requestId = " + Integer.toString(requestId));
                        super.onDescriptorReadRequest(device, requestId, offset, descriptor);
                        // Returns the descriptor's stored value; for the configuration descriptor
                        // this is the value set in initServices.
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                offset, descriptor.getValue());

                    }

                    @Override
                    public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor,
                                                         boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
                        Log.d(TAG, "onDescriptorWriteRequest: requestId = " + Integer.toString(requestId) +" ,descriptor UUID=" +
                                descriptor.getUuid().toString() + ", value="+ BltcUtil.bytesToHex(value,','));

                        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

                        // The write is acknowledged before its value is checked, so the client
                        // gets success even for values that are not recognised.
                        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                                offset, value);

                        if(descriptor.getUuid().equals(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)){

                            // Only the first two bytes of the written value are compared with the
                            // platform's enable and disable constants.
                            if(value[0] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[0] &&
                                    value[1] == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE[1]){
                                Log.d(TAG, "onDescriptorWriteRequest,Enable Notification");
                                // Each enable write restarts the transfer from the first byte, so
                                // a client that enables twice receives the data twice.
                                startOutputData(device);
                            }else if(value[0] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[0] &&
                                    value[1] == BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE[1]){
                                Log.d(TAG, "onDescriptorWriteRequest,Disable Notification");
                            }else{
                                Log.d(TAG, "Unknow value");
                            }
                        }else{
                            Log.d(TAG, "Unknow descriptor");
                        }
                    }

                    @Override
                    public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
                        Log.d(TAG, "onExecuteWrite: requestId = " + Integer.toString(requestId));
                        super.onExecuteWrite(device, requestId, execute);
                    }

                    @Override
                    public void onMtuChanged(BluetoothDevice device, int mtu) {
                        Log.d(TAG,"onMtuChanged: mtu = "+Integer.toString(mtu));
                    }
                };

        mContext = context;
        mProgressListener = progressListener;
    }

    private final static String TAG = "ContentValues";

    public boolean start(String jsonSetting){
        try {
            // A null string or an encoding failure lands in the catch below, and start() returns
            // false before Bluetooth is touched.
            advertisData = jsonSetting.getBytes("UTF-8");

            // cleare output data index, count
            dataIdx =0;
            sentPacketCnt =0;

            // Worked case: 45 bytes gives 45 / 19 = 2 full packets, the remainder 7 adds one, and
            // "EOM" adds one, so sentPacketMax = 4; an empty string gives 0 + 1 = 1, and the first
            // packet sent is "EOM".
            int sendPacketNum = advertisData.length / NOTIFY_PACKET_DATA_SIZE;
            if(advertisData.length % NOTIFY_PACKET_DATA_SIZE > 0){
                sendPacketNum++;
            }

            sendPacketNum++;        // plus EOM data which is “EOM”

            sentPacketMax = sendPacketNum;

            Log.d(TAG, "jsonSetting.length=" + jsonSetting.length() +
                    ",advertisData.length=" + advertisData.length + ",sendPacketMax="+sentPacketMax);
        }catch(Exception e){
            Log.d(TAG, "convert jsonSetting to byte array error\n" + e.toString());
            return false;
        }

        // bluetoothManager is kept because initServices later opens the GATT server through it.
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();

        // A null advertiser means the adapter cannot act as a peripheral, so the listener gets the
        // localised reason and nothing is advertised.
        if(mBluetoothAdvertiser == null){
            if(mProgressListener != null){
                mProgressListener.onFailed(mContext.getString(R.string.not_support_share_data));
            }

            Log.e("Advert", "the device not support peripheral mMode");
            return false;
        }else{
            Log.e("Advert", "the device get advertiser");
        }

        return startAdvertising();
    }

    /**
     * Relies on start() having set mBluetoothAdapter; a null advertiser is looked up again before
     * giving up.
     */
    public boolean startAdvertising() {
        if (mBluetoothAdvertiser == null) {
            mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        }

        if (mBluetoothAdvertiser != null) {
            try {
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
                // A timeout of 0 keeps the advertisement running until stopAdvertising is called
                // in stop().
                settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).
                                setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM).
                                setTimeout(0);

                // Connectable advertising is required, since the client must connect to the GATT
                // server to receive the data.
                settingsBuilder.setConnectable(true);

                AdvertiseSettings mAdvertiseSettings = settingsBuilder.build();

                AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
                // The advertisement carries only the transfer service UUID and the TX power level,
                // with no device name.
                dataBuilder.addServiceUuid(new ParcelUuid(Transfer_UUID)).setIncludeDeviceName(false);
                dataBuilder.setIncludeTxPowerLevel(true);
                AdvertiseData mAdvertiseData = dataBuilder.build();

                // The outcome arrives later on mAdvertiseCallback, so true only means the request
                // was issued; a start failure is reported through onFailed.
                mBluetoothAdvertiser.startAdvertising(mAdvertiseSettings, mAdvertiseData, mAdvertiseCallback);

                return true;
            } catch (Exception e) {
                Log.v(TAG, "Fail to setup BleService");
            }
            return false;
        }else{
            Log.d(TAG, "Can not get BluetoothLeAdvertiser");
            return false;
        }
    }

    /**
     * The same callback object is passed to stopAdvertising in stop(), which is how the platform
     * identifies the advertisement to stop.
     */
    AdvertiseCallback mAdvertiseCallback =new SampleAdvertiseCallback();
    private class SampleAdvertiseCallback extends AdvertiseCallback {

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);

            if (mProgressListener != null) {
                mProgressListener.onFailed("Advertising failed:" + errorCode);
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.d(TAG, "Advertising successfully started");

            // The GATT server is opened only after advertising has started, so an advertising
            // failure never opens a server.
            initServices(mContext);
        }
    }

    private void initServices(Context context){
        // bluetoothManager comes from start(), so this depends on start() having run first.
        bluetoothGattServer = bluetoothManager.openGattServer(context, mGattServerCallback);
        if (bluetoothGattServer == null) {  //如果開啟失敗
            Log.d(TAG, "Server failed to  started");
        }else{
            Log.d(TAG, "Server prepared");

            // remove UART service to reset gatt service
            BluetoothGattService mUartService = bluetoothGattServer.getService(Transfer_UUID);
            if(mUartService != null) {
                bluetoothGattServer.removeService(mUartService);
            }

            UUID TX_CHAR_UUID = BATTERY_LEVEL_UUID;
            UUID RX_SERVICE_UUID = Transfer_UUID;

            // The characteristic has notify and read properties but only read permission; clients
            // subscribe through the configuration descriptor added below.
            notifyChara =
                    new BluetoothGattCharacteristic(TX_CHAR_UUID,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                            BluetoothGattCharacteristic.PERMISSION_READ);
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
            // The configuration descriptor starts at 0x0000, meaning notifications are off until
            // the client writes the enable value.
            cccd.setValue(new byte[] {0x00, 0x00});
            notifyChara.addDescriptor(cccd);

            BluetoothGattDescriptor nameDescriptor = new BluetoothGattDescriptor(CHARACTERISTIC_USER_DESCRIPTION_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ);
            notifyChara.addDescriptor(nameDescriptor);

            BluetoothGattService RxService = new BluetoothGattService(RX_SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            RxService.addCharacteristic(notifyChara);

            // The result comes back in onServiceAdded, which only logs it.
            bluetoothGattServer.addService(RxService);
        }

    }

    private void startOutputData(BluetoothDevice device){
        Log.d(TAG, "Start output data, dataIdx="+dataIdx+",advertisData.Length()="+advertisData.length);

        // Inital output data index, count
        dataIdx =0;
        sentPacketCnt=0;

        outputData(device);     // output first data packet
    }

    private void outputData(BluetoothDevice device){
        // Past the end means "EOM" has already been confirmed, so a late success callback sends
        // nothing.
        if(dataIdx > advertisData.length) return;

        // "EOM" is sent only when dataIdx has reached the data length, which happens only after
        // the last data packet was confirmed.
        if(dataIdx == advertisData.length){
            // send the "EOM" only once the last data packet is sent, so a retry resends one packet
            String eomStr = "EOM";
            notifyChara.setValue(eomStr);
            Log.d(TAG, "outputData, EOM");
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);
            return;
        }

        // The comparison is strict, so when exactly 19 bytes remain (for example 38 bytes at index
        // 19), the else branch sends them as the final data packet.
        if(dataIdx+NOTIFY_PACKET_DATA_SIZE < advertisData.length){
            byte[] sub = Arrays.copyOfRange(advertisData, dataIdx, dataIdx+NOTIFY_PACKET_DATA_SIZE);
            notifyChara.setValue(sub);
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);

            Log.d(TAG, "outputData," +dataIdx + "~" +(dataIdx+NOTIFY_PACKET_DATA_SIZE)+",sub="+Arrays.toString(sub));
        }else{
            // send the remaining data packet
            byte[] sub = Arrays.copyOfRange(advertisData, dataIdx, advertisData.length);
            notifyChara.setValue(sub);
            Log.d(TAG, "outputData," +dataIdx + "~" +(dataIdx+NOTIFY_PACKET_DATA_SIZE)+",sub="+Arrays.toString(sub));
            bluetoothGattServer.notifyCharacteristicChanged(device, notifyChara, false);
        }
    }

    private void updateProgress() {
        // Integer percentage, so 1 of 4 confirmed gives 25 and 3 of 4 gives 75; sentPacketMax is
        // at least 1 after start() because "EOM" is always counted.
        int progress = 100*sentPacketCnt / sentPacketMax;
        Log.d(TAG, "updateProgress,sentPacketCnt="+sentPacketCnt +
                ",sentPacketMax="+sentPacketMax+",progress="+progress);

        if(mProgressListener != null){
            mProgressListener.onProgressChanged(progress);
        }
    }

    private boolean isSendingData(){
        // False before any start() (max is 0) and once every packet including "EOM" has been
        // confirmed.
        if(sentPacketMax > 0 && sentPacketCnt< sentPacketMax){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Removes the service, closes the server, then stops advertising, so a client is no longer
     * served and no longer finds the device; the counters and data are kept.
     */
    public void stop(){
        Log.d(TAG, "stop");
        // close the built service
        if(bluetoothGattServer != null){
            BluetoothGattService mUartService = bluetoothGattServer.getService(Transfer_UUID);
            if(mUartService != null) {
                bluetoothGattServer.removeService(mUartService);
            }
        }

        if(bluetoothGattServer != null) {
            bluetoothGattServer.close();
            // Nulling the reference makes a second stop() skip the close, and initServices assigns
            // a new server on the next start.
            bluetoothGattServer = null;
        }

        // Stop advertising after BLE built
        if(mBluetoothAdvertiser != null){
            mBluetoothAdvertiser.stopAdvertising(mAdvertiseCallback);
        }

    }

    public interface AdvertisSettingProgressListener{
        /**
         * Passed to onFailed when the client disconnects before every packet is confirmed.
         */
        public String DISCONNECT_WHILE_SENDING = "Disconnected while sending";

        public void onConnected();

        public void onProgressChanged(int progress);

        public void onFailed(String reason);
    }
}
