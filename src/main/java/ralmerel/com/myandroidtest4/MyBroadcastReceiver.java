package ralmerel.com.myandroidtest4;

import android.content.BroadcastReceiver;

/**
 * Base of the headset-plug receiver that MyActivity registers; its subclass handles onReceive.
 */
public abstract class MyBroadcastReceiver extends BroadcastReceiver {
}
