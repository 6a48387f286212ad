/*
 * Main screen that sends the phone's microphone to a Bluetooth speaker or a wired line-out,
 * toggles recording of that audio, plays short built-in sound clips and keeps the on-screen status
 * in step with Bluetooth and wired headset changes. Button taps change the fields isLoudSpeakerOn
 * and loudspeaker_status and send start or stop intents to MyVoiceForegroundService, which carries
 * the audio itself. Bluetooth state comes from one-off A2DP profile proxy queries made in
 * onCreate, onResume and the mic button. Wired devices are read from AudioManager device lists and
 * from a headset-plug receiver registered on Android M and later. The mode and recording flag
 * survive recreation as one int written in onSaveInstanceState and read back in
 * onRestoreInstanceState.
 */
package ralmerel.com.myandroidtest4;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MyActivity extends MyBaseActivity {
    /**
     * Bundle key for the saved mode. Its value is 0 when idle, 1 or 2 for mic mode without or with
     * recording, and 3 or 4 for line-out mode without or with recording.
     */
    final static String  STATE_MIC = "state_mic";
    private Button bu_playHB, bu_playDB, bu_loudspeaker, bu_lineout, bu_rec, bu_list, bu_playMp3;
    private TextView txt_status,txt_recording;
    private AudioRecord recorder = null;
    private AudioTrack audioTrack=null;
    private AudioTrack audioTrack2=null;
    private Thread playbackThreadHB =null;
    private Thread playbackThreadDB = null;
    private Thread playbackThreadUnplug = null;
    private Thread playbackThreadPlugin = null;
    /**
     * True in both mic mode and line-out mode, so code that needs to tell the two apart reads
     * loudspeaker_status. The mic and line-out buttons check this flag to decide whether a tap
     * starts or stops.
     */
    private boolean isLoudSpeakerOn=false;
    /**
     * 0 when idle, 1 when the mic goes to a Bluetooth speaker, 2 for line out. voiceFromHeadset
     * and voiceFromBuiltinMic pick the audio mode from it, the stop methods reset it to 0, and
     * onBackPressed and onSaveInstanceState read it.
     */
    private int loudspeaker_status = 0;
    private boolean isRecordOn = false;
    private boolean isRecording = false;
    private boolean isRecorded = false;
    private boolean isPlaying=false;
    private boolean isPlayingHB = false;
    private boolean isPlayingDB = false;
    /**
     * Starts true and is changed only by the result for RECORD_REQUEST_CODE. While it is false,
     * toStartLoudSpeaker and the line-out tap take their stop branch instead of starting.
     */
    private boolean isPermit = true;
    AudioManager am = null;
    private String writeFileName="";
    /**
     * Set from the device lists at startup, then kept up to date by updateHeadSetDeviceInfo. The
     * unplug branch acts only while this is true, so a repeated unplug broadcast is ignored.
     */
    boolean isHeadsetPlugin = false;
    ImageView img_headset;
    private AcousticEchoCanceler canceler = null;
    private NoiseSuppressor ns = null;
    private boolean phoneAvailable = false;
    private String writePCMFileName = "", writeWAVFileName = "";
    private static final int RECORDER_IN_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Result of the latest A2DP proxy query. It is written only inside serviceListener, so after
     * checkBluetoothConnected returns it still holds the previous answer.
     */
    private boolean isBluConnected = false;
    private BluetoothAdapter bluetooth=null;
    private Button bu_blu_settings;
    private ImageView img_bluStatus;
    private TextView txt_bluConnected;
    private long backPressedTime;

    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final int RECORD_REQUEST_CODE = 101;
    private int targetSdkVersion;
    /**
     * Player shared by the birthday song and the door bell. Each play method releases whatever it
     * holds first, and the two buttons disable each other while one is playing, so only one clip
     * uses it at a time.
     */
    MediaPlayer mp = null;
    /**
     * Player for the plug and unplug chimes only, kept apart from mp so a chime does not cut off a
     * song.
     */
    MediaPlayer mp2 = null;
    private SeekBar sb_voiceOutput;
    private ImageView iv_wave;
    private Animation aniFade;
    MyBroadcastReceiver myBroadcastReceiver;
    private int originalVol;
    private AdView mAdView;
    private static final int BLUETOOTH_CONNECT_REQUEST = 999;
    CardView myCardview;

    /**
     * Callback for getProfileProxy in checkBluetoothConnected. It runs once per query and turns
     * the connected device list into the status icon, the status text and isBluConnected.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
            img_bluStatus.setImageResource(R.drawable.speaker2_wait);
            txt_bluConnected.setText("Bluetooth NOT connect");
            txt_bluConnected.setTextColor(Color.parseColor("#FF0000"));
            isBluConnected = false;
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Cleared before the device list is read, so an empty list leaves it false and the mic
            // button then shows the not-connected dialog.
            isBluConnected = false;
            List<BluetoothDevice> devices = proxy.getConnectedDevices();

            // The proxy is closed right after one read, so each call to checkBluetoothConnected is
            // a one-off query and nothing follows later connects or disconnects. onResume calls it
            // again to refresh the state. Closing calls onServiceDisconnected at once, so it comes
            // before the loop below sets the connected state.
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile,proxy);
            // With several connected devices each pass overwrites the text, so the last device in
            // the list is the one named. A single pass is enough to set the flag.
            for(BluetoothDevice d : devices){
                img_bluStatus.setImageResource(R.drawable.speaker2_on);
                txt_bluConnected.setText("connected: "+d.getName());
                txt_bluConnected.setTextColor(Color.BLUE);
                isBluConnected = true;
            }
        }
    };
    private static final int RECORDER_OUT_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_my);

        // keeps screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        bu_playMp3 = findViewById(R.id.bu_playMp3);
        bu_playHB = findViewById(R.id.bu_playHB);
        bu_playDB = findViewById(R.id.bu_playDB);
        bu_loudspeaker = findViewById(R.id.bu_loudspeaker);
        bu_lineout = findViewById(R.id.bu_lineout);
        bu_lineout.setEnabled(true);
        bu_rec = findViewById(R.id.bu_rec);
        bu_list = findViewById(R.id.bu_list);

        txt_status = findViewById(R.id.txt_Status);
        txt_recording=findViewById(R.id.txt_Recording);
        img_headset=findViewById(R.id.imgHeadset);

        // Starts the ads SDK. The completion callback is empty, so nothing waits for
        // initialisation before the banners below are loaded.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Marks the listed devices as test devices so requests made from them get test ads.
        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("11AB415E0028625139E9E30CE39C3671",
                        "B6D74392AEA4CABD239B5FF10BB3997A",
                        "140EB9DA86DC3E7B14D743266F66C67D"))
                .build();
        MobileAds.setRequestConfiguration(requestConfiguration);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        myCardview = findViewById(R.id.cardview_exitbox);

        // The exit card starts hidden and onBackPressed toggles it. Its banner is loaded now so
        // that an ad is already in place when the card first appears.
        myCardview.setVisibility(View.GONE);
        preloadExitBanner();

        bu_blu_settings = findViewById(R.id.bu_blusetting);
        bu_blu_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Bluetooth settings. If no activity handles that intent the
                // exception is caught and the tap does nothing.
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                try {
                    MyActivity.this.startActivity(intent);
                } catch (android.content.ActivityNotFoundException e) {
                }
            }
        });
        img_bluStatus = findViewById(R.id.im_blu_status);
        txt_bluConnected = findViewById(R.id.txt_blu_connected);

        // From Android 12 the profile proxy needs BLUETOOTH_CONNECT. If it is missing, the request
        // is made and the status check is left to onResume, which runs it once the permission is
        // granted.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // SDK 31 : Android 12 or newer
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                txt_bluConnected.setText("Bluetooth permission require!");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},BLUETOOTH_CONNECT_REQUEST);
                // ask for BLUETOOTH_CONNECT permission
            } else {
                // Bluetooth permission already granted
                checkBluetoothConnected();
            }
        } else {
            // SDK Lower than Android 12
            checkBluetoothConnected();
        }

        // One AudioManager instance is kept in am and used by the volume code, the device lookups
        // and the mode switches below.
        if (am == null) am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // get audio volume from Settings
        Context context = getApplicationContext();

        SharedPreferences prefs = context.getSharedPreferences("mySettings", Context.MODE_PRIVATE);
        // The setting defaults to true when it has never been saved, so on a first run the music
        // volume is raised.
        boolean mysetting = prefs.getBoolean("autochgvol",true);

        int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        sb_voiceOutput = findViewById(R.id.sb_voiceOutput);
        sb_voiceOutput.setMax(maxVol);
        if(mysetting) {
            try{
                // Sets music volume two steps below the top. For example, a maximum of 15 gives
                // 13. Where the platform refuses the change the SecurityException is dropped and
                // the current volume stays.
                am.setStreamVolume(AudioManager.STREAM_MUSIC,maxVol-2,0);
            }catch(SecurityException e){}
        }
        // The bar shows the real stream volume, whether the change above worked or not. The
        // listener is attached later in onCreate, so this setProgress does not write the volume
        // back.
        sb_voiceOutput.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));

        bu_playMp3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myplaylistIntent = new Intent(getApplicationContext(), MySongList.class);
                startActivity(myplaylistIntent);
            }
        });

        bu_playHB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Same button starts and stops the song. Starting disables the door bell and
                // song-list buttons so the shared player mp has one user. The player is made on a
                // new thread, and stopMyMusic joins that thread before touching it.
                if(isPlayingHB){
                    stopMyMusic();
                }else {
                    isPlayingHB = true;
                    bu_playDB.setEnabled(false);
                    bu_playMp3.setEnabled(false);
                    txt_status.setText("Status: Playing Happy Birthday");
                    bu_playHB.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);

                    playbackThreadHB=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playMyMusic(0);
                        }
                    },"Play HB Thread");
                    playbackThreadHB.start();
                }
            }
        });

        bu_playDB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Door bell twin of the song button, with the same toggle, the same button locking
                // and the same thread handling through playbackThreadDB and stopMyDBMusic.
                if(isPlayingDB){
                    stopMyDBMusic();
                }else {
                    isPlayingDB = true;
                    bu_playHB.setEnabled(false);
                    bu_playMp3.setEnabled(false);
                    txt_status.setText("Status: Playing door bell sound");
                    bu_playDB.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.stop, 0, 0);
                    playbackThreadDB=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playMyDBMusic(0);
                        }
                    },"Play DB Thread");
                    playbackThreadDB.start();
                }
            }
        });

        bu_loudspeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Returns false while RECORD_AUDIO is not yet granted, after asking for it, so the
                // user taps again after answering the dialog.
                if(!requestAudioPermissions()) return;

                // Kept in the field only. The checks below fetch the adapter again on their own.
                bluetooth = BluetoothAdapter.getDefaultAdapter();

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    // SDK 31 : Android 12 or newer
                    if (ActivityCompat.checkSelfPermission(MyActivity.this,
                            Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                        // isBluConnected holds the result of an earlier proxy query, such as the
                        // one from onCreate or onResume. The query started inside this call has
                        // not answered yet. A tap while the mic is on stops it, even when the
                        // speaker has gone.
                        if((checkBluetoothConnected() && isBluConnected) || isLoudSpeakerOn) {
                            toStartLoudSpeaker();
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
                            builder.setTitle("Bluetooth not connected");
                            builder.setMessage("Please goto Settings->Bluetooth to connect a bluetooth speaker");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    } else {
                        // Without BLUETOOTH_CONNECT the mic is not started. The request is made
                        // and onResume refreshes the Bluetooth status after the dialog.
                        txt_bluConnected.setText("Bluetooth permission require!");
                        ActivityCompat.requestPermissions(MyActivity.this,
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                                BLUETOOTH_CONNECT_REQUEST);

                        // ask for BLUETOOTH_CONNECT permission
                    }
                } else {
                    // SDK Lower than Android 12
                    if((checkBluetoothConnected() && isBluConnected) || isLoudSpeakerOn) {
                        toStartLoudSpeaker();
                    }else{
                        // Shown when the adapter is off or missing, or when the last proxy query
                        // found no connected A2DP device.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
                        builder.setTitle("Bluetooth not connected");
                        builder.setMessage("Please goto Settings->Bluetooth to connect a bluetooth speaker");
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                }

            }
        });

        bu_lineout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Line out also needs RECORD_AUDIO, because the mic is the source for it too.
                if(!requestAudioPermissions()) return;

                // A tap while line out is on stops it, even when the cable has been unplugged.
                if(findLineOut() || isLoudSpeakerOn) {

                    // bu_lineout is disabled while mic mode is on, so in normal use this toggle
                    // only sees idle or line-out state. Starting disables the mic button and
                    // enables recording.
                    if (!isLoudSpeakerOn && isPermit) {
                        txt_status.setText("Line out to speaker: On");
                        txt_status.setTextColor(Color.parseColor("#FF0000"));
                        isLoudSpeakerOn = true;
                        loudspeaker_status = 2;
                        bu_rec.setEnabled(true);
                        bu_list.setEnabled(false);
                        bu_rec.setAlpha(1.0f);
                        bu_loudspeaker.setEnabled(false);
                        bu_lineout.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.lineout_on3, 0, 0);
                        iv_wave.setAlpha(1.0f);
                        iv_wave.startAnimation(aniFade);

                        // The extra 2 tells the service to use the line-out path, where the mic
                        // button sends 1. The service is started by intent action, and nothing
                        // here binds to it.
                        Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);
                        serviceIntent.setAction("ACTION_START_FG_SERV");
                        serviceIntent.putExtra("audioInPreferred",2);
                        startService(serviceIntent);
                    }else{
                        // Stop path: the wave animation is cleared here because toStopLineout,
                        // unlike toStopLoudspeaker, does not touch it. The service is told to stop
                        // before the UI is reset.
                        iv_wave.clearAnimation();
                        iv_wave.setAlpha(0.0f);
                        aniFade.cancel();
                        aniFade.reset();

                        Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);

                        serviceIntent.setAction("ACTION_STOP_FG_SERV");
                        startService(serviceIntent);
                        toStopLineout();
                    }
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
                    builder.setTitle("Line out cable not detected");
                    builder.setMessage("Please plug-in 3.5mm audio cable, connect to amplified speaker");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            }
        });

        bu_rec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Record toggle, enabled only while mic or line-out mode is on. It changes the
                // flags and the label, and the service does the recording on ACTION_START_RECORD
                // and ACTION_STOP_RECORD.
                if(isRecordOn){
                    isRecordOn = false;
                    txt_recording.setText("Recording: No");
                    txt_recording.setTextColor(Color.parseColor("#000000"));
                    bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.record,0,0);
                    Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);
                    serviceIntent.setAction("ACTION_STOP_RECORD");
                    startService(serviceIntent);
                }
                else{
                    isRecordOn = true;
                    // isRecorded stays true after recording stops. isRecording is cleared here and
                    // by both stop methods.
                    isRecorded = true;
                    isRecording=false;
                    txt_recording.setText("Recording: Yes");
                    txt_recording.setTextColor(Color.parseColor("#FF0000"));
                    bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.stop,0,0);
                    Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);
                    serviceIntent.setAction("ACTION_START_RECORD");
                    startService(serviceIntent);
                }
            }
        });

        bu_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent myplaylistIntent = new Intent(MyActivity.this, MyRecordListActivity.class);
                startActivity(myplaylistIntent);
            }
        });

        // Progress maps straight to the music stream index, from 0 to the maximum set above.
        sb_voiceOutput.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(am != null) {
                            try {
                                // Applied whether or not the user moved the bar, so onKeyDown can
                                // change the volume just by calling setProgress. The flags show
                                // the system volume panel and play the feedback tone.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
                            } catch(SecurityException e){}
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

        // Start state: mic and line out are available, recording stays greyed out until a mode is
        // on, and the recordings list stays open while idle.
        bu_loudspeaker.setEnabled(true);
        bu_lineout.setEnabled(true);
        bu_rec.setEnabled(false);
        bu_list.setEnabled(true);
        bu_rec.setAlpha(0.5f);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // A wired headset counts as an input with a mic, and plain headphones as an output.
            // Either one marks a plug as present.
            isHeadsetPlugin = findHeadset() || findLineOut();

            if (!isHeadsetPlugin)
                img_headset.setImageDrawable(null);

            // register a broadcast to receive headset plugin intent
            myBroadcastReceiver = new MyBroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();

                    if (TextUtils.isEmpty(action)) return;

                    if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                        updateHeadSetDeviceInfo(context, intent);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
            // ACTION_HEADSET_PLUG is a sticky broadcast, so the last plug state is also delivered
            // soon after registering. That delivery runs on the main thread after onCreate
            // returns, when iv_wave and aniFade are already set. This receiver is registered only
            // on M and later, matching the unregister in onDestroy.
            registerReceiver(myBroadcastReceiver, intentFilter);
        } else {
            img_headset.setImageDrawable(null);
        }

        // Assigned last, but the click handlers and the receiver that use the animation and the
        // wave image only run after onCreate has returned.
        aniFade = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        iv_wave = findViewById(R.id.iv_wave);
        iv_wave.setAlpha(0.0f);
    }

    /**
     * Returns true when an adapter exists and is enabled. That means only that a query was
     * started, not that a speaker is connected. The UI shows one of three states: no adapter
     * (settings button disabled), off, or on and waiting, which serviceListener later replaces.
     */
    private boolean checkBluetoothConnected(){
        boolean isON = false;
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if(bluetooth != null){
            if(!bluetooth.isEnabled()){
                bu_blu_settings.setEnabled(true);
                img_bluStatus.setImageResource(R.drawable.speaker2_off);
                txt_bluConnected.setText("Bluetooth is off");
                txt_bluConnected.setTextColor(Color.parseColor("#FF0000"));
            }else{
                bu_blu_settings.setEnabled(true);
                img_bluStatus.setImageResource(R.drawable.speaker2_wait);
                txt_bluConnected.setText("Bluetooth is on. Not connected");
                txt_bluConnected.setTextColor(Color.parseColor("#FFFF00"));

                // The query is asynchronous. Its answer arrives in serviceListener, so
                // isBluConnected is not updated before this method returns. The boolean from
                // getProfileProxy is not checked.
                BluetoothAdapter.getDefaultAdapter().getProfileProxy(this, serviceListener, BluetoothProfile.A2DP);
                isON = true;
            }
        }else{
            bu_blu_settings.setEnabled(false);
            img_bluStatus.setImageResource(R.drawable.speaker2_off);
            txt_bluConnected.setText("Bluetooth N/A");
            txt_bluConnected.setTextColor(Color.parseColor("#FF0000"));
        }

        return isON;
    }

    /**
     * Looks for a wired headset among input devices, which means a plug with a mic, and stops at
     * the first one. It always returns false below Android M or while am is null.
     */
    boolean findHeadset(){
        boolean isFound = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // List the AudioDevice.
            // We query the input devices if the microphone is available the mic input will be true.
            if(am != null) {
                AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);

                for (AudioDeviceInfo deviceInfo : audioDevices) {
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                        isFound = true;
                        break;
                    }
                }
            }
        }

        return isFound;
    }

    /**
     * Looks for wired headphones among output devices, which means a plug without a mic, used here
     * as the line-out cable. It has the same M and null limits as findHeadset.
     */
    boolean findLineOut(){
        boolean isFound = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // List the output devices and look for wired headphones.
            if(am != null) {
                AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

                for (AudioDeviceInfo deviceInfo : audioDevices) {
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                        isFound = true;
                        break;
                    }
                }
            }
        }

        return isFound;
    }


    /**
     * Handles the sticky headset-plug broadcast. state 0 is unplugged and 1 is plugged. A missing
     * state gives -1, which matches no case, so nothing changes.
     */
    public void updateHeadSetDeviceInfo(Context context, Intent intent)
    {
        int state = intent.getIntExtra("state", -1);
        String name = intent.getStringExtra("name");

        int micState = intent.getIntExtra("microphone",0); // 0: no microphone, 1: microphone

        switch(state)
        {
            // Acts only on a change from plugged to unplugged. If mic mode is running, input goes
            // back to the built-in mic. Playback buttons are re-enabled and a chime plays on its
            // own thread.
            case 0:
                if(isHeadsetPlugin){

                    img_headset.setImageIcon(null);

                    isHeadsetPlugin = false;

                    if(isLoudSpeakerOn){
                        voiceFromBuiltinMic();
                    }

                    // enable playback
                    bu_playDB.setEnabled(true);
                    bu_playDB.setAlpha(1f);
                    bu_playHB.setEnabled(true);
                    bu_playHB.setAlpha(1f);
                    bu_playMp3.setEnabled(true);
                    bu_playMp3.setAlpha(1f);

                    playbackThreadUnplug=new Thread(new Runnable() {
                        @Override
                        public void run() {
                            playPlugoutAudio();
                        }
                    },"Play unplug Thread");
                    playbackThreadUnplug.start();
                }

                break;
            // Plugged: playback buttons are locked whatever the mic flag says. A microphone value
            // other than 0 or 1 leaves isHeadsetPlugin unchanged. There is no guard on the old
            // state, so every plug broadcast replays the chime.
            case 1:
                // Only a headset with a mic moves a running mic session over to it. Plain
                // headphones just update the icon.
                if(micState == 1) {

                    isHeadsetPlugin = true;
                    img_headset.setImageResource(R.drawable.headsetmic3);

                    if(isLoudSpeakerOn){
                        voiceFromHeadset();
                    }
                } else if(micState == 0) {

                    isHeadsetPlugin = true;
                    img_headset.setImageResource(R.drawable.headsetmic3);
                }

                // disable playback
                bu_playDB.setEnabled(false);
                bu_playDB.setAlpha(0.5f);
                bu_playHB.setEnabled(false);
                bu_playHB.setAlpha(0.5f);
                bu_playMp3.setEnabled(false);
                bu_playMp3.setAlpha(0.5f);

                playbackThreadPlugin = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        playPluginAudio();
                    }
                },"Play plugin Thread");
                playbackThreadPlugin.start();
                break;
        }
    }

    /**
     * Unlike findHeadset, the loop has no break, so the last matching device in list order is
     * returned. It returns null when nothing matches or am is null.
     * getMyAudioDeviceInputInfo_builtinMic and getMyAudioDeviceOutputInfo_BL_a2dp below work the
     * same way.
     */
    AudioDeviceInfo getMyAudioDeviceInputInfo_wiredMic() {
        AudioDeviceInfo audioDeviceInfo = null;
        if(am != null) {
            AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    audioDeviceInfo = deviceInfo;
                }
            }
        }

        return audioDeviceInfo;
    }

    AudioDeviceInfo getMyAudioDeviceInputInfo_builtinMic() {
        AudioDeviceInfo audioDeviceInfo = null;
        if(am != null) {
            AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);

            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    audioDeviceInfo = deviceInfo;
                }
            }
        }

        return audioDeviceInfo;
    }

    AudioDeviceInfo getMyAudioDeviceOutputInfo_BL_a2dp(){
        AudioDeviceInfo audioDeviceInfo = null;
        if(am != null) {
            AudioDeviceInfo[] audioDevices = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);

            for (AudioDeviceInfo deviceInfo : audioDevices) {
                if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    audioDeviceInfo = deviceInfo;
                }
            }
        }

        return audioDeviceInfo;
    }

    /**
     * Reached only on M and later, through the receiver. The audio mode comes from
     * loudspeaker_status: 1 turns the speakerphone on in communication mode, 2 uses in-call mode
     * with the speakerphone off, and 0 restores normal mode.
     */
    void voiceFromHeadset(){
        AudioDeviceInfo audioDeviceInfo=null;

        if(am == null) am = (AudioManager)getSystemService(AUDIO_SERVICE);

        if(loudspeaker_status == 1) {
            am.setSpeakerphoneOn(true);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }else if(loudspeaker_status == 2){
            am.setMode(AudioManager.MODE_IN_CALL);
            am.setSpeakerphoneOn(false);
        }
        else if(loudspeaker_status == 0){
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        // Routing is skipped while recorder is null. The output is pointed back at an A2DP device
        // only after an input device was found.
        if(recorder != null) {
            audioDeviceInfo = getMyAudioDeviceInputInfo_wiredMic();
            if(audioDeviceInfo != null ) {
                recorder.setPreferredDevice(audioDeviceInfo);

                // route the output to the bluetooth speaker again
                if (audioTrack != null) {
                    audioDeviceInfo = getMyAudioDeviceOutputInfo_BL_a2dp();
                    if(audioDeviceInfo != null) audioTrack.setPreferredDevice(audioDeviceInfo);
                }
            }
        }
    }

    /**
     * Same mode selection as voiceFromHeadset, then the preferred input becomes the built-in mic.
     * It is called from toStartLoudSpeaker only under an M check, and from the unplug path.
     */
    void voiceFromBuiltinMic(){
        AudioDeviceInfo audioDeviceInfo=null;

        if(am == null) am = (AudioManager)getSystemService(AUDIO_SERVICE);

        if(loudspeaker_status == 1) {
            am.setSpeakerphoneOn(true);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }else if(loudspeaker_status == 2){
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_IN_CALL);
        }
        else if(loudspeaker_status == 0){
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        if(recorder != null) {

            audioDeviceInfo = getMyAudioDeviceInputInfo_builtinMic();
            if(audioDeviceInfo != null ) {
                recorder.setPreferredDevice(audioDeviceInfo);

                // route the output to the bluetooth speaker again
                if (audioTrack != null) {
                    audioDeviceInfo = getMyAudioDeviceOutputInfo_BL_a2dp();
                    if(audioDeviceInfo != null) {
                        // Volume is raised to the track maximum only when the track accepts the
                        // new output device.
                        if(audioTrack.setPreferredDevice(audioDeviceInfo)){
                            setMaxVol();
                        }
                    }
                }
            }
        }
    }

    /**
     * Toggle for mic mode. It starts when mic mode is off and permission holds. Otherwise it
     * stops, which includes the case where isPermit is false and nothing was running. Starting
     * locks line out and enables recording.
     */
    void toStartLoudSpeaker(){
        if(!isLoudSpeakerOn && isPermit){
            txt_status.setText("Mic On. Tap again to stop");
            txt_status.setTextColor(Color.parseColor("#FF0000"));
            isLoudSpeakerOn = true;
            loudspeaker_status = 1;

            bu_rec.setEnabled(true);
            bu_list.setEnabled(false);
            bu_rec.setAlpha(1.0f);

            bu_loudspeaker.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.microphone_on4,0,0);
            bu_lineout.setEnabled(false);

            iv_wave.setAlpha(1.0f);
            iv_wave.startAnimation(aniFade);

            // The extra 1 asks the service to use the mic path for the Bluetooth speaker.
            Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);
            serviceIntent.setAction("ACTION_START_FG_SERV");
            serviceIntent.putExtra("audioInPreferred",1);
            startService(serviceIntent);
        }else{
            // Stop path: input is reset to the built-in mic first, then the service is told to
            // stop, then the UI and the audio mode are reset.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                voiceFromBuiltinMic();
            }
            Intent serviceIntent = new Intent(MyActivity.this, MyVoiceForegroundService.class);
            serviceIntent.setAction("ACTION_STOP_FG_SERV");
            startService(serviceIntent);

            toStopLoudspeaker();
        }

    }

    /**
     * Puts every mic-mode flag and control back to idle, including recording, and clears the wave
     * animation. onDestroy also calls it.
     */
    void toStopLoudspeaker(){
        isLoudSpeakerOn =false;
        isRecording = false;
        isRecordOn = false;
        bu_rec.setEnabled(false);
        bu_list.setEnabled(true);

        bu_loudspeaker.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.microphone,0,0);
        bu_lineout.setEnabled(true);
        loudspeaker_status = 0;

        bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.record,0,0);
        txt_status.setText("Status: Ready");
        txt_status.setTextColor(Color.parseColor("#000000"));

        txt_recording.setText("Recording: No");
        txt_recording.setTextColor(Color.parseColor("#000000"));

        // clear wave image
        iv_wave.clearAnimation();
        iv_wave.setAlpha(0.0f);
        aniFade.cancel();
        aniFade.reset();

        // The sleep blocks the calling thread for half a second, which is the UI thread when this
        // comes from a tap or from onDestroy.
        if(am != null) {
            am.setSpeakerphoneOn(false);
            try {
                Thread.sleep(500); // sleep for 500ms before restoring normal mode
            } catch (InterruptedException e) {}
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Line-out counterpart of toStopLoudspeaker. It resets the flags, the button icon and the
     * labels and re-enables the mic button, but leaves the wave animation to its caller.
     */
    void toStopLineout(){
        isLoudSpeakerOn = false;

        isRecording = false;
        isRecordOn = false;
        bu_rec.setEnabled(false);
        bu_list.setEnabled(true);
        bu_loudspeaker.setEnabled(true);

        bu_lineout.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.lineout,0,0);

        loudspeaker_status = 0;

        bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.record,0,0);
        txt_status.setText("Status: Ready");
        txt_status.setTextColor(Color.parseColor("#000000"));

        txt_recording.setText("Recording: No");
        txt_recording.setTextColor(Color.parseColor("#000000"));

        if (am != null) {
            am.setSpeakerphoneOn(false);
            try {
                Thread.sleep(500); // sleep for 500ms before restoring normal mode
            } catch (InterruptedException e) {}
            am.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Resets the flags and buttons for the isPlaying state. onDestroy calls it only when mic mode
     * is off.
     */
    void toStopPlay(){
        isPlaying = false;
        bu_loudspeaker.setEnabled(true);
        bu_lineout.setEnabled(true);
        bu_rec.setEnabled(false);
        bu_rec.setAlpha(0.5f);
        bu_list.setEnabled(true);
        bu_playHB.setEnabled(true);
        bu_playMp3.setEnabled(true);
        txt_status.setText("Status: Ready");
        txt_status.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Collects the permissions that are not yet granted and asks for all of them in one request,
     * and asks nothing when the list is empty. Today the list can only hold RECORD_AUDIO.
     */
    private void checkAndRequestPermissions() {

        int permissionRecordAudio = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();

        if (permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
        }
    }

    /**
     * On M and later the check depends on targetSdkVersion: ContextCompat for M or newer targets,
     * PermissionChecker for older ones. Below M it returns true and also requests RECORD_AUDIO.
     */
    public boolean selfPermissionGranted(String permission) {
        // For Android < Android M, self permissions are always granted.
        boolean result = true;

        // targetSdkVersion is reread on each call. If the package lookup fails the field keeps its
        // last value, which is 0 on a first failure, so the PermissionChecker branch is taken.
        try {
            final PackageInfo info = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
            targetSdkVersion = info.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // targetSdkVersion >= Android M, we can
                // use Context#checkSelfPermission
                result = ContextCompat.checkSelfPermission(this, permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // targetSdkVersion < Android M, we have to use PermissionChecker
                result = PermissionChecker.checkSelfPermission(this, permission)
                        == PermissionChecker.PERMISSION_GRANTED;
            }
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    RECORD_REQUEST_CODE);
        }

        return result;
    }

    /**
     * Returns true only if RECORD_AUDIO is granted at call time. When it is not, the request is
     * started and false is returned. The dialog's answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean requestAudioPermissions() {

        boolean isOK = false;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request. When the system advises a rationale, a toast
            // explaining the mic use is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                Toast.makeText(this, "Please grant permission to use device mic", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, RECORD_REQUEST_CODE);
            }
        }else{
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                isOK = true;
            }
        }

        return isOK;
    }

    /**
     * Only the RECORD_AUDIO result changes state here. An empty result array, as from a cancelled
     * dialog, counts as denied. BLUETOOTH_CONNECT results fall through, and onResume rereads that
     * permission instead.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case RECORD_REQUEST_CODE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted
                    isPermit = true;
                } else {
                    // Permission denied
                    isPermit = false;
                }
                break;
            }
        }
    }

    /**
     * The two menu entries open the info and settings screens. The base result is returned even
     * for a handled item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.info_id:
                Intent myInfoIntent = new Intent(MyActivity.this, InfoActivity.class);
                startActivity(myInfoIntent);
                break;
        }

        switch (item.getItemId()) {
            case R.id.settings:
                Intent mySettingsIntent = new Intent(MyActivity.this, MySettings.class);
                startActivity(mySettingsIntent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * Resumes the banner and runs a fresh Bluetooth query every time the screen comes back, for
     * example after the settings screen or a permission dialog. On Android 12 and later this needs
     * BLUETOOTH_CONNECT first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // SDK 31 : Android 12 or newer
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                // Bluetooth permission already granted
                checkBluetoothConnected();
            } else {
                txt_bluConnected.setText("Bluetooth permission require!");
            }
        } else {
            // SDK Lower than Android 12
            checkBluetoothConnected();
        }

    }

    /**
     * Loads the exit-card banner ahead of time. The failure listener only calls the base method,
     * so a failed load leaves the card with no ad and no retry.
     */
    private void preloadExitBanner(){
        final AdView adview = findViewById(R.id.adview_exitbanner);

        adview.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
            }
        });

        // Initiate a generic request to load it with an ad
        AdRequest adRequestexitbanner = new AdRequest.Builder().build();
        adview.loadAd(adRequestexitbanner);
    }

    /**
     * Back never finishes the activity here. It shows or hides the exit card, and the card adds a
     * reminder whenever mic or line-out mode is on.
     */
    @Override
    public void onBackPressed() {
        TextView txt_exitmsg = findViewById(R.id.txt_exit_msg);
        if(loudspeaker_status == 0)txt_exitmsg.setText("");
        else txt_exitmsg.setText("*** Remeber to come back to stop using microphone!");

        Button bu_yesexit = findViewById(R.id.bu_appexit_yes);
        Button bu_noexit = findViewById(R.id.bu_appexit_no);

        if(myCardview.getVisibility() == View.GONE) {
            myCardview.setVisibility(View.VISIBLE);
        }else{
            myCardview.setVisibility(View.GONE);
        }

        // The listeners are set again on each back press and replace the earlier ones, so there is
        // one handler per button.
        bu_yesexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCardview.setVisibility(View.GONE);
                // Sends the whole task to the background without destroying the activity, which is
                // why the reminder about stopping the mic appears.
                moveTaskToBack(true);
            }
        });

        bu_noexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myCardview.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Teardown order: the audio mode is reset first, then ads, the song player, the track and the
     * recorder, then the UI state, the audio effects and the receiver. Each release is wrapped so
     * one failure does not skip the rest.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(am != null){
            am.setSpeakerphoneOn(false);
            am.setMode(AudioManager.MODE_NORMAL);
        }

        if(mAdView !=null){
            mAdView.destroy();
        }

        if(isPlayingHB){
            stopMyMusic();
        }

        if (audioTrack != null) {
            try {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            } catch (IllegalStateException|NullPointerException e) {
            }
        }

        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (IllegalStateException|NullPointerException e) {
            }
        }

        // toStopLoudspeaker is called for both modes, because isLoudSpeakerOn is true in line-out
        // mode as well. It also sleeps 500 ms and resets the audio mode a second time.
        if(isLoudSpeakerOn){
            toStopLoudspeaker();
        }else  if(isPlaying) {
            toStopPlay();
        }

        if(canceler != null){
            canceler.release();
            canceler = null;
        }

        if(ns != null){
            ns.release();
            ns = null ;
        }

        // Mirrors the M-only registration in onCreate. If the receiver is not registered, the
        // IllegalArgumentException is only logged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                unregisterReceiver(myBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Volume keys go through the seek bar, whose listener writes the stream volume. For example,
     * at volume 7 a press up sets progress 8, and onProgressChanged sets volume 8. Other keys go
     * to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        AudioManager myAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        try {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // The SeekBar clamps the value to 0..max, so pressing down at 0 or up at max
                    // has no effect here. The key is consumed, so the system does not step the
                    // volume a second time.
                    sb_voiceOutput.setProgress(myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    sb_voiceOutput.setProgress(myAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1);
                    return true;
            }
        }catch(Error e){}

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onRestart(){
        super.onRestart();
    }

    /**
     * AudioTrack.getMaxVolume gives the top gain of 1.0. A null track or a track in the wrong
     * state is caught and ignored.
     */
    public void setMaxVol(){
        float wantedAudioVolume = AudioTrack.getMaxVolume();
        try{
            audioTrack.setVolume(wantedAudioVolume);
        }catch(NullPointerException|IllegalStateException e){}
    }

    /**
     * Runs on playbackThreadHB. Any earlier player is released first. Only opt 0 starts the song,
     * so any other value just frees the player.
     */
    private void playMyMusic(int opt){

        if(mp != null){
            try {
                mp.reset();
                mp.release();
                mp = null;
            }catch(IllegalStateException e){}
        }

        if(opt == 0) {

            // MediaPlayer.create returns null when the resource cannot be prepared. Setting the
            // listener on null throws, which is caught, and the null check then skips start.
            mp = MediaPlayer.create(MyActivity.this, R.raw.songhb128b);

            try {
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        stopMyMusic();
                    }
                });
            }catch(NullPointerException e){}

            if(mp !=null) mp.start();
        }
    }

    /**
     * Clears the playing flag and restores the cake icon and the other buttons. The status line
     * returns to the active mode, where status 1 is mic and any other active status is line out.
     * Then the player is stopped and released.
     */
    private void stopMyMusic(){
        isPlayingHB = false;
        // A stop tapped right after play waits for playbackThreadHB to make the player.
        try {
            playbackThreadHB.join();
        } catch (InterruptedException e) {}

        bu_playHB.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.bcake,0,0);
        bu_playDB.setEnabled(true);
        bu_playMp3.setEnabled(true);
        if (isLoudSpeakerOn) {
            if (loudspeaker_status == 1) {
                txt_status.setText("Status: Mic On");
            } else {
                txt_status.setText("Line out to spekaer: On");
            }
        } else txt_status.setText("Status: Ready");

        if(mp !=null) {
            try {
                mp.stop();
                mp.release();
                mp = null;
            } catch (IllegalStateException e) {}
        }
    }

    /**
     * Door bell counterpart of playMyMusic on playbackThreadDB, using the same shared player mp.
     * When the clip finishes, stopMyDBMusic resets the buttons.
     */
    private void playMyDBMusic(int opt){

        if(mp != null){
            try {
                mp.reset();
                mp.release();
                mp = null;
            }catch(IllegalStateException e){}
        }
        if(opt == 0) {
            mp= MediaPlayer.create(MyActivity.this, R.raw.doorbell);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopMyDBMusic();
                }
            });

            if(mp !=null) mp.start();
        }
    }

    /**
     * Same steps as stopMyMusic for the door bell: join the playing thread, restore the icon and
     * the other buttons, set the status line, then release mp.
     */
    private void stopMyDBMusic(){
        isPlayingDB = false;
        // A stop tapped right after play waits for playbackThreadDB to make the player.
        try {
            playbackThreadDB.join();
        } catch (InterruptedException e) {}
        bu_playDB.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.doorbell,0,0);
        bu_playHB.setEnabled(true);
        bu_playMp3.setEnabled(true);

        if(isLoudSpeakerOn) {
            if (loudspeaker_status == 1) {
                txt_status.setText("Status: Mic On");
            } else {
                txt_status.setText("Line out to spekaer: On");
            }
        }else txt_status.setText("Status: Ready");

        if (mp != null) {
            try {
                mp.stop();
                mp.release();
                mp = null;
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Plays the chime for plugging in on its own thread. A chime still playing is stopped and
     * released first, so quick repeated plugs keep only one player.
     */
    private void playPluginAudio(){

        if(mp2 != null) {
            try {
                mp2.stop();
                mp2.release();
                mp2 = null;
            } catch (NullPointerException|IllegalStateException e) {
            }
        }

        mp2 = MediaPlayer.create(MyActivity.this, R.raw.dingascend);
        try {
            // When the chime ends, the player releases itself and mp2 goes back to null, which the
            // next chime relies on.
            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if(mp2 != null){
                        mp2.stop();
                        mp2.release();
                        mp2 = null;
                    }
                }
            });
        }catch(NullPointerException|IllegalStateException e){}

        try {
            if (mp2 != null) mp2.start();
        }catch (NullPointerException|IllegalStateException e){}
    }

    /**
     * Unplug chime, which works like playPluginAudio but uses a different sound.
     */
    private void playPlugoutAudio(){
        if(mp2 != null) {
            try {
                mp2.stop();
                mp2.release();
                mp2 = null;
            } catch (NullPointerException|IllegalStateException e) {
            }
        }

        mp2 = MediaPlayer.create(MyActivity.this, R.raw.dingcorrect);

        try {
            mp2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mp2 != null) {
                        try {
                            mp2.stop();
                            mp2.release();
                            mp2 = null;
                        } catch (NullPointerException | IllegalStateException e) {
                        }
                    }
                }
            });
        }catch(NullPointerException|IllegalStateException e){}

        if(mp2 != null) mp2.start();
    }

    /**
     * Packs mode and recording into one int. For example, line out (status 2) with recording on
     * stores 4, and mic mode without recording stores 1. Idle stores 0 whatever the recording flag
     * says.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        int micStatus = 0;    // mic off

        if(loudspeaker_status == 1 && !isRecordOn) {
            micStatus = 1;  // micOn

        }else if(loudspeaker_status == 1 && isRecordOn) {
            micStatus = 2;  // micOn with record on

        }else if(loudspeaker_status == 2 && !isRecordOn) {
            micStatus = 3;  // lineout on

        }else if(loudspeaker_status == 2 && isRecordOn) {
            micStatus = 4;  // lineout on with recored on
        }

        savedInstanceState.putInt(STATE_MIC,micStatus);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds only fields, labels and button states from the packed value. No intent is sent to
     * the service here. Values 2 and 4 also restore the recording flags and the stop icon. A
     * missing key reads as 0, so nothing changes.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

        // Restore state members from saved instance
        if(savedInstanceState.getInt(STATE_MIC) == 1) {
            txt_status.setText("Status: Mic On");
            txt_status.setTextColor(Color.parseColor("#FF0000"));
            isLoudSpeakerOn = true;
            loudspeaker_status = 1;

            bu_rec.setEnabled(true);
            bu_list.setEnabled(false);
            bu_rec.setAlpha(1.0f);
            bu_loudspeaker.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.microphone_on4,0,0);
            bu_lineout.setEnabled(false);
        }else if(savedInstanceState.getInt(STATE_MIC) == 2) {
            txt_status.setText("Status: Mic On");
            txt_status.setTextColor(Color.parseColor("#FF0000"));
            isLoudSpeakerOn = true;
            loudspeaker_status = 1;

            bu_rec.setEnabled(true);
            bu_list.setEnabled(false);
            bu_rec.setAlpha(1.0f);
            bu_loudspeaker.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.microphone_on4,0,0);
            bu_lineout.setEnabled(false);

            isRecordOn = true;
            isRecorded = true;
            isRecording = false;
            txt_recording.setText("Recording: Yes");
            txt_recording.setTextColor(Color.parseColor("#FF0000"));
            bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.stop,0,0);

        }else if(savedInstanceState.getInt(STATE_MIC) == 3) {
            txt_status.setText("Line out to speaker: On");
            txt_status.setTextColor(Color.parseColor("#FF0000"));
            isLoudSpeakerOn = true;
            loudspeaker_status = 2;

            bu_rec.setEnabled(true);
            bu_list.setEnabled(false);
            bu_rec.setAlpha(1.0f);
            bu_loudspeaker.setEnabled(false);

            bu_lineout.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.lineout_on3,0,0);

        }else if(savedInstanceState.getInt(STATE_MIC) == 4) {
            txt_status.setText("Line out to speaker: On");
            txt_status.setTextColor(Color.parseColor("#FF0000"));
            isLoudSpeakerOn = true;
            loudspeaker_status = 2;

            bu_rec.setEnabled(true);
            bu_list.setEnabled(false);
            bu_rec.setAlpha(1.0f);
            bu_loudspeaker.setEnabled(false);

            bu_lineout.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.lineout_on3,0,0);

            isRecordOn = true;
            isRecorded = true;
            isRecording = false;
            txt_recording.setText("Recording: Yes");
            txt_recording.setTextColor(Color.parseColor("#FF0000"));
            bu_rec.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.stop,0,0);
        }

        // Any active mode shows the wave again. The animation object exists by now because
        // onCreate runs before this.
        if(savedInstanceState.getInt(STATE_MIC) > 0) {
            iv_wave.setAlpha(1.0f);
            iv_wave.startAnimation(aniFade);
        }
    }

}
