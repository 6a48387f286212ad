package ralmerel.com.myandroidtest4;

import android.app.Activity;
import android.view.Menu;

/**
 * Superclass of MyActivity: it shows the options menu whose items (info_id, settings) MyActivity
 * handles in onOptionsItemSelected.
 */
public class MyBaseActivity extends Activity {

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my, menu);
        return true;
    }
}
