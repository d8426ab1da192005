package controlbox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the bed/table control box, a Bluetooth LE device that cannot be had here. It plays
 * the box over Robolectric's Bluetooth shadows: it advertises "BOX-" + interface number, accepts the
 * app's link (service FFE0, characteristic FFE1), records every frame the app writes and answers on
 * its own thread from what it gets: alarm confirmations, the table's state, height steps toward a
 * go-to-height or memory target, and the unit. Frames are 4 bytes plus a checksum (their low byte sum).
 */
public class ControlBox {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Frames the app wrote (lower-case hex, checksum included), and those the box sent. */
    public final List<String> written = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> notified = Collections.synchronizedList(new ArrayList<String>());

    /** The table: height in tenths of cm, range in cm, unit 0 cm / 1 inch, whether it has memory keys. */
    public volatile int height = 725;
    public int min = 62;
    public int max = 120;
    public int unit = 0;
    public boolean memory = true;
    private final Map<Integer, Integer> mMemory = new HashMap<>();
    private volatile int mTarget = -1;
    private int mAlarmLow;

    private final BluetoothDevice mDevice;
    private final ExecutorService mLink = Executors.newSingleThreadExecutor();
    private volatile BluetoothGatt mGatt;
    private volatile BluetoothGattCallback mApp;
    private BluetoothGattCharacteristic mCharacteristic;

    public ControlBox(String interfaceNo) {
        mMemory.put(0x04, 700);
        mMemory.put(0x08, 900);
        mMemory.put(0x10, 1100);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        String name = "BOX-" + interfaceNo;
        mDevice = adapter.getRemoteDevice("20:19:00:00:00:01");
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> accept(gatt));
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        byte[] adv = new byte[nameBytes.length + 2];
        adv[0] = (byte) (nameBytes.length + 1);
        adv[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, adv, 2, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(mDevice, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos()));
    }

    /** A new GATT link from the app: offer the service, record writes, report the link up. */
    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(mCharacteristic);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                final byte[] frame = c.getValue().clone();
                written.add(hex(frame));
                mLink.execute(() -> receive(frame));
            }
        });
        mGatt = gatt;
        mApp = app;
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mDevice.getAddress()));
    }

    /** The box loses the link (out of range, power cut). */
    public void dropLink() {
        mGatt = null;
        shadowOf(mDevice).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void receive(byte[] f) {
        int sum = (f[0] & 0xff) + (f[1] & 0xff) + (f[2] & 0xff) + (f[3] & 0xff);
        if (f.length != 5 || f[0] != 0x6e || (byte) sum != f[4]) {
            return; // not a frame of ours: a real box ignores it
        }
        int b2 = f[2] & 0xff;
        int b3 = f[3] & 0xff;
        switch (f[1] & 0xff) {
            case 0x05: // alarm countdown, low byte
                mAlarmLow = b2;
                break;
            case 0x06: // countdown high byte and key: zeros cancel
                boolean cancel = mAlarmLow == 0 && b2 == 0 && b3 == 0;
                send(0x07, 0x01, cancel ? 0x02 : 0x01);
                break;
            case 0x94: // the table's state
                send(0x92, min, max);
                send(0x94, height / 100, height % 100);
                send(0x91, 0x00, unit);
                send(0x93, 0x00, memory ? 0x01 : 0x00);
                break;
            case 0x88: // go to height (tenths of cm)
                mTarget = Math.max(min * 10, Math.min(max * 10, b2 * 100 + b3));
                mLink.execute(this::moveToTarget);
                break;
            case 0x96: // memory key held: one step per frame
                if (memory && mMemory.containsKey(b3)) {
                    step(mMemory.get(b3));
                }
                break;
            case 0x95:
                mTarget = -1;
                break;
            case 0x91:
                unit = b3;
                send(0x91, 0x00, unit);
                break;
        }
    }

    private void moveToTarget() {
        int target = mTarget;
        if (target < 0 || target == height) {
            return;
        }
        step(target);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            return;
        }
        mLink.execute(this::moveToTarget);
    }

    /** Moves up to 1 cm toward the target and reports the height. */
    private void step(int target) {
        height += Math.max(-10, Math.min(10, target - height));
        send(0x89, height / 100, height % 100);
    }

    private void send(int command, int b2, int b3) {
        notifyPacket(new byte[]{0x6e, (byte) command, (byte) b2, (byte) b3, (byte) (0x6e + command + b2 + b3)});
    }

    /** One notification packet to the app, as the link delivers it (a frame or a piece of one). */
    public void notifyPacket(byte[] packet) {
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            notified.add(hex(packet));
            mCharacteristic.setValue(packet);
            mApp.onCharacteristicChanged(gatt, mCharacteristic, packet);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
