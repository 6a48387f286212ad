/*
 * Drives MyActivity and MyVoiceForegroundService in Robolectric and checks that the microphone
 * audio reaches the output unchanged. setUp fills a fixed byte pattern and installs a fake
 * AudioRecord source that releases it only once feeding is set. Every AudioTrack write is
 * collected into played, so a test compares the bytes in with the bytes out, or with a recorded
 * WAV file. Button clicks produce Intents that tap delivers by hand to one service controller,
 * which persists across taps within a test.
 */
package ralmerel.com.myandroidtest4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSpeakerAdapter.class)
public class MyVoiceForegroundServiceTest {
    /**
     * 8820 bytes is 4410 16-bit mono samples at 44100 Hz, which is 0.1 s of audio and matches the
     * WAV header checked below.
     */
    private final byte[] fed = new byte[8820];
    /**
     * Set on the test thread and read on the thread that calls readInByteArray while the test
     * sleeps in waitFor, so it must be volatile.
     */
    private volatile boolean feeding = false;
    /**
     * Index of the next byte of fed to hand out; it only grows, up to fed.length.
     */
    private int pos = 0;
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, data, format) -> played.write(data, 0, data.length);
    private Application app;
    private MyActivity activity;
    private ServiceController<MyVoiceForegroundService> service;

    @Before
    public void setUp() {
        // Each byte gets a distinct wrapping value (i = 37 gives 259, stored as 3), so dropped or
        // reordered bytes fail assertArrayEquals.
        for (int i = 0; i < fed.length; i++) fed[i] = (byte) (i * 7);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        Host.builtinMic();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Returns no data, after a short sleep so the reader does not spin, until the test
                // starts feeding, and again once all of fed is consumed, so exactly fed.length
                // bytes ever come out.
                if (!feeding || pos == fed.length) {
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {}
                    return 0;
                }
                // With reads of 4096 bytes, this hands out 4096, 4096 and then the last 628.
                int n = Math.min(size, fed.length - pos);
                System.arraycopy(fed, pos, buffer, offset, n);
                pos += n;
                return n;
            }
        });
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        // The listener is registered statically, so without this it would keep collecting into an
        // earlier test's buffer.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private void start() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // Runs work posted during setup, such as the Bluetooth label update checked in the first
        // test.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the button, then hands the Intent it sends to the service, as Android would. */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        // Robolectric only records the start request, so the service is created once and later
        // Intents go to that same instance, letting a stop reach the one that started.
        Intent intent = shadowOf(app).getNextStartedService();
        if (service == null) service = Robolectric.buildService(MyVoiceForegroundService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms, about 5 s, then fails if the condition still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void micPlaysOnBluetoothSpeakerAndStops() throws Exception {
        Host.connectSpeaker("Speaker");
        start();
        assertEquals("connected: Speaker", ((TextView) activity.findViewById(R.id.txt_blu_connected)).getText().toString());
        Intent on = tap(R.id.bu_loudspeaker);
        assertEquals("ACTION_START_FG_SERV", on.getAction());
        // The default 0 makes a missing extra fail the check.
        assertEquals(1, on.getIntExtra("audioInPreferred", 0));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        feeding = true;
        waitFor(() -> played.size() >= fed.length);
        assertArrayEquals(fed, played.toByteArray());

        // The same button sends the stop action on its second tap.
        assertEquals("ACTION_STOP_FG_SERV", tap(R.id.bu_loudspeaker).getAction());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void lineOutRecordsWhatItPlaysToWav() throws Exception {
        Host.plugLineOut();
        start();
        assertEquals(2, tap(R.id.bu_lineout).getIntExtra("audioInPreferred", 0));
        assertEquals("ACTION_START_RECORD", tap(R.id.bu_rec).getAction());
        feeding = true;
        File folder = MyVoiceForegroundService.getRecordFolder(app);
        // Waits until the first file in the record folder holds exactly the fed byte count.
        waitFor(() -> folder.listFiles()[0].length() == fed.length);
        assertEquals("ACTION_STOP_RECORD", tap(R.id.bu_rec).getAction());

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(files[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(0x46464952, wav.getInt(0)); // RIFF
        // The RIFF size is the data length plus 36 header bytes: 8820 + 36 = 8856.
        assertEquals(36 + fed.length, wav.getInt(4));
        // Offsets 22, 24, 34 and 40 hold channel count, sample rate, bits per sample and data
        // length, then the samples start at byte 44.
        assertEquals(1, wav.getShort(22));
        assertEquals(44100, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(fed.length, wav.getInt(40));
        assertArrayEquals(fed, Arrays.copyOfRange(wav.array(), 44, wav.capacity()));
        // Delivers this button's next Intent to the same service before the test ends; its action
        // is not checked.
        tap(R.id.bu_lineout);
    }

    @Test
    public void lineOutWithoutCableShowsDialog() {
        start();
        // Clicks directly rather than through tap, because no service Intent is expected and tap
        // would pass null on.
        activity.findViewById(R.id.bu_lineout).performClick();
        assertEquals("Line out cable not detected", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
