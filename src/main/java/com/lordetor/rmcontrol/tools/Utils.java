/*
 * A single shared instance that owns the Bluetooth LE link to the control box and the command
 * protocol. scan connects to the first named device it finds; the GATT callback then discovers the
 * service, turns on notifications, marks the link connected and, on the first connection, shows
 * the matching remote layout. Outgoing keys go through combineData, or straight to sendBytesData,
 * as four command bytes plus a checksum. Incoming notifications are cut into 5-byte frames,
 * decoded into height callbacks and forwarded to the current activity. It also wraps
 * SharedPreferences reads and writes.
 */
package com.lordetor.rmcontrol.tools;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.lordetor.rmcontrol.App;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.dialog.LoadingDialog;
import com.lordetor.rmcontrol.fragment.RemoteFragment;
import com.lordetor.rmcontrol.interfaces.ITableOld;
import com.lordetor.rmcontrol.view.RichButton;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 蓝牙连接, 指令收发和本地存储, 全局一个实例
 */
public class Utils {
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications only arrive after this descriptor on the characteristic is written with the
     * enable value.
     */
    private static final UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Size of every packet in both directions: four command bytes plus a checksum byte.
     */
    private static final int FRAME_LENGTH = 5;
    private static final Utils mUtils = new Utils();

    /**
     * Set by setFragment to the interface number taken from the device name.
     */
    public String localInterfaceNo = "";
    public String mOriginalInterfaceNo = "";
    public List<String> alarmCommandList = new ArrayList<>();
    /**
     * Volatile because Bluetooth callbacks write these while the UI thread and the repeat thread
     * read them.
     */
    public volatile boolean isConnected = false;
    public volatile BluetoothGatt bleGatt;
    public LoadingDialog loadingDialog;

    /**
     * Set on every resume, so frames go to whichever BaseActivity resumed last.
     */
    private BaseActivity mCurrentActivity;
    /** 扫描后第一次连上时显示遥控界面的 Activity */
    private Activity mScanActivity;
    private BluetoothDevice mDevice;
    private BluetoothGattCharacteristic mCharacteristic;
    /**
     * 1 while a long-press repeat thread should keep sending, -1 otherwise; the thread polls this
     * value.
     */
    private volatile int mComMode = -1;
    /**
     * Gate for combineData: while it is false, no key sends anything.
     */
    private volatile boolean mPressed;
    /**
     * Trailing bytes that did not fill a frame, placed in front of the next notification; null
     * when there are none.
     */
    private byte[] mOldPack;
    private ITableOld mITableOld;
    private LiftingLisenter mLiftingLisenter;

    private Utils() {
    }

    public static Utils getInstance() {
        return mUtils;
    }

    public void setCurrentActivity(BaseActivity activity) {
        mCurrentActivity = activity;
    }

