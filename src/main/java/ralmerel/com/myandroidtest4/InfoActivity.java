/*
 * Shows the application label and the package's versionName on two lines in txt_info. If the
 * package lookup throws NameNotFoundException, the view keeps whatever text the layout gives it.
 */
package ralmerel.com.myandroidtest4;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The Info screen of the options menu: the app's name and version.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView txt_info = findViewById(R.id.txt_info);
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            txt_info.setText(getApplicationInfo().loadLabel(getPackageManager()) + "\nVersion " + version);
        } catch (PackageManager.NameNotFoundException e) {}
    }
}
