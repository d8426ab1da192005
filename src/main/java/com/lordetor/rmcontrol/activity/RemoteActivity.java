/*
 * Entry screen that gets location permission, then starts a Bluetooth LE scan through the shared
 * Utils instance. If Bluetooth is off it first asks the user to turn it on, and it resumes the
 * scan when they do. Once Utils connects, it swaps the remote layout into this activity. It also
 * drives speech recognition: switchSearch starts or stops listening, and a recognised phrase is
 * mapped by index to a key code and sent once to the control box.
 */
package com.lordetor.rmcontrol.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lordetor.rmcontrol.R;
import com.lordetor.rmcontrol.base.BaseActivity;
import com.lordetor.rmcontrol.tools.Utils;
import com.lx.permission.IPermissionCallback;
import com.lx.permission.PermissionManager;

import java.util.ArrayList;

/**
 * 启动页: 申请定位权限, 扫描并连接控制盒, 显示对应的遥控界面
 */
public class RemoteActivity extends BaseActivity {
    /**
     * Both the already-granted check and the permission request use this one list.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    private SpeechRecognizer mSpeechRecognizer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote);
        PermissionManager permissionManager = PermissionManager.getInstance();
        // Registered before any request is made, so a grant that arrives later still leads to
        // startScan.
        permissionManager.setIPermissionCallback(new IPermissionCallback() {
            @Override
            public void granted() {
                startScan();
            }
        });
        if (permissionManager.hasRequestPermission(this, PERMISSIONS)) {
            startScan();
        } else {
            permissionManager.requestPermission(this, PERMISSIONS);
        }
    }

    private void startScan() {
        // The scanner can't start while Bluetooth is off, so the user is asked to enable it and
        // onActivityResult calls back here.
        if (!utils.getBluetoothStatus()) {
            checkBluetoothStatus();
            return;
        }
        utils.scan(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts only when the enable request succeeded and no connection exists yet, so a late
        // result can't start a scan over a live link.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK && !utils.isConnected) {
            startScan();
        }
    }

    /**
     * 语音识别: "menu" 开始听, 其它 (如 "wakeup") 停止
     */
    public void switchSearch(String searchName, int type) {
        // Created lazily on first use and reused after that; onDestroy releases it.
        if (mSpeechRecognizer == null) {
            mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
        }
        // Any name other than "menu", including null, stops listening.
        if ("menu".equals(searchName)) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            mSpeechRecognizer.startListening(intent);
        } else {
            mSpeechRecognizer.stopListening();
        }
    }

    private final RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            // 识别出的短语对应的按键指令发一次
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String[] phrases = getResources().getStringArray(R.array.voice_phrases);
            String[] codes = getResources().getStringArray(R.array.voice_codes);
            // The outer loop runs over phrases, so the first phrase in array order that matches
            // any result wins, whatever the recognizer's ranking. voice_codes must line up with
            // voice_phrases by index. A null result list sends nothing.
            for (int i = 0; texts != null && i < phrases.length; i++) {
                for (String text : texts) {
                    if (phrases[i].equalsIgnoreCase(text.trim())) {
                        // 110 is 0x6e, the header byte; for example, a code "0a" gives 6e 01 00
                        // 0a, and sendBytesData appends the checksum.
                        Utils.sendBytesData(new Byte[]{(byte) 110, (byte) 0x01, (byte) 0x00, (byte) Utils.hexToInt(codes[i])});
                        return;
                    }
                }
            }
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
        }

        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int error) {
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mSpeechRecognizer != null) {
            mSpeechRecognizer.destroy();
        }
    }
}
