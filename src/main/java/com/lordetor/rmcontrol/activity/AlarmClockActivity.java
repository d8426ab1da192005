/*
 * Shows an alarm screen where the user picks a wake time, one bed action and optional massage
 * options, then sends the choice to the control box as two Bluetooth frames. initView finds the
 * widgets and registers this activity as click and check listener. initData then shows only the
 * rows whose command codes appear in utils.alarmCommandList, fills the two checkbox lists and
 * re-checks boxes saved under "ALARM_CLOCK". initView must run first, because initData reads the
 * checkboxes, icon button and time picker it found. Set and cancel send frames, and onUpdate turns
 * the box's replies into stored state, the alarm icon and a message.
 */
package com.lordetor.rmcontrol.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Receives checkbox changes through onCheckedChanged. Button clicks reach onClick, which overrides
 * the BaseActivity handler that initView registers as each button's click listener.
 */
public class AlarmClockActivity extends BaseActivity implements  CompoundButton.OnCheckedChangeListener {

    private LinearLayout ll_tv, ll_snore, ll_zg, ll_lounge, ll_m1, ll_m2, ll_m3,
            ll_buzzer, ll_all_on, ll_head_on, ll_foot_on;


    private TimePicker time_picker;
    private CheckBox cb_tv, cb_snore, cb_zg, cb_lounge, cb_m1, cb_m2,cb_m3,
            cb_buzzer, cb_all_on,cb_head_on,cb_foot_on;
    /**
     * Reply frame that onUpdate compares against to confirm an alarm was set. It triggers saving
     * the checked options and showing the icon.
     */
    private final String RX_ALARM_CLOCK_SET = "6e07010177";
    /**
     * Reply frame that onUpdate compares against to confirm a cancel. It triggers clearing the
     * stored options and the icon.
     */
    private final String RX_ALARM_CLOCK_CANCEL = "6e07010278";
    private Button btn_icon;
    /**
     * 1440 minutes is one full day. It is sent when no time was picked, or when the picked time
     * equals the current time.
     */
    private final static int TOTAL_MINS = 24 * 60;

    /**
     * -1 means the time picker has not reported a change since the screen opened. onTimeChanged
     * overwrites both fields, and setDataToControlBox checks both for -1.
     */
    private int mHour = -1;
    private int mMinute = -1;

