/*
 * Grants the app's permissions and gives MediaPlayer a 2 s duration. The fake microphone produces
 * a continuous 440 Hz tone paced like a real 44100 Hz input. The main screen is printed as an
 * indented view tree. Then each id in the press list is replayed. Started services are delivered
 * to a single service instance, and each newly started activity with a component is built and
 * printed one level deeper.
 */
package ralmerel.com.myandroidtest4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start in Robolectric, its host here (not a test): launches the manifest's launcher
 * intent and prints what the main screen shows. -Dpress=bu_playHB,bu_playHB taps those buttons (or
 * menu items, or back) in turn, 0.6 s apart, and prints the screen after each, with the screen or
 * service it starts.
 * -Dspeaker=NAME connects a Bluetooth speaker, -Dcable plugs a line-out cable; the mic hears a tone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ShadowSpeakerAdapter.class)
public class StartApp {
    /**
     * Running sample index kept across reads, so the sine continues smoothly from one buffer to
     * the next.
     */
    private int sample = 0;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows what the app asks for; the raw tunes play for 2 s
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_MEDIA_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    // 88 bytes are about one millisecond at 88200 bytes a second, so a 3528-byte
                    // read sleeps 40 ms.
                    Thread.sleep(size / 88); // 44100 samples of 2 bytes a second
                } catch (InterruptedException e) {}
                // Writes little-endian 16-bit samples at an amplitude of 8000; an odd trailing
                // byte is left unwritten, yet the full size is reported.
                for (int i = 0; i + 1 < size; i += 2, sample++) {
                    short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100));
                    buffer[offset + i] = (byte) value;
                    buffer[offset + i + 1] = (byte) (value >> 8);
                }
                return size;
            }
        });
        Host.builtinMic();
        if (System.getProperty("speaker") != null) Host.connectSpeaker(System.getProperty("speaker"));
        if (System.getProperty("cable") != null) Host.plugLineOut();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView(), "");
        ServiceController<MyVoiceForegroundService> service = null;
        // Without a press property the only entry is empty and is skipped, so only the start
        // screen is printed.
        for (String id : System.getProperty("press", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println("\n> tap " + id);
            // Yields 0 when no id resource has that name, which is why the back entry is tested by
            // name first.
            int resId = app.getResources().getIdentifier(id, "id", app.getPackageName());
            if (id.equals("back")) activity.onBackPressed();
            else if (activity.findViewById(resId) != null) activity.findViewById(resId).performClick();
            else shadowOf(activity).clickMenuItem(resId);
            // The pause lets background threads such as audio playback run before posted
            // main-thread work is drained.
            Thread.sleep(600);
            ShadowLooper.idleMainLooper();
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            // Each started request is taken from the queue, so one tap's service Intent is not
            // printed or delivered again.
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                System.out.println("Service: " + started.getAction());
                if (service == null) service = Robolectric.buildService(MyVoiceForegroundService.class, started).create();
                service.withIntent(started).startCommand(0, 1);
            }
            started = shadowOf(app).getNextStartedActivity();
            if (started == null) continue;
            System.out.println("Opens: " + started);
            // An intent without a component, such as an implicit share or settings intent, is only
            // printed.
            if (started.getComponent() != null) {
                Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                print(Robolectric.buildActivity(screen, started).setup().get().getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        // Invisible views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Buttons and checkable buttons are TextViews too, so they take this branch; the drawable
        // at index 1 is the one drawn above the text.
        if (view instanceof TextView) {
            System.out.println(indent + id + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText()
                    + icon(view, ((TextView) view).getCompoundDrawables()[1])
                    + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : ""));
        } else if (view instanceof ImageView) {
            System.out.println(indent + id + ":" + icon(view, ((ImageView) view).getDrawable()));
        } else if (view instanceof SeekBar) {
            System.out.println(indent + id + ": volume " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
        } else if (view instanceof AdView) {
            System.out.println(indent + id + ": ad banner (stand-in, no ad)");
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            System.out.println(indent + id + ": " + list.getCount() + " items");
            for (int i = 0; i < list.getCount(); i++) System.out.println(indent + "  " + list.getItemAtPosition(i));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }

    private static String icon(View view, Drawable drawable) {
        // Prints the resource name only for drawables loaded from a resource with a positive id;
        // otherwise it adds nothing.
        int resId = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        return resId > 0 ? " [" + view.getResources().getResourceEntryName(resId) + "]" : "";
    }
}
