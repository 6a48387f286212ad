package ralmerel.com.myandroidtest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    @Test
    public void startShowsMainScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ralmerel.com.myandroidtest4");
        MyActivity activity = Robolectric.buildActivity(MyActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Status: Ready", ((TextView) activity.findViewById(R.id.txt_Status)).getText().toString());
        assertEquals("Mic", ((Button) activity.findViewById(R.id.bu_loudspeaker)).getText().toString());
        assertTrue(activity.findViewById(R.id.bu_playHB).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.cardview_exitbox).getVisibility());
        SeekBar sb = activity.findViewById(R.id.sb_voiceOutput);
        System.out.println(((TextView) activity.findViewById(R.id.txt_blu_connected)).getText() + " vol " + sb.getProgress() + "/" + sb.getMax());
    }
}