    /**
     * Holds only the bed-action boxes whose codes were listed in utils.alarmCommandList, in that
     * list's order. onCheckedChanged keeps at most one of them checked.
     */
    private List<CheckBox> bedCheckBoxeList;
    /**
     * Holds the massage boxes for all-on, head and foot. Any number may be checked, and
     * setDataToControlBox merges them.
     */
    private List<CheckBox> masCheckBoxeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_clock);
        initView();
        initData();
    }

    public void initView() {
        btn_icon = findViewById(R.id.btn_icon);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_set_alarm).setOnClickListener(this);
        findViewById(R.id.btn_cancel_alarm).setOnClickListener(this);
        time_picker = findViewById(R.id.time_picker);
        cb_tv = findViewById(R.id.cb_tv);
        cb_tv.setOnCheckedChangeListener(this);
        cb_snore = findViewById(R.id.cb_snore);
        cb_snore.setOnCheckedChangeListener(this);
        cb_zg = findViewById(R.id.cb_zg);
        cb_zg.setOnCheckedChangeListener(this);
        cb_lounge = findViewById(R.id.cb_lounge);
        cb_lounge.setOnCheckedChangeListener(this);
        cb_m1 = findViewById(R.id.cb_m1);
        cb_m1.setOnCheckedChangeListener(this);
        cb_m2 = findViewById(R.id.cb_m2);
        cb_m2.setOnCheckedChangeListener(this);
        cb_m3 = findViewById(R.id.cb_m3);
        cb_m3.setOnCheckedChangeListener(this);
        cb_buzzer = findViewById(R.id.cb_buzzer);
        cb_buzzer.setOnCheckedChangeListener(this);
        cb_all_on = findViewById(R.id.cb_all_on);
        cb_all_on.setOnCheckedChangeListener(this);
        cb_head_on = findViewById(R.id.cb_head_on);
        cb_head_on.setOnCheckedChangeListener(this);
        cb_foot_on = findViewById(R.id.cb_foot_on);
        cb_foot_on.setOnCheckedChangeListener(this);

        TextView tv = findViewById(R.id.tv_tv);
        // The interface id is lowercased first, so the comparison ignores case.
        if(utils.localInterfaceNo.toLowerCase().equals("wjrm")){
            tv .setText(getString(R.string.f_reading_model));
        }

        LinearLayout llParent = findViewById(R.id.llParent);
        // Only the "y6rm" interface gets the alternate background. Every other id gets the default
        // one.
        if(utils.localInterfaceNo.toLowerCase().equals("y6rm"))
        {
            llParent.setBackgroundResource(R.drawable.mengbaihe_bg);
        } else{
            llParent.setBackgroundResource(R.drawable.bg);
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_back:
                utils.backWithoutDisconnect(this);
                break;
            case R.id.btn_set_alarm:
                // With Bluetooth off, checkBluetoothStatus runs instead and nothing is sent.
                if (!utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                    return;
                }
                // setDataToControlBox calls TimePicker.setHour/setMinute, which need API 23. On
                // older versions the set button sends nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setDataToControlBox();
                }
                break;
            case R.id.btn_cancel_alarm:
                if (!utils.getBluetoothStatus()) {
                    checkBluetoothStatus();
                    return;
                }
                // The stored selection is cleared as soon as cancel is pressed. onUpdate clears it
                // again when the box confirms.
                Utils.removeStringFromLocate("ALARM_CLOCK", null);
                cancelAlarmToControlBox();

                break;
        }
    }


    //    取消闹钟
    private boolean cancelAlarmToControlBox() {
        // Sends the same two frame types as sendData, with zero payloads, which clears the alarm
        // time and command. The true result is ignored by onClick.
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x05, (byte) 0x00, (byte) 0x00});
        utils.threadSleep(300);
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x06, (byte) 0x00, (byte) 0x00});
        utils.threadSleep(300);
        return true;
    }

    //    设置闹钟
    private void setDataToControlBox() {
        String bedString = null, massageString = null;
        // The default payload encodes one full day. sendData reads indexes 2 and 3, so intToBytes
        // must return at least four bytes.
        byte[] bytes = Utils.intToBytes(TOTAL_MINS);
        int hr = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int min = Calendar.getInstance().get(Calendar.MINUTE);
        // Only the first checked bed box is used. onCheckedChanged normally keeps just one checked
        // anyway.
        for (int i = 0; i < bedCheckBoxeList.size(); i++) {
            if (bedCheckBoxeList.get(i).isChecked() && bedCheckBoxeList.get(i).getTag() != null) {
                bedString = bedCheckBoxeList.get(i).getTag().toString();
                break;
            }
        }
        int countYes = 0;
        // massageString ends up as the tag of the last checked massage box, and countYes counts
        // how many were checked.
        for (int i = 0; i < masCheckBoxeList.size(); i++) {
            if (masCheckBoxeList.get(i).isChecked() && masCheckBoxeList.get(i).getTag() != null) {
                massageString = masCheckBoxeList.get(i).getTag().toString();
                countYes++;
            }
        }
        // Two or more checked massage options are sent as the "all on" tag. With one checked, that
        // tag is used.
        if (countYes >= 2) {
            massageString = getString(R.string.com_msg_on);
        }
        //没有选择任何项
        if (bedString == null && massageString == null) {
            showMessage(getString(R.string.m_error_alarm_clock_command));
            return;
        }

        // Computes the minutes from now until the next occurrence of the picked time, wrapping
        // past midnight. Example: at 22:50 with 06:10 picked, the minute difference is -40 and the
        // hour difference is -16, so hrd = (6-1+24-22)*60 = 420 and mind = 10-50+60 = 20, giving
        // 440 minutes (7 h 20 min). At 08:15 with 09:30 picked, the result is 60+15 = 75.
        if (mHour != -1 && mMinute != -1) {
            // A picked time equal to the current minute is sent as 1440, meaning the same time
            // tomorrow.
            if (mHour - hr == 0 && mMinute - min == 0) {
                combineCommand(bytes, bedString, massageString);
                return;
            }
            int hrd = 0;
            int mind = 0;
            if ((mMinute - min) >= 0) {
                if ((mHour - hr) < 0) {
                    hrd = (mHour + 24 - hr) * 60;
                } else {
                    hrd = (mHour - hr) * 60;
                }
                mind = mMinute - min;
            } else {
                // When the picked minute is earlier, one hour is borrowed and 60 is added to the
                // minutes. An hour difference of 0 also wraps to the next day. Example: at 10:30
                // with 10:20 picked, (10-1+24-10)*60 + 50 = 1430.
                if ((mHour - hr) <= 0) {
                    hrd = (mHour - 1 + 24 - hr) * 60;
                } else {
                    hrd = (mHour - 1 - hr) * 60;
                }

                mind = mMinute - min + 60;
            }
            byte[] setBytes = Utils.intToBytes(hrd + mind);
            combineCommand(setBytes, bedString, massageString);
            return;
        }

        // Reached only when the picker was never changed. The one-day value is sent, then the
        // picker is moved to the current time.
        combineCommand(bytes, bedString, massageString);
        time_picker.setHour(hr);
        time_picker.setMinute(min);

    }

    /**
     * With only one kind selected, its tag is sent unchanged. With both, the bed tag and the
     * massage tag select one combined command string. Buzzer ignores the massage choice. Lounge
     * and m3 send no frame, and neither does a massage tag outside the three known ones.
     */
    private void combineCommand(byte[] bytes, String bedString, String massageString) {
        if (massageString == null) {
            sendData(bytes, bedString);
        } else if (bedString == null) {
            sendData(bytes, massageString);
        } else {
            if (bedString.equals(getString(R.string.com_tv_return))) {
                if (massageString.equals(getString(R.string.com_msg_on))) {
                    sendData(bytes, getString(R.string.com_tv_all_on));
                } else if (massageString.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_tv_head_on));
                } else if (massageString.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_tv_foot_on));
                }
            } else if (bedString.equals(getString(R.string.com_snore_return))) {
                if (massageString.equals(getString(R.string.com_msg_on))) {
                    sendData(bytes, getString(R.string.com_snore_all_on));
                } else if (massageString.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_snore_head_on));
                } else if (massageString.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_snore_foot_on));
                }
            } else if (bedString.equals(getString(R.string.com_zg_return))) {
                if (massageString.equals(getString(R.string.com_msg_on))) {
                    sendData(bytes, getString(R.string.com_zg_all_on));
                } else if (massageString.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_zg_head_on));
                } else if (massageString.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_zg_foot_on));
                }
            } else if (bedString.equals(getString(R.string.com_buzzer))) {
                sendData(bytes, getString(R.string.com_buzzer));
            } else if (bedString.equals(getString(R.string.com_lounge_return))) {
            } else if (bedString.equals(getString(R.string.com_m1_return))) {
                if (massageString.equals(getString(R.string.com_msg_on))) {
                    sendData(bytes, getString(R.string.com_m1_all_on));
                } else if (massageString.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_m1_head_on));
                } else if (massageString.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_m1_foot_on));
                }
            } else if (bedString.equals(getString(R.string.com_m2_return))) {
                if (massageString.equals(getString(R.string.com_msg_on))) {
                    sendData(bytes, getString(R.string.com_m2_all_on));
                } else if (massageString.equals(getString(R.string.com_msg_first_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_m2_head_on));
                } else if (massageString.equals(getString(R.string.com_msg_second_intensity_inc))) {
                    sendData(bytes, getString(R.string.com_m2_foot_on));
                }
            } else if (bedString.equals(getString(R.string.com_m3_return))) {
            }
        }
    }

    /**
     * Frame 0x05 carries bytes[3] of the minute count. Frame 0x06 carries bytes[2] plus the first
     * byte of the hex-decoded command string. Each frame is followed by threadSleep(300), and this
     * runs on the thread that handled the click.
     */
    private void sendData(byte[] bytes, String messageString) {
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x05, bytes[3], (byte) 0x00});
        utils.threadSleep(300);
        Utils.sendBytesData(new Byte[]{(byte) 0x6e, (byte) 0x06, bytes[2], Utils.hexStringToBytes(messageString)[0]});
        utils.threadSleep(300);
    }

    @Override
    public void onUpdate(final String dataValue) {
        super.onUpdate(dataValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dataValue.equals(RX_ALARM_CLOCK_SET)) {
                    // Each checked tag is stored as both key and value. initData later treats any
                    // non-empty stored value for a tag as "checked".
                    HashMap<String, String> map = new HashMap<>();
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (bedCheckBoxeList.get(i).isChecked()) {
                            map.put(bedCheckBoxeList.get(i).getTag().toString(), bedCheckBoxeList.get(i).getTag().toString());
                        }
                    }
                    for (int i = 0; i < masCheckBoxeList.size(); i++) {
                        if (masCheckBoxeList.get(i).isChecked()) {
                            map.put(masCheckBoxeList.get(i).getTag().toString(), masCheckBoxeList.get(i).getTag().toString());
                        }
                    }
                    Utils.saveStringToLoate("ALARM_CLOCK", map);
                    btn_icon.setBackgroundResource(R.drawable.alarm_clock);
                    showMessage(getString(R.string.m_set_alarm_clock_success));
                } else if (dataValue.equals(RX_ALARM_CLOCK_CANCEL)) {
                    // Runs when the box confirms a cancel. It clears the stored selection, passing
                    // "ICON" in the list argument, and removes the icon background.
                    Utils.removeStringFromLocate("ALARM_CLOCK", new ArrayList<>(Arrays.asList("ICON")));
                    btn_icon.setBackgroundResource(0);
                    showMessage(getString(R.string.m_cancel_alarm_clock_success));
                }
            }
        });
    }


    /**
     * Must run after initView, since it uses time_picker, btn_icon and the checkboxes found there.
     * It also recreates both lists, so calling it again rebuilds them from scratch.
     */
    public void initData() {
        bedCheckBoxeList = new ArrayList<>();
        masCheckBoxeList = new ArrayList<>();
        // Remembers the latest picked time. setDataToControlBox uses it to compute the delay in
        // minutes.
        time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay,
                                      int minute) {
                mHour = hourOfDay;
                mMinute = minute;
            }
        });


        // Every option row starts hidden. The loop below shows a row only when its command code is
        // in utils.alarmCommandList.
        ll_tv = findViewById(R.id.ll_tv);
        ll_tv.setVisibility(View.GONE);
        ll_snore = findViewById(R.id.ll_snore);
        ll_snore.setVisibility(View.GONE);
        ll_zg = findViewById(R.id.ll_zg);
        ll_zg.setVisibility(View.GONE);
        ll_lounge = findViewById(R.id.ll_lounge);
        ll_lounge.setVisibility(View.GONE);
        ll_m1 = findViewById(R.id.ll_m1);
        ll_m1.setVisibility(View.GONE);
        ll_m2 = findViewById(R.id.ll_m2);
        ll_m2.setVisibility(View.GONE);
        ll_m3 = findViewById(R.id.ll_m3);
        ll_m3.setVisibility(View.GONE);
        ll_buzzer = findViewById(R.id.ll_buzzer);
        ll_buzzer.setVisibility(View.GONE);

        ll_all_on = findViewById(R.id.ll_all_on);
        ll_all_on.setVisibility(View.GONE);
        ll_head_on = findViewById(R.id.ll_head_on);
        ll_head_on.setVisibility(View.GONE);
        ll_foot_on = findViewById(R.id.ll_foot_on);
        ll_foot_on.setVisibility(View.GONE);

        // A code matching none of the branches is skipped. A code listed twice adds the same
        // checkbox to a list twice.
        for (int i = 0; i < utils.alarmCommandList.size(); i++) {

            if (utils.alarmCommandList.get(i).equals(getString(R.string.com_tv_return))) {
                ll_tv.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_tv);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_snore_return))) {
                ll_snore.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_snore);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_zg_return))) {
                ll_zg.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_zg);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_lounge_return))) {
                ll_lounge.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_lounge);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m1_return))) {
                ll_m1.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m1);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m2_return))) {
                ll_m2.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m2);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_m3_return))) {
                ll_m3.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_m3);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_buzzer))) {
                ll_buzzer.setVisibility(View.VISIBLE);
                bedCheckBoxeList.add(cb_buzzer);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_on))) {
                ll_all_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_all_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_first_intensity_inc))) {
                ll_head_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_head_on);
            } else if (utils.alarmCommandList.get(i).equals(getString(R.string.com_msg_second_intensity_inc))) {
                ll_foot_on.setVisibility(View.VISIBLE);
                masCheckBoxeList.add(cb_foot_on);
            }
        }

        // Restores saved checks by tag. Each setChecked(true) here fires onCheckedChanged, which
        // unchecks the other bed boxes. So if several bed tags were stored, only the last one in
        // list order stays checked.
        for (int i = 0; i < bedCheckBoxeList.size(); i++) {
            if (Utils.readStringFromLocate("ALARM_CLOCK", null, bedCheckBoxeList.get(i).getTag().toString()).length() > 0) {
                bedCheckBoxeList.get(i).setChecked(true);
                btn_icon.setBackgroundResource(R.drawable.alarm_clock);
            }
        }
        // Restored massage checks are all kept, because onCheckedChanged leaves massage boxes
        // alone.
        for (int i = 0; i < masCheckBoxeList.size(); i++) {
            if (Utils.readStringFromLocate("ALARM_CLOCK", null, masCheckBoxeList.get(i).getTag().toString()).length() > 0) {
                masCheckBoxeList.get(i).setChecked(true);
                btn_icon.setBackgroundResource(R.drawable.alarm_clock);
            }
        }


    }

    //    复选框单选
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            switch (buttonView.getId()) {
                case R.id.cb_all_on:
                case R.id.cb_head_on:
                case R.id.cb_foot_on:
                    break;
                default:
                    // Matching by view id keeps the tapped bed box checked and clears all others
                    // in bedCheckBoxeList. Boxes outside the list are not touched.
                    for (int i = 0; i < bedCheckBoxeList.size(); i++) {
                        if (buttonView.getId() == bedCheckBoxeList.get(i).getId()) {
                            bedCheckBoxeList.get(i).setChecked(true);
                        } else {
                            bedCheckBoxeList.get(i).setChecked(false);
                        }
                    }
                    break;
            }
        }
    }


}