    public boolean getBluetoothStatus() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * 扫描控制盒, 连接第一个找到的
     */
    public void scan(Activity activity) {
        mScanActivity = activity;
        // The LE scanner is only available with Bluetooth on, which callers check first.
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(mScanCallback);
    }

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String name = result.getDevice().getName();
            // Skips unnamed devices and names shorter than four characters, since the last four
            // characters are needed later; a null mScanActivity also ignores late results.
            if (mScanActivity == null || name == null || name.length() < 4) {
                return;
            }
            // Stops at the first acceptable device, so only one connection is attempted.
            BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().stopScan(this);
            mDevice = result.getDevice();
            mDevice.connectGatt(mScanActivity, false, mGattCallback);
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery comes next; the link is only marked connected in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing both stops sendBytesData from writing to a closed link; reconnection
                // can open a new one.
                isConnected = false;
                bleGatt = null;
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the expected service the link is never marked connected, so nothing can be
            // sent over it.
            if (service == null) {
                return;
            }
            mCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
            // Enables local delivery of notifications; the descriptor write below asks the device
            // to send them.
            gatt.setCharacteristicNotification(mCharacteristic, true);
            BluetoothGattDescriptor descriptor = mCharacteristic.getDescriptor(DESCRIPTOR_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            bleGatt = gatt;
            // Set only after mCharacteristic is ready, so a sender that sees the flag also sees
            // the characteristic.
            isConnected = true;
            // Fragment and dialog work must run on the main thread, so it is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mScanActivity != null) {
                        // 接口号: 设备名后四位
                        String name = mDevice.getName();
                        // For example, a name ending in "12AB" selects the layout remote_12ab.
                        setFragment(mScanActivity, name.substring(name.length() - 4).toLowerCase());
                        // Cleared so that a later reconnection only dismisses the dialog and keeps
                        // the current screen.
                        mScanActivity = null;
                    }
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Runs on a Bluetooth thread; receive is synchronized, so packets are framed one at a
            // time.
            receive(characteristic.getValue());
        }
    };

    /**
     * 重新连接上一次的控制盒, 连上后关闭加载框
     */
    public void reconnection(Activity activity) {
        if (mDevice != null) {
            // Reuses the last device and the same callback, so a successful reconnection dismisses
            // the dialog from showLoading through onServicesDiscovered.
            mDevice.connectGatt(activity, false, mGattCallback);
        }
    }

    /**
     * 返回上一页, 不断开蓝牙
     */
    public void backWithoutDisconnect(Activity activity) {
        activity.finish();
    }

    public void showLoading(Activity activity, String message) {
        loadingDialog = new LoadingDialog(activity, message);
        loadingDialog.show();
    }

    public void threadSleep(long time) {
        try {
            // An interruption is logged and swallowed, so the repeat loop keeps running until
            // mComMode changes.
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示接口号对应的遥控界面 remote_<no>, 没有时用 remote
     */
    public void setFragment(Activity activity, String no) {
        localInterfaceNo = no;
        alarmCommandList.clear();
        // Looks up a layout named remote_ plus the number at runtime; 0 means no such layout
        // exists, for example a missing remote_12ab falls back to R.layout.remote.
        int layoutId = activity.getResources().getIdentifier("remote_" + no.toLowerCase(), "layout",
                activity.getPackageName());
        if (layoutId == 0) {
            layoutId = R.layout.remote;
        }
        activity.getFragmentManager().beginTransaction()
                .replace(R.id.fl_content, new RemoteFragment(activity, layoutId))
                .commitAllowingStateLoss();
    }

    /**
     * 按键发送: once/continue 按下发一次; long 按住每 200ms 重发, 松开发停止
     *
     * @param tagFlag 按键指令, "HHFF" 时 isHead 选头部(HH)或脚部(FF)
     */
    public void combineData(Activity activity, MotionEvent event, RichButton btn, int pressStatus, String tagFlag, boolean isHead) {
        // Press modes are numeric strings in resources, parsed and compared with pressStatus.
        boolean isLong = pressStatus == Integer.parseInt(activity.getString(R.string.press_long));
        // Nothing is sent while the gate is off, or for a mode that is none of long, once or
        // continue.
        if (!mPressed || !isLong && pressStatus != Integer.parseInt(activity.getString(R.string.press_once))
                && pressStatus != Integer.parseInt(activity.getString(R.string.press_continue))) {
            return;
        }
        String code = tagFlag;
        // A four-character tag holds two codes; for example, "0a0b" sends 0a for the head and 0b
        // otherwise.
        if (code.length() == 4) {
            code = isHead ? code.substring(0, 2) : code.substring(2, 4);
        }
        final Byte[] data = new Byte[]{(byte) 110, (byte) 0x01, (byte) 0x00, (byte) hexToInt(code)};
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!isLong) {
                // Also ends any repeat loop still running from an earlier long press.
                mComMode = -1;
                sendBytesData(data);
                return;
            }
            mComMode = 1;
            // The loop checks mComMode before each send, so setting it to -1 stops it within one
            // 200 ms sleep.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mComMode == 1) {
                        sendBytesData(data);
                        threadSleep(200);
                    }
                }
            }).start();
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && isLong) {
            mComMode = -1;
            // Stop command 6e 01 00 00, whose checksum is 6f.
            sendBytesData(new Byte[]{(byte) 110, (byte) 0x01, (byte) 0x00, (byte) 0x00});
        }
    }

    public int getComMode() {
        return mComMode;
    }

    public void setComMode(int comMode) {
        mComMode = comMode;
    }

    /**
     * 遥控按键是否可以发送
     */
    public void setPressed(boolean pressed) {
        mPressed = pressed;
    }

    public void setITableOld(ITableOld iTableOld) {
        mITableOld = iTableOld;
    }

    public void setLiftingLisenter(LiftingLisenter liftingLisenter) {
        mLiftingLisenter = liftingLisenter;
    }

    /**
     * 上一包不足一帧的字节, null 清空
     */
    public void setOldPack(byte[] oldPack) {
        mOldPack = oldPack;
    }

    /**
     * 通知按 5 字节分帧, 不足一帧的留到下一包
     */
    private synchronized void receive(byte[] value) {
        byte[] data = value;
        if (mOldPack != null) {
            data = Arrays.copyOf(mOldPack, mOldPack.length + value.length);
            System.arraycopy(value, 0, data, mOldPack.length, value.length);
        }
        int i = 0;
        // For example, 3 leftover bytes plus an 8-byte packet make 11 bytes: frames start at 0 and
        // 5, and the last byte is kept for the next packet.
        for (; i + FRAME_LENGTH <= data.length; i += FRAME_LENGTH) {
            handleFrame(Arrays.copyOfRange(data, i, i + FRAME_LENGTH));
        }
        // A packet that ends exactly on a frame boundary clears the leftover.
        setOldPack(i < data.length ? Arrays.copyOfRange(data, i, data.length) : null);
    }

    private void handleFrame(byte[] frame) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            // Masking gives two lowercase hex digits per byte, checksum included; for example,
            // -110 becomes 92.
            hex.append(String.format("%02x", b & 0xff));
        }
        final int b2 = frame[2] & 0xff;
        final int b3 = frame[3] & 0xff;
        // 高度 (b2 * 100 + b3) / 10 cm
        final float cm = (b2 * 100 + b3) / 10f;
        final float inch = getFloatNum(cm / 2.54f, 1);
        // Copied once, so the posted runnables use the listener that was current when the frame
        // arrived.
        final LiftingLisenter lisenter = mLiftingLisenter;
        // Only frames starting with 0x6e are decoded, and only while a lifting listener is set;
        // byte 1 selects the meaning.
        if (frame[0] == 0x6e && lisenter != null) {
            switch (frame[1] & 0xff) {
                case 0x94:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lisenter.setInitHeight(cm, inch);
                        }
                    });
                    break;
                case 0x89:
                    // Called directly on the Bluetooth thread, unlike the posted cases, so the
                    // listener must post any UI changes itself.
                    lisenter.setHeight(cm, inch);
                    break;
                case 0x92:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Passes the raw bytes 2 and 3, not the height computed above.
                            lisenter.setRange(b2, b3);
                        }
                    });
                    break;
                case 0x91:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lisenter.setUnit(String.format("%02x", b3));
                        }
                    });
                    break;
                case 0x93:
                    if (mITableOld != null) {
                        // Also called on the Bluetooth thread; the value is true when byte 3 is 1.
                        mITableOld.setBtnVisible(b3 == 0x01);
                    }
                    break;
            }
        }
        BaseActivity activity = mCurrentActivity;
        if (activity != null) {
            // Every frame, decoded or not, is passed on as hex on the Bluetooth thread.
            activity.onUpdate(hex.toString());
        }
    }

    private static void runOnUiThread(Runnable runnable) {
        // A new Handler on the main looper makes this usable from any thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * 发送 4 字节指令加校验和 (低 8 位), 未连接时不发
     */
    public static void sendBytesData(Byte[] data) {
        Utils utils = getInstance();
        BluetoothGatt gatt = utils.bleGatt;
        // Commands are dropped silently when there is no link.
        if (!utils.isConnected || gatt == null) {
            return;
        }
        byte[] bytes = new byte[FRAME_LENGTH];
        int sum = 0;
        for (int i = 0; i < 4; i++) {
            bytes[i] = data[i];
            sum += data[i] & 0xff;
        }
        // Low 8 bits of the sum; for example, 6e 01 00 0a adds up to 121, giving a checksum of
        // 0x79.
        bytes[4] = (byte) sum;
        // Locks the same monitor as receive, so sends from the UI thread and the repeat thread
        // can't interleave setValue and write on the shared characteristic.
        synchronized (utils) {
            utils.mCharacteristic.setValue(bytes);
            gatt.writeCharacteristic(utils.mCharacteristic);
        }
    }

    /**
     * 四舍五入保留 num 位小数
     */
    public float getFloatNum(float value, int num) {
        // Going through the decimal string avoids the float's binary expansion; for example,
        // 28.937008 rounds to 28.9.
        return new BigDecimal(String.valueOf(value)).setScale(num, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * int 转 4 字节, 高位在前
     */
    public static byte[] intToBytes(int value) {
        // For example, 0x12345678 becomes 12 34 56 78.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] hexStringToBytes(String hex) {
        // Two hex digits per byte; an odd trailing digit is ignored, so "6e0" gives the single
        // byte 6e.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static int hexToInt(String hex) {
        // Throws NumberFormatException on non-hex input; "ff" gives 255, which the (byte) casts
        // elsewhere send as 0xff.
        return Integer.parseInt(hex, 16);
    }

    public static void saveStringToLoate(String name, Map<String, String> map) {
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply writes asynchronously, so it returns before the file is saved.
        editor.apply();
    }

    /**
     * @param context null 时用 App 的
     * @return 没有时返回 ""
     */
    public static String readStringFromLocate(String name, Context context, String key) {
        Context ctx = context == null ? App.getContext() : context;
        return ctx.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * @param keys null 时全部删除
     */
    public static void removeStringFromLocate(String name, List<String> keys) {
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit();
        // A null list clears the whole file; an empty list removes nothing.
        if (keys == null) {
            editor.clear();
        } else {
            for (String key : keys) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
