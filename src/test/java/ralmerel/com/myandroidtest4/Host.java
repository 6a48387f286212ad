/*
 * Makes Robolectric's AudioManager and Bluetooth shadows report the devices the app looks for. A
 * speaker is both a connected A2DP device on an enabled adapter and a TYPE_BLUETOOTH_A2DP output.
 * The line out is a wired-headphones output, and the built-in mic becomes the only input. Outputs
 * accumulate, so a speaker and a line out can be present together. The nested shadow keeps the
 * A2DP proxy across closes, so later lookups still see the speaker.
 */
package ralmerel.com.myandroidtest4;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The devices that the phone would have, for Robolectric: a Bluetooth speaker, a line-out cable
 * (wired headphones) and the mics.
 */
final class Host {
    static void connectSpeaker(String name) {
        Context app = RuntimeEnvironment.getApplication();
        // The Bluetooth state and the audio output list are separate shadow states, so both are
        // set here.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(speaker).setName(name);
        // Shadow.newInstanceOf builds a BluetoothA2dp without calling its constructor. Its
        // shadow's addDevice then lists the speaker as connected.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        ((ShadowBluetoothA2dp) Shadow.extract(a2dp)).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        addOutput(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
    }

    static void plugLineOut() {
        addOutput(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
    }

    static void builtinMic() {
        // This replaces the input list rather than appending to it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setInputDevices(
                Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
    }

    /**
     * A phone answers each getProfileProxy anew; Robolectric forgets a proxy once it is closed, so
     * this one keeps it. Tests that connect a speaker name it in @Config(shadows).
     */
    @Implements(BluetoothAdapter.class)
    public static class ShadowSpeakerAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected void closeProfileProxy(int profile, BluetoothProfile proxy) {
            // Registering the proxy again after super's close lets the next getProfileProxy hand
            // back the same connected speaker.
            super.closeProfileProxy(profile, proxy);
            setProfileProxy(profile, proxy);
        }
    }

    private static void addOutput(int type) {
        AudioManager am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // Current outputs are copied before one is added, because setOutputDevices replaces the
        // whole list and earlier outputs would otherwise be lost.
        List<AudioDeviceInfo> outputs = new ArrayList<>(Arrays.asList(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)));
        outputs.add(AudioDeviceInfoBuilder.newBuilder().setType(type).build());
        shadowOf(am).setOutputDevices(outputs);
    }
}
