package ralmerel.com.myandroidtest4;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * The Settings screen of the options menu: "autochgvol", which MyActivity reads at start to set
 * the volume near the maximum.
 */
public class MySettings extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final SharedPreferences prefs = getSharedPreferences("mySettings", MODE_PRIVATE);
        CheckBox cb_autochgvol = findViewById(R.id.cb_autochgvol);
        cb_autochgvol.setChecked(prefs.getBoolean("autochgvol", true));
        cb_autochgvol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean("autochgvol", isChecked).apply();
            }
        });
    }
}
