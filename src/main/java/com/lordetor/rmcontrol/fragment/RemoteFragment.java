/*
 * Drives the remote-control screen: it attaches one touch handler to every RichButton found in the
 * inflated layout and, depending on utils.localInterfaceNo, sets up either a height ruler with
 * memory buttons ("wfrm") or release/hold press modes ("yfrm", "ygrm"). A RichButton touch first
 * passes Bluetooth and connection checks, then the special press statuses (voice, alarm, fan) and
 * the tags for fragment switches, head/foot choice and the timer popup. Any other touch reaches
 * utils.combineData once on DOWN and once on UP or CANCEL, and btnView keeps a single button
 * pressed at a time. In the ruler layout two background threads share fields with the UI: one
 * resends a command every 200 ms while mPressValue holds a memory button, and the other drains
 * mTableInfos, which the lifting listener fills, moving the ruler toward each height in 0.1 steps.
 * onDestroy clears the flags that end both loops.
 */
package com.lordetor.rmcontrol.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordetor.rmcontrol.App;
import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.activity.AlarmClockActivity;
import com.lordetor.rmcontrol.activity.RemoteActivity;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.base.BaseFragment;
import com.lordetor.rmcontrol.dialog.FanDialog;
import com.lordetor.rmcontrol.interfaces.ITableOld;
import com.lordetor.rmcontrol.popupwindow.PopWindow;
import com.lordetor.rmcontrol.seekbar.SignSeekBar;
import com.lordetor.rmcontrol.tools.LiftingLisenter;
import com.lordetor.rmcontrol.tools.ScreenUtils;
import com.lordetor.rmcontrol.tools.UnitType;
import com.lordetor.rmcontrol.tools.Utils;
import com.lordetor.rmcontrol.view.RichButton;
import com.lordetor.rmcontrol.view.RulerView;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Built from a context and a layout id handed to BaseFragment. initView inflates that layout, and
 * initData attaches the listeners and looks up the views the later handlers read.
 */
public class RemoteFragment extends BaseFragment {
    /**
     * Unit codes compared with the string given to setUnit. CM selects the metric text and
     * unchecks the switch; INCH selects the inch text and checks it.
     */
    public static final String INCH = "01";
    public static final String CM = "00";
    private static final String TAG = "colin";
    private int mTime = 0;
    /**
     * Chooses whether setTableHeight and setInitHeight show the metric or the inch value. It is
     * assigned only in setUnit; the switch listener does not change it.
     */
    private UnitType mUnitType = UnitType.MM;
    private Switch mSwUnit;
    private TextView mTvUnit;
    private TextView mTvValue;
    private RulerView mRulerView;

    private ImageView iv1, iv2, iv3, iv4;
    /**
     * Heights of iv1 to iv4, measured once after layout. iv2 and iv3 are resized from these base
     * values, so reading them again after a resize would stack each change on top of the last one.
     */
    private float iv1Height, iv2Height, iv3Height, iv4Height;
    private boolean mIsMoving = false;
    private Thread mMonitorThread;
    private float mCurHeight = 0;
    /**
     * Sum of the four image heights. It is handed to the ruler as bottom padding and subtracted
     * again in onScaleValueChangePx.
     */
    private float mBottomPadding;
    private Button ivM1, ivM2, ivM3, ivM4;
    /**
     * Value of the memory button being held, or -1 when none is held. The touch listener writes it
     * on the UI thread, and the send thread reads it.
     */
    private int mPressValue = -1;
    /**
     * Keeps the send thread looping. onDestroy clears it.
     */
    private boolean mSendFlag;
    private Thread mSendThread;
    /**
     * Height the ruler currently shows. A value of 0 means nothing has been shown yet, so the
     * table thread takes the first sample as is.
     */
    private float mLastHeight = 0;
    private float mPxPerMm;
    private float mInchHeight = 0;
    /**
     * Keeps the table thread looping. onDestroy clears it.
     */
    private boolean mIsLoop = true;
    /**
     * Queue of height samples. setHeight appends to it, and only the table thread reads and
     * removes the head; Vector synchronizes each single call between the two threads.
     */
    private Vector<TableInfo> mTableInfos = new Vector<>();
    /**
     * Pause in ms between 0.1 steps and after each sample is finished.
     */
    private long mLoopTime = 20;

    private RichButton btnM1, btnM2, btnFlat, btnRelease, btnHold;
    private RichButton btnM1Long, btnM2Long;

    private RichButton btnTv, btnTvLong, btnZg, btnZgLong, btnSnore, btnSnoreLong;

    /**
     * 标志是头部还是脚部按钮
     */
    private boolean isHead = true;

    /***
     * 当前操作按钮的标记
     * */
    private String tagFlag;

    /**
     * Tag of the view being handled in onTouch. It is a field, so the DOWN and the UP paths both
     * write it.
     */
    private Object tag;

    /**
     * 按钮背景
     */
    private RichButton btn_head, btn_foot;

