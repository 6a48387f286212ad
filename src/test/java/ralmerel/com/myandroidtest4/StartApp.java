package ralmerel.com.myandroidtest4;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start in Robolectric, its host here (not a test): launches the manifest's launcher
 * intent and prints what the main screen shows; -Dpress=bu_playHB,bu_playHB taps those buttons in
 * turn and prints the screen after each tap.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user allows the mic and Bluetooth when asked; the raw tunes play for 2 s
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView(), "");
        for (String id : System.getProperty("press", "").split(",")) {
            if (id.isEmpty()) continue;
            System.out.println("\n> tap " + id);
            activity.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
            Thread.sleep(600);
            ShadowLooper.idleMainLooper();
            print(activity.getWindow().getDecorView(), "");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) System.out.println("Dialog: " + shadowOf(dialog).getTitle());
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) System.out.println("Opens: " + started);
            started = shadowOf(app).getNextStartedService();
            if (started != null) System.out.println("Service: " + started.getAction());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            System.out.println(indent + id + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText());
        } else if (view instanceof SeekBar) {
            System.out.println(indent + id + ": volume " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax());
        } else if (view instanceof AdView) {
            System.out.println(indent + id + ": ad banner (stand-in, no ad)");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
