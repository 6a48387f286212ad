/*
 * Drives MyActivity through its buttons, menu, broadcasts and lifecycle, and checks texts, enabled
 * states, started services and MediaPlayers. Before each test, mic and Bluetooth permissions are
 * granted and every media source reports a 1000 ms duration. start then launches the activity from
 * the package's launch intent. Tests that need a speaker or line out add it through Host before
 * start. The ShadowSpeakerAdapter shadow keeps the A2DP proxy alive. tap and the broadcast steps
 * idle the main looper, so posted UI work finishes before the asserts.
 */
package ralmerel.com.myandroidtest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSpeakerAdapter.class)
public class MyActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager am = app.getSystemService(AudioManager.class);
    private ActivityController<MyActivity> controller;
    private MyActivity activity;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay. This
        // is why idling 2 s in the door-bell step reaches the end of the sound.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs the activity through create, start, resume and visible, so views and
        // listeners exist afterwards.
        controller = Robolectric.buildActivity(MyActivity.class, launch).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Click handlers may post work to the main looper, and idling runs it before the next
        // assert.
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the tune or chime that a player thread of MyActivity starts. */
    private void assertPlays(Supplier<MediaPlayer> player, int rawId) throws InterruptedException {
        // The expected source is the android.resource URI of the raw id. DataSource equality then
        // shows which resource the player was given.
        DataSource source = DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + rawId);
        Supplier<Boolean> playing = () -> player.get() != null && player.get().isPlaying()
                && shadowOf(player.get()).getDataSource().equals(source);
        // It polls every 10 ms up to 300 times, about 3 s, because a separate thread starts the
        // player.
        for (int i = 0; i < 300 && !playing.get(); i++) Thread.sleep(10);
        assertTrue(playing.get());
    }

    @Test
    public void startShowsMainScreen() {
        start();
        assertEquals("Status: Ready", text(R.id.txt_Status));
        assertEquals("Recording: No", text(R.id.txt_Recording));
        assertEquals("Mic", text(R.id.bu_loudspeaker));
        assertTrue(enabled(R.id.bu_playHB) && enabled(R.id.bu_lineout) && enabled(R.id.bu_list));
        assertFalse(enabled(R.id.bu_rec));
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_exitbox).getVisibility());
        SeekBar volume = activity.findViewById(R.id.sb_voiceOutput);
        // The seek bar takes its range and position from the music stream's maximum and current
        // volume.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        assertEquals(am.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());
    }

    @Test
    public void tunesPlayAndStopByTapOrAtTheirEnd() throws Exception {
        start();
        tap(R.id.bu_playHB);
        assertEquals("Status: Playing Happy Birthday", text(R.id.txt_Status));
        // While one tune plays, the other play buttons are disabled.
        assertFalse(enabled(R.id.bu_playDB) || enabled(R.id.bu_playMp3));
        assertPlays(() -> activity.mp, R.raw.songhb128b);
        // A second tap on the same button stops the tune, clears mp and re-enables the other
        // buttons.
        tap(R.id.bu_playHB);
        assertEquals("Status: Ready", text(R.id.txt_Status));
        assertTrue(enabled(R.id.bu_playDB) && enabled(R.id.bu_playMp3));
        assertNull(activity.mp);

        tap(R.id.bu_playDB);
        assertEquals("Status: Playing door bell sound", text(R.id.txt_Status));
        assertFalse(enabled(R.id.bu_playHB));
        assertPlays(() -> activity.mp, R.raw.doorbell);
        // Advancing 2 s passes the 1000 ms duration, so completion fires and the status returns to
        // Ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Status: Ready", text(R.id.txt_Status));
        assertTrue(enabled(R.id.bu_playHB) && enabled(R.id.bu_playMp3));
    }

    @Test
    public void bluetoothLineFollowsTheAdapterAndSettingsOpen() {
        // setIsBluetoothSupported is static. The later pause and resume make the activity show the
        // new adapter state.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("Bluetooth N/A", text(R.id.txt_blu_connected));
        assertFalse(enabled(R.id.bu_blusetting));

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        controller.pause().resume();
        assertEquals("Bluetooth is off", text(R.id.txt_blu_connected));
        tap(R.id.bu_blusetting);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(true);
        controller.pause().resume();
        assertEquals("Bluetooth is on. Not connected", text(R.id.txt_blu_connected));
        // With Bluetooth on but no speaker connected, the mic tap only shows a dialog, and no
        // service start is recorded.
        tap(R.id.bu_loudspeaker);
        assertEquals("Bluetooth not connected", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedService());

        Host.connectSpeaker("Speaker");
        controller.pause().resume();
        assertEquals("connected: Speaker", text(R.id.txt_blu_connected));
    }

    @Test
    public void bluetoothPermissionIsAsked() {
        // The permission is denied before start, so the first status check asks for it.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start();
        assertEquals("Bluetooth permission require!", text(R.id.txt_blu_connected));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void headsetPlugDisablesPlaybackAndChimes() throws Exception {
        start();
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG);
        // An unplug with nothing plugged leaves the buttons enabled and creates no chime player.
        app.sendBroadcast(plug.putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertTrue(enabled(R.id.bu_playHB));
        assertNull(activity.mp2);

        // The same intent is reused, and putExtra overwrites state. The microphone extra 1 stays
        // for the later unplug.
        app.sendBroadcast(plug.putExtra("state", 1).putExtra("microphone", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(enabled(R.id.bu_playHB) || enabled(R.id.bu_playDB) || enabled(R.id.bu_playMp3));
        assertNotNull(((ImageView) activity.findViewById(R.id.imgHeadset)).getDrawable());
        assertPlays(() -> activity.mp2, R.raw.dingascend);

        // The unplug re-enables all three play buttons and plays a different chime through mp2.
        app.sendBroadcast(plug.putExtra("state", 0));
        ShadowLooper.idleMainLooper();
        assertTrue(enabled(R.id.bu_playHB) && enabled(R.id.bu_playDB) && enabled(R.id.bu_playMp3));
        assertPlays(() -> activity.mp2, R.raw.dingcorrect);
    }

    @Test
    public void seekBarAndVolumeKeysSetTheMusicVolume() {
        start();
        ((SeekBar) activity.findViewById(R.id.sb_voiceOutput)).setProgress(5);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void micStateSurvivesRotationAndBackWarns() {
        Host.connectSpeaker("Speaker");
        start();
        tap(R.id.bu_loudspeaker);
        // getNextStartedService consumes the recorded start, so later reads see only newer
        // services.
        assertEquals("ACTION_START_FG_SERV", shadowOf(app).getNextStartedService().getAction());
        // With the mic on, Back shows the exit card with a reminder, and No hides the card again.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardview_exitbox).getVisibility());
        assertEquals("*** Remeber to come back to stop using microphone!", text(R.id.txt_exit_msg));
        tap(R.id.bu_appexit_no);
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_exitbox).getVisibility());

        // recreate destroys and rebuilds the activity. The new instance still shows Mic On with
        // Record enabled and Line out and List disabled.
        activity = controller.recreate().get();
        assertEquals("Status: Mic On", text(R.id.txt_Status));
        assertTrue(enabled(R.id.bu_rec));
        assertFalse(enabled(R.id.bu_lineout) || enabled(R.id.bu_list));
        // Recording started before a recreate is still shown after it.
        tap(R.id.bu_rec);
        activity = controller.recreate().get();
        assertEquals("Recording: Yes", text(R.id.txt_Recording));
        assertEquals("Status: Mic On", text(R.id.txt_Status));
    }

    @Test
    public void micAndLineOutStopAfterTheirSpeakerIsGone() {
        Host.connectSpeaker("Speaker");
        Host.plugLineOut();
        start();
        tap(R.id.bu_loudspeaker);
        // With Bluetooth switched off, the next mic tap must stop the service. Clearing the
        // recorded starts makes the next read return that stop.
        shadowOf(app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter()).setEnabled(false);
        shadowOf(app).clearStartedServices();
        tap(R.id.bu_loudspeaker);
        assertEquals("ACTION_STOP_FG_SERV", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Status: Ready", text(R.id.txt_Status));

        tap(R.id.bu_lineout);
        assertEquals("ACTION_START_FG_SERV", shadowOf(app).getNextStartedService().getAction());
        // Emptying the outputs removes the wired headphones, so the next line-out tap stops the
        // service and the mic button is enabled again.
        shadowOf(am).setOutputDevices(java.util.Collections.emptyList());
        tap(R.id.bu_lineout);
        assertEquals("ACTION_STOP_FG_SERV", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Status: Ready", text(R.id.txt_Status));
        assertTrue(enabled(R.id.bu_loudspeaker));
    }

    @Test
    public void backShowsExitCardAndYesMovesTheAppBack() {
        start();
        activity.onBackPressed();
        // Without the mic on, the exit card's message is empty.
        assertEquals("", text(R.id.txt_exit_msg));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardview_exitbox).getVisibility());
        tap(R.id.bu_appexit_yes);
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_exitbox).getVisibility());
        // Yes hides the card and moves the task to the back.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void micPermissionIsAskedAndDenialKeepsTheMicOff() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        Host.plugLineOut();
        start();
        tap(R.id.bu_lineout);
        // The line-out tap requests RECORD_AUDIO and starts no service while the permission is
        // missing.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // A denial is delivered for request code 101 as if the user refused.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(R.id.bu_lineout);
        // After that denial, the next line-out tap sends the stop action and the status stays
        // Ready, even though the permission is granted by now.
        assertEquals("ACTION_STOP_FG_SERV", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Status: Ready", text(R.id.txt_Status));
    }

    @Test
    public void menuOpensInfoAndSettingsThatSetTheStartVolume() {
        start();
        // A PopupMenu supplies a Menu instance for the activity to inflate its items into.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertEquals("Info", menu.findItem(R.id.info_id).getTitle());
        assertEquals("Settings", menu.findItem(R.id.settings).getTitle());
        shadowOf(activity).clickMenuItem(R.id.info_id);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The text combines the test package's label and its versionName.
        assertEquals("MyAndroidTest4\nVersion 1.0", ((TextView) info.findViewById(R.id.txt_info)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.settings);
        MySettings settings = Robolectric.buildActivity(MySettings.class, shadowOf(app).getNextStartedActivity()).setup().get();
        CheckBox autochgvol = settings.findViewById(R.id.cb_autochgvol);
        assertTrue(autochgvol.isChecked());
        // Unchecking stores false, so a new start leaves the volume at the 4 set just before.
        autochgvol.performClick();
        assertFalse(app.getSharedPreferences("mySettings", Context.MODE_PRIVATE).getBoolean("autochgvol", true));
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        start();
        assertEquals(4, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        autochgvol.performClick();
        start();
        // Checking again stores true, so the next start sets the volume to the maximum minus 2. A
        // maximum of 15, for example, gives 13.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