    /**
     * 当前按钮的按压状态
     */
    private int status;

    /**
     * 正在按下的按钮, 松开后清空
     */
    private View btnView;

    /**
     * Maps each memory button to the value the send thread uses: ivM1 0x04, ivM2 0x08, ivM3 0x10,
     * ivM4 0x40, and 0x40 selects a different command. It returns false, so the view's own touch
     * handling still runs.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.ivM1:
                            mPressValue = 0x04;
                            break;
                        case R.id.ivM2:
                            mPressValue = 0x08;
                            break;
                        case R.id.ivM3:
                            mPressValue = 0x10;
                            break;
                        case R.id.ivM4:
                            mPressValue = 0x40;
                            break;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Releasing or a cancelled gesture clears the value so the send loop stops
                    // after its current sleep.
                    mPressValue = -1;
                    break;
            }

            return false;
        }
    };

    /**
     * Switches between release and hold. The chosen button gets its pressed background and the
     * other its normal one, then setReleaseHold changes the press modes. These listeners are
     * attached only for the yfrm and ygrm interfaces.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRelease:
                    btnRelease.setBackgroundResource(R.drawable.rec_press_release_press);
                    btnHold.setBackgroundResource(R.drawable.rec_press_hold_normal);
                    setReleaseHold(true);
                    break;
                case R.id.btnHold:
                    btnRelease.setBackgroundResource(R.drawable.rec_press_release_normal);
                    btnHold.setBackgroundResource(R.drawable.rec_press_hold_press);
                    setReleaseHold(false);
                    break;
            }
        }
    };

    /**
     * Clearing the loop flags makes the send and table threads leave their loops after the current
     * sleep. The threads are not interrupted, so each may run one more pass.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mIsMoving = false;
        mSendFlag = false;
        mSendThread = null;
        mIsLoop = false;
        mTableThread = null;
    }

    /**
     * With flag true (release), M1, M2 and the extra ygrm buttons get the long-press status, Flat
     * gets the single-press status, and the Long buttons are hidden. With flag false, all of them
     * get the continuous status and the Long buttons are shown. Interfaces other than yfrm and
     * ygrm change nothing, and the button fields read here are the ones initData looks up for the
     * same interface.
     */
    private void setReleaseHold(boolean flag) {
        if (utils.localInterfaceNo.toLowerCase().equals("yfrm")) {
            if (flag) {
                btnM1.setPressStatus(getString(R.string.press_long));
                btnM2.setPressStatus(getString(R.string.press_long));
                btnFlat.setPressStatus(getString(R.string.press_once));
                btnM1Long.setVisibility(View.INVISIBLE);
                btnM2Long.setVisibility(View.INVISIBLE);
            } else {
                btnM1.setPressStatus(getString(R.string.press_continue));
                btnM2.setPressStatus(getString(R.string.press_continue));
                btnFlat.setPressStatus(getString(R.string.press_continue));
                btnM1Long.setVisibility(View.VISIBLE);
                btnM2Long.setVisibility(View.VISIBLE);
            }
        } else if (utils.localInterfaceNo.toLowerCase().equals("ygrm")) {
            if (flag) {
                btnM1.setPressStatus(getString(R.string.press_long));
                btnM2.setPressStatus(getString(R.string.press_long));
                btnTv.setPressStatus(getString(R.string.press_long));
                btnZg.setPressStatus(getString(R.string.press_long));
                btnSnore.setPressStatus(getString(R.string.press_long));
                btnFlat.setPressStatus(getString(R.string.press_once));
                btnM1Long.setVisibility(View.INVISIBLE);
                btnM2Long.setVisibility(View.INVISIBLE);
                btnTvLong.setVisibility(View.INVISIBLE);
                btnZgLong.setVisibility(View.INVISIBLE);
                btnSnoreLong.setVisibility(View.INVISIBLE);
            } else {
                btnM1.setPressStatus(getString(R.string.press_continue));
                btnM2.setPressStatus(getString(R.string.press_continue));
                btnTv.setPressStatus(getString(R.string.press_continue));
                btnZg.setPressStatus(getString(R.string.press_continue));
                btnSnore.setPressStatus(getString(R.string.press_continue));
                btnFlat.setPressStatus(getString(R.string.press_continue));
                btnM1Long.setVisibility(View.VISIBLE);
                btnM2Long.setVisibility(View.VISIBLE);
                btnTvLong.setVisibility(View.VISIBLE);
                btnZgLong.setVisibility(View.VISIBLE);
                btnSnoreLong.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the ruler layout: the unit switch, the memory buttons, the send and table threads,
     * ruler sizing and callbacks, and the visibility hook utils calls. initData calls it for the
     * wfrm interface.
     */
    private void initTableView(View rootView) {
        mTvUnit = rootView.findViewById(R.id.tvUnit);
        mSwUnit = rootView.findViewById(R.id.swUnit);
        // Unchecked before the listener is attached, so this does not send a unit command.
        mSwUnit.setChecked(false);
        mSwUnit.setSwitchPadding(15);
        mSwUnit.setSwitchTextAppearance(activity, R.style.sw_false);
        mSwUnit.setText(activity.getString(R.string.f_cm));
        mSwUnit.setTextColor(Color.WHITE);
        // Runs on a user toggle and also on setChecked from setUnit whenever the state changes.
        // Both send the four-byte unit command, whose last byte is 1 when checked and 0 when
        // unchecked.
        mSwUnit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 1.发送指令
                    Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x91, (byte) 0x00, (byte) 0x01});
                    // 2.切换显示单位
                    mTvUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setText(activity.getString(R.string.f_inch));
                    mSwUnit.setSwitchTextAppearance(activity, R.style.sw_true);
                } else {
                    // 1.发送指令
                    Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x91, (byte) 0x00, (byte) 0x00});
                    // 2.切换显示单位
                    mTvUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setText(activity.getString(R.string.f_cm));
                    mSwUnit.setSwitchTextAppearance(activity, R.style.sw_false);
                }
            }
        });
        mTvValue = rootView.findViewById(R.id.tvValue);
        iv1 = rootView.findViewById(R.id.iv1);
        iv2 = rootView.findViewById(R.id.iv2);
        iv3 = rootView.findViewById(R.id.iv3);
        iv4 = rootView.findViewById(R.id.iv4);
        ivM1 = rootView.findViewById(R.id.ivM1);
        ivM2 = rootView.findViewById(R.id.ivM2);
        ivM3 = rootView.findViewById(R.id.ivM3);
        ivM4 = rootView.findViewById(R.id.ivM4);
        // All four memory buttons share mOnTouchListener, which only sets or clears mPressValue;
        // the send thread does the sending.
        ivM1.setOnTouchListener(mOnTouchListener);
        ivM2.setOnTouchListener(mOnTouchListener);
        ivM3.setOnTouchListener(mOnTouchListener);
        ivM4.setOnTouchListener(mOnTouchListener);
        // Only the first call creates and starts the threads. The table thread is started only
        // here, so in other layouts queued samples are never drained.
        if (mSendThread == null) {
            mSendFlag = true;
            mSendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Every 200 ms, while a memory button is held and utils.isConnected is true,
                    // 0x40 sends a fixed 0x95 command and any other value sends a 0x96 command
                    // with the value as its last byte. For example, holding ivM2 for one second
                    // sends about five 0x96 commands with last byte 0x08.
                    while (mSendFlag) {
                        if (mPressValue != -1 && mPressValue != 0x40 && utils.isConnected) {
                            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x96, (byte) 0x00, (byte) mPressValue});
                        } else if (mPressValue != -1 && mPressValue == 0x40 && utils.isConnected) {
                            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x95, (byte) 0x00, (byte) 0x00});
                        }

                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            mSendThread.start();

            mTableThread.start();
        }

        mRulerView = rootView.findViewById(R.id.rulerView);
        // Default range, used until setRange passes the range reported through the lifting
        // listener.
        mRulerView.setTopPadding(80);
        mRulerView.setNumRange(60, 125);
        mPxPerMm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, new DisplayMetrics());

        // Posted so it runs after layout, when getHeight returns measured sizes; reading the
        // heights earlier would give 0.
        iv1.post(new Runnable() {
            @Override
            public void run() {
                iv1Height = iv1.getHeight();
                iv2Height = iv2.getHeight();
                iv3Height = iv3.getHeight();
                iv4Height = iv4.getHeight();

                // For example, image heights of 100, 50, 50 and 200 px give a bottom padding of
                // 400 px.
                mBottomPadding = iv1Height + iv2Height + iv3Height + iv4Height;
                mRulerView.setBottomPadding(mBottomPadding);
                mTvValue.setText(String.valueOf(mRulerView.getPositionMm()));
            }
        });

        mRulerView.setOnScaleValueChangeListener(new RulerView.OnScaleValueChangeListener() {
            @Override
            public void onScaleValueChangePx(float px) {
                // The space between the bottom padding and the scale position px is split evenly
                // between iv2 and iv3. Example: ruler 1000 px, padding 400, px 300 gives h2 = 150,
                // so iv2 and iv3 each grow 150 px over their measured heights.
                float h2 = (mRulerView.getHeight() - mBottomPadding - px) / 2.0f;
                ViewGroup.LayoutParams layoutParams = iv2.getLayoutParams();
                layoutParams.height = Math.round(iv2Height + h2);
                iv2.setLayoutParams(layoutParams);

                ViewGroup.LayoutParams layoutParamsIv3 = iv3.getLayoutParams();
                layoutParamsIv3.height = Math.round(iv3Height + h2);
                iv3.setLayoutParams(layoutParamsIv3);
            }

            @Override
            public void onScaleValueChangeMm(float mm) {
                // new BigDecimal(float) takes the exact binary value, then rounds half-even to one
                // decimal, so 72.25 shows 72.2 and 72.75 shows 72.8.
                mTvValue.setText("" + new BigDecimal(mm).setScale(1, BigDecimal.ROUND_HALF_EVEN).floatValue());
            }


            @Override
            public void onScaleValueLastChange(float mm) {
                // Reads the shown text, not mm, and splits tenths into two bytes. Example: "72.5"
                // gives h = 725, sent as 7 (h / 100) and 25 (h % 100).
                int h = (int) (Float.parseFloat((String) mTvValue.getText()) * 10);
                Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x88, (byte) (h / 100), (byte) (h % 100)});
            }
        });


        utils.setITableOld(new ITableOld() {
            @Override
            public void setBtnVisible(boolean flag) {
                // Posted with runOnUiThread, so callers off the main thread can change visibility.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // True shows the memory buttons and the unit switch and lets the ruler
                        // scroll; false hides them and locks the ruler.
                        if (flag) {
                            ivM1.setVisibility(View.VISIBLE);
                            ivM2.setVisibility(View.VISIBLE);
                            ivM3.setVisibility(View.VISIBLE);
                            ivM4.setVisibility(View.VISIBLE);
                            mSwUnit.setVisibility(View.VISIBLE);
                            mRulerView.setScrollable(true);
                        } else {
                            ivM1.setVisibility(View.INVISIBLE);
                            ivM2.setVisibility(View.INVISIBLE);
                            ivM3.setVisibility(View.INVISIBLE);
                            ivM4.setVisibility(View.INVISIBLE);
                            mSwUnit.setVisibility(View.INVISIBLE);
                            mRulerView.setScrollable(false);
                        }
                    }
                });
            }
        });

        utils.setOldPack(null);
    }

    /**
     * Request code sent with the RECORD_AUDIO permission request in onTouch.
     */
    private static final int PERMISSIONS_REQUEST_RECORD_AUDIO = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts with the tag_none value, which is used until the first DOWN sets tagFlag.
        tagFlag = context.getString(R.string.tag_none);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Obtained in onCreate. Used for a single 100 ms pulse when voice search starts.
     */
    private Vibrator vibrator;

    public RemoteFragment(Context context, int layoutId) {
        super(context, layoutId);
    }

    @Override
    public View initView(int layoutId) {
        // No parent is passed, so the root's layout_ attributes are not applied from a parent.
        return activity.getLayoutInflater().inflate(layoutId, null);
    }

    /**
     * 逐步（每次0.1）将标尺移动到队列中收到的桌面高度
     */
    private Thread mTableThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Takes one sample at a time from the head of the queue and moves the ruler to it.
            // Changes up to 3.0 are stepped in 0.1 increments with mLoopTime between steps; larger
            // changes jump straight to the target.
            while (mIsLoop) {
                // An empty queue is polled every 100 ms.
                if (mTableInfos.size() <= 0) {
                    delay(100);
                    continue;
                }
                // Only this thread removes elements, so the head is still present after the
                // non-empty check.
                TableInfo tableInfo = mTableInfos.get(0);
                float curMm = tableInfo.getCurMm();
                float curInch = tableInfo.getCurInch();

                // With no height shown yet, the first sample becomes the start point and is set
                // without stepping.
                if (mLastHeight == 0) {
                    mLastHeight = curMm;
                }

                // Number of 0.1 steps, truncated. Example: 70.0 to 70.5 gives 5, and 70.0 to 70.25
                // gives 2.
                int num = (int) (Math.abs(curMm - mLastHeight) * 10);

                // More than 30 steps (a change above 3.0, such as 70.0 to 75.0 giving 50) jumps at
                // once. The difference below then becomes zero, so neither stepping loop runs.
                if (num > 30) {
                    mLastHeight = curMm;
                }

                // Signed difference between the target and the shown height, passed through
                // utils.getFloatNum with 1; its sign picks the direction.
                float floatNum = utils.getFloatNum(curMm - mLastHeight, 1);

                // A rise of at most 0.1 is set directly and the sample dropped. A drop of 0.1 goes
                // through the downward loop instead.
                if (floatNum > 0 && floatNum <= 0.1) {
                    mLastHeight = curMm;
                    setTableHeight(mLastHeight);

                    if (mTableInfos.size() > 0) {
                        mTableInfos.remove(0);
                    }
                    delay(mLoopTime);
                    continue;
                }

                // Example: 70.0 to 70.5 shows 70.1, 70.2, 70.3, 70.4 and 70.5, 20 ms apart. The
                // loop stops early if a step passes the target.
                if (floatNum > 0) {
                    for (int i = 0; i < num; i++) {
                        mLastHeight += 0.1f;
                        mLastHeight = utils.getFloatNum(mLastHeight, 1);
                        setTableHeight(mLastHeight);
                        if (mLastHeight > curMm) {
                            break;
                        }
                        delay(mLoopTime);
                    }
                } else if (floatNum < 0) {
                    for (int i = 0; i < num; i++) {
                        mLastHeight -= 0.1f;
                        mLastHeight = utils.getFloatNum(mLastHeight, 1);
                        setTableHeight(mLastHeight);
                        if (mLastHeight < curMm) {
                            break;
                        }
                        delay(mLoopTime);
                    }
                }

                // Ends exactly on the sample value, undoing any overshoot from a break or drift
                // from repeated float additions.
                mLastHeight = curMm;
                setTableHeight(mLastHeight);

                if (mTableInfos.size() > 0) {
                    mTableInfos.remove(0);
                }
                delay(mLoopTime);
            }
        }
    });

    /**
     * Runs on the table thread. It records h and its inch value, then posts the ruler and text
     * update to the UI thread.
     */
    private void setTableHeight(float h) {
        mLastHeight = h;
        // Divides by 2.54; for example 72.0 gives about 28.35 before getFloatNum.
        mInchHeight = utils.getFloatNum(mLastHeight / 2.54f, 1);
        // The posted runnable reads mLastHeight when the UI thread runs it, not h, so it shows the
        // latest height even if more steps ran in between. It is posted through the activity the
        // fragment was made with, as steps can still run after the fragment is detached.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRulerView.setLinePosition(mLastHeight);
                if (mUnitType == UnitType.MM) {
                    mTvValue.setText(String.valueOf(mLastHeight));
                } else if (mUnitType == UnitType.INCH) {
                    mTvValue.setText(String.valueOf(mInchHeight));
                }
            }
        });
    }

    /**
     * Sleeps on the calling thread. An interruption is printed and ends the sleep early.
     */
    private void delay(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives heights, the unit and the range from utils. It is registered in initData for wfrm
     * and in traverseView for a TextView tagged LIFT.
     */
    private final LiftingLisenter mLiftingLisenter = new LiftingLisenter() {
        @Override
        public void setHeight(float mm, float inch) {
            // Samples that arrive while the fragment has no activity are dropped.
            if (getActivity() == null) {
                return;
            }
            // Only queues the sample; the table thread animates the ruler toward it.
            mTableInfos.add(new TableInfo(mm, inch));
        }

        private void startMonitorTable() {
            if (mIsMoving) {
                return;
            }
            mRulerView.setScrollable(false);
            mIsMoving = true;
            mMonitorThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    float lastHeight = mCurHeight;
                    while (mIsMoving) {
                        try {
                            Thread.sleep(300);
                            if (lastHeight != mCurHeight) {
                                lastHeight = mCurHeight;
                            } else {
                                mIsMoving = false;
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mRulerView.setScrollable(true);
                }
            });
            mMonitorThread.start();
        }

        @Override
        public void setUnit(String unit) {
            // Codes other than CM and INCH are ignored. setChecked runs the switch listener when
            // the state changes, which sends the unit command again and relabels the switch.
            if (unit.equals(CM)) {
                mUnitType = UnitType.MM;
                mTvUnit.setText(getString(R.string.f_cm));
                mSwUnit.setChecked(false);
            } else if (unit.equals(INCH)) {
                mUnitType = UnitType.INCH;
                mTvUnit.setText(getString(R.string.f_inch));
                mSwUnit.setChecked(true);
            }
        }

        @Override
        public void setInitHeight(float mm, float inch) {
            // Sets the start point the table thread steps from, so a non-zero height here avoids
            // the first-sample jump.
            mLastHeight = mm;
            mRulerView.setLinePosition(mLastHeight);
            mCurHeight = mm;
            if (mUnitType == UnitType.MM) {
                mTvValue.setText(String.valueOf(mm));
            } else if (mUnitType == UnitType.INCH) {
                mTvValue.setText(String.valueOf(inch));
            }
        }

        @Override
        public void setRange(float min, float max) {
            // Replaces the 60 to 125 default set in initTableView.
            mRulerView.setNumRange(min, max);
        }
    };

    /**
     * Order matters: traverseView fills the head/foot, alarm and LIFT fields before the
     * per-interface branch looks up its own buttons.
     */
    @Override
    public void initData() {
        super.initData();
        utils.setPressed(true);
        View rootView = getRootView();
        // The root shares onTouch, so a touch anywhere while Bluetooth is off asks the activity to
        // check it. Other touches on the root return false.
        rootView.setOnTouchListener(this);
        traverseView(rootView);
        utils.mOriginalInterfaceNo = utils.localInterfaceNo;

        // Only wfrm, yfrm and ygrm get extra setup; any other interface uses only what
        // traverseView attached.
        if (utils.mOriginalInterfaceNo.toLowerCase().equals("wfrm")) {
            utils.setLiftingLisenter(mLiftingLisenter);
            initTableView(rootView);
            Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x94, (byte) 0x00, (byte) 0x00});
        } else if (utils.mOriginalInterfaceNo.toLowerCase().equals("yfrm")) {
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
            // Release starts highlighted. setReleaseHold is not called here, so the buttons keep
            // their layout press statuses until the first click.
            btnRelease.setBackgroundResource(R.drawable.rec_press_release_press);
            btnM1 = rootView.findViewById(R.id.btnM1);
            btnM2 = rootView.findViewById(R.id.btnM2);
            btnM1Long = rootView.findViewById(R.id.btnM1Long);
            btnM2Long = rootView.findViewById(R.id.btnM2Long);
            btnFlat = rootView.findViewById(R.id.btnFlat);
        } else if (utils.mOriginalInterfaceNo.toLowerCase().equals("ygrm")) {
            btnRelease = rootView.findViewById(R.id.btnRelease);
            btnHold = rootView.findViewById(R.id.btnHold);
            btnRelease.setOnClickListener(mOnClickListener);
            btnHold.setOnClickListener(mOnClickListener);
            btnRelease.setBackgroundResource(R.drawable.rec_press_release_press);
            btnM1 = rootView.findViewById(R.id.btnM1);
            btnM2 = rootView.findViewById(R.id.btnM2);
            btnM1Long = rootView.findViewById(R.id.btnM1Long);
            btnM2Long = rootView.findViewById(R.id.btnM2Long);
            btnFlat = rootView.findViewById(R.id.btnFlat);
            btnTv = rootView.findViewById(R.id.btnTv);
            btnTvLong = rootView.findViewById(R.id.btnTvLong);
            btnZg = rootView.findViewById(R.id.btnZg);
            btnZgLong = rootView.findViewById(R.id.btnZgLong);
            btnSnore = rootView.findViewById(R.id.btnSnore);
            btnSnoreLong = rootView.findViewById(R.id.btnSnoreLong);
        }
    }

    /**
     * Walks the view tree recursively. ViewGroup is tested first, so only views that are not
     * ViewGroups reach the RichButton, TextView and SignSeekBar branches.
     */
    private void traverseView(View view) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                traverseView(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof RichButton) {
            view.setOnTouchListener(this);

            if (view.getTag() != null) {

                //头部按钮
                if (view.getTag().toString().equals(context.getString(R.string.tag_head))) {
                    // The head button is highlighted and isHead set, so head is the starting
                    // selection.
                    btn_head = view.findViewById(R.id.btn_head);
                    btn_head.setBackgroundResource(R.drawable.rec_head_press);
                    isHead = true;
                    //脚部按钮
                } else if (view.getTag().toString().equals(context.getString(R.string.tag_foot))) {
                    btn_foot = view.findViewById(R.id.btn_foot);
                }
            }

            // A button that carries an alarm clock adds it to utils.alarmCommandList on every
            // traversal.
            RichButton btn = (RichButton) view;

            //设置闹钟时间显示
            if (btn.getAlarmClock() != null) {
                utils.alarmCommandList.add(btn.getAlarmClock());
            }
        } else if (view instanceof TextView) {
            // The TextView tagged LIFT becomes the height display, and the lifting listener is
            // registered with it.
            if (view.getTag() != null && view.getTag().equals("LIFT")) {
                mTvValue = (TextView) view;
                utils.setLiftingLisenter(mLiftingLisenter);
            } else if (view.getTag() != null && view.getTag().equals(App.getContext().getString(R.string.f_massage))) {
                // When ScreenUtils.getDeviceMeasure reports 10 or more, the massage label is
                // widened to 130 dp and its text size set to 14 dp, converted to pixels.
                if (ScreenUtils.getDeviceMeasure((App.getContext())) >= 10d) {
                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = ScreenUtils.dp2px(App.getContext(), 130);
                    view.setLayoutParams(lp);
                    ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.dp2px(App.getContext(), 14));
                }

            }
        } else if (view instanceof SignSeekBar) {

            // A null tag is allowed; only the tag "0235" configures the seek bar.
            String flag = (String) view.getTag();

            if (flag != null && flag.equals("0235")) {
                SignSeekBar seekBar = (SignSeekBar) view;
                // Restores the last saved value; an absent or empty one starts the bar at 0.
                String time = Utils.readStringFromLocate("FAN_HOUR", null, "TIME");
                float defaultValue = 0;
                if (!TextUtils.isEmpty(time)) {
                    defaultValue = Float.parseFloat(time);
                }

                // Range 0 to 5 with 3 sections, so the integer progress the listener gets is a
                // step from 0 to 5.
                seekBar.getConfigBuilder()
                        .min(0)
                        .max(5)
                        .progress(defaultValue)
                        .sectionCount(3)
                        .sectionTextSize(12)
                        .autoAdjustSectionMark()
                        .sectionTextPosition(2)
                        .build();


                seekBar.setOnProgressChangedListener(new SignSeekBar.OnProgressChangedListener() {
                    @Override
                    public void getProgressOnFinally(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {
                        // Steps 0, 2, 3 and 5 are replaced by the values Utils.hexToInt parses
                        // from the com_msg string resources. Any other step, such as 1 or 4, is
                        // sent as the raw number.
                        switch (progress) {
                            case 0:
                                progress = Utils.hexToInt(getString(R.string.com_msg_off3));
                                break;
                            case 2:
                                progress = Utils.hexToInt(getString(R.string.com_msg_10min));
                                break;
                            case 3:
                                progress = Utils.hexToInt(getString(R.string.com_msg_20min));
                                break;
                            case 5:
                                progress = Utils.hexToInt(getString(R.string.com_msg_30min));
                                break;
                        }
                        // The value is cast to one byte and sent, and progressFloat is saved so
                        // the next traversal restores it.
                        Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x01, (byte) 0x00, (byte) progress});
                        Map<String, String> mapTemp = new HashMap<>();
                        mapTemp.put("TIME", "" + progressFloat);
                        Utils.saveStringToLoate("FAN_HOUR", mapTemp);
                    }

                    @Override
                    public void onProgressChanged(SignSeekBar signSeekBar, int progress, float progressFloat, boolean fromUser) {

                    }

                    @Override
                    public void getProgressOnActionUp(SignSeekBar signSeekBar, int progress, float progressFloat) {


                    }
                });
            }


        }
    }

    /**
     * Vertical slack in pixels before a finger counts as having left a button.
     */
    private static final int DISTANCE_Y_CANCEL = 50;

    /**
     * Returns true once the point leaves the button horizontally, or more than 50 px above or
     * below it; a null button gives false. Example: for a 200 x 100 button, x = -1 or x = 201 is
     * outside, while y may range from -50 to 150.
     */
    private boolean isBtnRelease(RichButton btn, int mx, int my) {
        if (btn == null) {
            return false;
        }

        if (mx < 0 || mx > btn.getWidth()
                || my < -DISTANCE_Y_CANCEL || my > btn.getHeight() + DISTANCE_Y_CANCEL) {
            return true;
        }

        return false;
    }

    /**
     * Handles touches on the root and on every RichButton. The return value decides whether the
     * event is consumed: true for Bluetooth off, fragment switches and head/foot selection, false
     * otherwise.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // With Bluetooth off every touch is consumed, and only DOWN asks the activity to check the
        // Bluetooth status.
        if (!utils.getBluetoothStatus()) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ((BaseActivity) context).checkBluetoothStatus();
            }
            return true;
        }

        if (v instanceof RichButton) {

            // Without a connection or GATT, a RichButton touch starts a reconnection instead of
            // sending anything. If a loading dialog already exists, shown or not, the touch is
            // dropped without starting another one.
            if (!utils.isConnected || utils.bleGatt == null) {
                if (utils.loadingDialog != null && utils.loadingDialog.isShow() == true) {
                    return false;
                }

                if (utils.loadingDialog != null) {
                    return false;
                }

                utils.showLoading(activity, getActivity().getString(R.string.m_reconnecting));
                // The reconnection runs on a new thread after a 1000 ms pause, so the touch
                // returns at once.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        utils.reconnection(getActivity());
                    }
                }).start();

                return false;
            }

            switch (event.getAction()) {

                // DOWN picks one path: voice, alarm, fan, fragment switch, head/foot, timer popup,
                // or a command through combineData. Only the command path sets btnView.
                case MotionEvent.ACTION_DOWN:
                    //如果btnView不为空的话，说明上一个item的按钮相应事件还没结束。
                    if (btnView != null) {
                        return false;
                    }
                    RichButton btn = (RichButton) v;
                    status = btn.getPressStatus();

                    // With audio permission, voice search switches to "menu" with one vibration,
                    // and no command is sent. Without permission, the request is made and the
                    // press goes on as a normal command.
                    if (status != -1 && status == Integer.parseInt(context.getString(R.string.press_voice))) {

                        if (ContextCompat.checkSelfPermission(activity,
                                Manifest.permission.RECORD_AUDIO)
                                == PackageManager.PERMISSION_GRANTED) {
                            ((RemoteActivity) activity).switchSearch("menu", 1);
                            //按下时震动一次
                            vibrator.vibrate(new long[]{0, 100}, -1);
                            return false;
                        }
                        // 没有录音权限时先申请，再按普通按钮处理
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.RECORD_AUDIO},
                                PERMISSIONS_REQUEST_RECORD_AUDIO);
                    } else if (status == Integer.parseInt(context.getString(R.string.press_alarm))) {
                        // The alarm status opens the alarm screen and sends nothing.
                        startActivity(new Intent(activity, AlarmClockActivity.class));
                        return false;
                    } else if (status == Integer.parseInt(context.getString(R.string.press_fan))) {

                        // The fan dialog opens only for the head_fan or foot_fan tag; the touch
                        // ends here whatever the tag is.
                        String tag = (String) v.getTag();

                        if (tag != null) {
                            if (tag.equals(context.getString(R.string.head_fan))) {
                                FanDialog.show(getActivity(), context.getString(R.string.head_fan));
                            } else if (tag.equals(context.getString(R.string.foot_fan))) {
                                FanDialog.show(getActivity(), context.getString(R.string.foot_fan));
                            }
                        }

                        return false;
                    }

                    // Assigns the field tag. The String tag in the fan branch was local to that
                    // branch.
                    tag = v.getTag();

                    if (tag != null) {
                        // These tags, compared in lower case, switch fragments through
                        // utils.setFragment. The event is consumed and nothing is sent.
                        if (tag.toString().toLowerCase().equals("b8tt") || tag.toString().toLowerCase().equals("b9tt")
                                || tag.toString().toLowerCase().equals("zri0")
                                || tag.toString().toLowerCase().equals("i4rm") || tag.toString().toLowerCase().equals("i5rm")
                                || tag.toString().toLowerCase().equals("d7rm"))
                        {
                            utils.setFragment(activity, tag.toString());
                            return true;
                        }

                        if (tag.toString().toLowerCase().equals("zr00")
                                || tag.toString().toLowerCase().equals("zr01"))  {
                            utils.setFragment(activity, tag.toString());
                            return true;
                        }
                        else if (tag.toString().equals(context.getString(R.string.tag_head))) {
                            // Head or foot selection only moves isHead and the highlight, which
                            // later presses send through combineData; nothing is sent here.
                            tagFlag = context.getString(R.string.tag_head);
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_press);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_normal);
                                isHead = true;
                            }

                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_foot))) {
                            tagFlag = context.getString(R.string.tag_foot);
                            if (btn_head != null && btn_foot != null) {
                                btn_head.setBackgroundResource(R.drawable.rec_head_normal);
                                btn_foot.setBackgroundResource(R.drawable.rec_foot_press);
                                isHead = false;
                            }

                            return true;
                        } else if (tag.toString().equals(context.getString(R.string.tag_msg_time))) {
                            // The timer tag opens a PopWindow 80 px to the right of the button and
                            // sets tagFlag to the foot value.
                            tagFlag = context.getString(R.string.tag_foot);
                            new PopWindow(getActivity()).showAsDropDown(v, 80, 0, 0);
                            return true;
                        } else {
                            // Any other tag is passed to combineData unchanged as tagFlag.
                            tagFlag = tag.toString();
                        }
                    } else {
                        // Untagged buttons send with the tag_none flag.
                        tagFlag = context.getString(R.string.tag_none);
                    }

                    // Set before sending, so DOWNs on other buttons return early until this
                    // button's UP or CANCEL clears it.
                    btnView = v;
                    // The DOWN is sent with the current head/foot choice.
                    utils.combineData((Activity) context, event, btn, btn.getPressStatus(), tagFlag, isHead);
                    return false;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // UP or CANCEL from any view other than the pressed button is ignored.
                    if (btnView != v) {
                        return false;
                    }
                    RichButton button = (RichButton) v;
                    // status is read again from this button's press status, since it was
                    // overwritten after DOWN.
                    status = button.getPressStatus();

                    if (status != -1 && status == Integer.parseInt(context.getString(R.string.press_voice))
                            && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        ((RemoteActivity) activity).switchSearch("wakeup", 2);
                        btnView = null;
                        return false;
                    }

                    tag = button.getTag();
                    if (tag != null && tag.toString() != null
                            && (tag.toString().equals(context.getString(R.string.tag_head))
                            || tag.toString().equals(context.getString(R.string.tag_foot)))) {
                        return true;
                    }

                    // Cleared before the skip check, so the next DOWN is accepted even when no
                    // release is sent.
                    btnView = null;
                    // A continuous-press button sends no release while utils.getComMode() is -1.
                    if (button.getPressStatus() == Integer.valueOf(getString(R.string.press_continue))
                            && utils.getComMode() == -1) {
                        return false;
                    }

                    // tagFlag still holds what this button's DOWN set, because other DOWNs return
                    // before touching it while btnView is set.
                    utils.combineData((Activity) context, event, button, button.getPressStatus(), tagFlag, isHead);
                    return false;
                }

                case MotionEvent.ACTION_MOVE:
                    /**
                     * 滑出按钮范围时更新通信模式
                     */
                    if (isBtnRelease((RichButton) v, (int) event.getX(), (int) event.getY())) {
                        // Called on every MOVE event outside the bounds, not just the first one.
                        changeStatus();
                    }
                    return false;

                default:
                    return false;
            }
        }

        return false;
    }

    /**
     * Only mode 1 is changed, to 0; in any other mode, sliding off a button changes nothing.
     */
    private void changeStatus() {
        if (utils.getComMode() == 1) {
            utils.setComMode(0);
        }
    }

    /**
     * One height sample as it arrived, queued by setHeight and taken by the table thread.
     */
    class TableInfo {
        private float curMm;
        private float curInch;

        public TableInfo(float curMm, float curInch) {
            this.curMm = curMm;
            this.curInch = curInch;
        }

        public float getCurMm() {
            return curMm;
        }

        public float getCurInch() {
            return curInch;
        }
    }
}
