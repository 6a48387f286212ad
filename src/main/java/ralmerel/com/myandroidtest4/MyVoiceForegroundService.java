/*
 * Captures mono 16-bit PCM at 44100 Hz from a mic and streams it to an AudioTrack on a background
 * thread, routed to a Bluetooth A2DP sink or wired headphones. onStartCommand dispatches four
 * intent actions. Start puts the service in the foreground and opens the audio path. The two
 * record actions open or finish a raw .pcm file that the loop also feeds. Stop tears everything
 * down. The volatile isLoudSpeakerOn is both the loop condition and the guard against starting
 * twice. The recording state is shared between the voice thread and the command thread, so the
 * three methods touching it are synchronized on the service.
 */
package ralmerel.com.myandroidtest4;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Runs the mic in the foreground: reads the mic and plays it on the Bluetooth speaker
 * (audioInPreferred 1) or the line out (2), and while recording also appends what it plays to a
 * .pcm file that becomes a .wav in getRecordFolder when the recording stops.
 */
public class MyVoiceForegroundService extends Service {
    private static final String CHANNEL_ID = "MyVoiceChannel";
    private static final int NOTIFICATION_ID = 1;
    private static final int RECORDER_SAMPLERATE = 44100;
    /**
     * The WAV header in stopRecord assumes mono 16-bit. Changing the channel or encoding here also
     * means changing the header's channel count, block align, byte rate and bit depth.
     */
    private static final int RECORDER_IN_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_OUT_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private AudioManager am = null;
    private AudioRecord recorder = null;
    private AudioTrack audioTrack = null;
    private AcousticEchoCanceler canceler = null;
    private NoiseSuppressor ns = null;
    private Thread playbackThread = null;
    /**
     * The command thread writes it and the voice loop reads it on every pass. volatile makes the
     * false set by stopVoice visible to the loop, so the loop ends and join returns.
     */
    private volatile boolean isLoudSpeakerOn = false;
    /**
     * It is non-null exactly while a recording is open, and it is accessed only under the
     * service's monitor.
     */
    private FileOutputStream pcmOutput = null;
    private String writePCMFileName = "", writeWAVFileName = "";

    /**
     * The one folder where recordings are written and MyRecordListActivity lists them.
     */
    static File getRecordFolder(Context context) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // getExternalFilesDir returns null when shared storage is unavailable, and app-internal
        // storage is used instead. Writer and lister both call this method, so they agree on the
        // folder.
        return folder != null ? folder : context.getFilesDir();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("ACTION_START_FG_SERV".equals(action)) {
            // The service becomes foreground with its ongoing notification before the mic is
            // opened.
            startForeground(NOTIFICATION_ID, buildNotification());
            // When the extra is missing the value defaults to 1, which selects Bluetooth A2DP
            // output in startVoice.
            startVoice(intent.getIntExtra("audioInPreferred", 1));
        } else if ("ACTION_START_RECORD".equals(action)) {
            startRecord();
        } else if ("ACTION_STOP_RECORD".equals(action)) {
            stopRecord();
        } else if ("ACTION_STOP_FG_SERV".equals(action)) {
            stopVoice();
            // The notification is removed along with the foreground state, and then the service
            // stops itself.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
        // With START_NOT_STICKY the system does not recreate a killed service, so audio restarts
        // only on a new command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopVoice also finishes any open recording, so a destroyed service still leaves a .wav
        // behind.
        stopVoice();
        super.onDestroy();
    }

    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not add a second one, so this runs on
        // every start. LOW importance posts without sound.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Microphone", NotificationManager.IMPORTANCE_LOW));
        // Tapping the notification opens MyActivity. FLAG_IMMUTABLE is required for PendingIntents
        // on recent Android releases.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MyActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Microphone is on")
                .setSmallIcon(R.drawable.microphone_on4)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Returns the last device of the given type, or null when none is present.
     */
    private AudioDeviceInfo findDevice(int flags, int type) {
        AudioDeviceInfo audioDeviceInfo = null;
        for (AudioDeviceInfo deviceInfo : am.getDevices(flags)) {
            // There is no break, so when several devices share a type the last one listed wins.
            if (deviceInfo.getType() == type) audioDeviceInfo = deviceInfo;
        }
        return audioDeviceInfo;
    }

    private void startVoice(int audioInPreferred) {
        // A start while already running is ignored, so at most one recorder, track and thread
        // exist.
        if (isLoudSpeakerOn) return;
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Both ends use one size, the larger of the two minimums, so every read fits a single
        // write. For example, minimums of 3584 and 7104 bytes give 7104 for the recorder, the
        // track and the loop buffer.
        int bufferSize = Math.max(
                AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_IN_CHANNEL, RECORDER_AUDIO_ENCODING),
                AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_OUT_CHANNEL, RECORDER_AUDIO_ENCODING));

        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RECORDER_SAMPLERATE,
                RECORDER_IN_CHANNEL, RECORDER_AUDIO_ENCODING, bufferSize);
        if (AcousticEchoCanceler.isAvailable()) {
            canceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
            // create can return null even when isAvailable is true. The effect is bound to the
            // recorder's session id, so it processes the captured audio.
            if (canceler != null) canceler.setEnabled(true);
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(recorder.getAudioSessionId());
            if (ns != null) ns.setEnabled(true);
        }
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, RECORDER_SAMPLERATE, RECORDER_OUT_CHANNEL,
                RECORDER_AUDIO_ENCODING, bufferSize, AudioTrack.MODE_STREAM);

        // the wired-headset mic when one is plugged, else the built-in mic
        AudioDeviceInfo input = findDevice(AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        if (input == null) input = findDevice(AudioManager.GET_DEVICES_INPUTS, AudioDeviceInfo.TYPE_BUILTIN_MIC);
        if (input != null) recorder.setPreferredDevice(input);
        // An audioInPreferred of 2 selects wired headphones, and any other value selects Bluetooth
        // A2DP. If no device matches, no preference is set and the system routes the output.
        AudioDeviceInfo output = findDevice(AudioManager.GET_DEVICES_OUTPUTS, audioInPreferred == 2
                ? AudioDeviceInfo.TYPE_WIRED_HEADPHONES : AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        if (output != null) audioTrack.setPreferredDevice(output);

        // The flag is set before the thread starts, because otherwise the loop would see false and
        // exit at once.
        isLoudSpeakerOn = true;
        recorder.startRecording();
        audioTrack.play();
        // This buffer is reused for every read, and from here on only the voice thread uses it.
        final byte[] buffer = new byte[bufferSize];
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isLoudSpeakerOn) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    // read returns 0 or a negative error code when it gets no data. Only positive
                    // counts are forwarded, and exactly that many bytes go to both the track and
                    // the file.
                    if (read > 0) {
                        audioTrack.write(buffer, 0, read);
                        // This does nothing unless a recording is open, so monitoring runs with or
                        // without recording.
                        writePCM(buffer, read);
                    }
                }
            }
        }, "Voice Thread");
        playbackThread.start();
    }

    private void stopVoice() {
        // The recording is finished first. Any later write from the voice thread finds pcmOutput
        // null and is dropped.
        stopRecord();
        isLoudSpeakerOn = false;
        if (playbackThread != null) {
            try {
                // Joining makes sure no read or write is still running when recorder and
                // audioTrack are stopped and released below.
                playbackThread.join();
            } catch (InterruptedException e) {}
            playbackThread = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
        if (audioTrack != null) {
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
        if (canceler != null) {
            canceler.release();
            canceler = null;
        }
        if (ns != null) {
            ns.release();
            ns = null;
        }
    }

    private synchronized void writePCM(byte[] buffer, int length) {
        // Sharing the monitor with startRecord and stopRecord means a buffer is never written into
        // a stream that is being closed.
        if (pcmOutput == null) return;
        try {
            pcmOutput.write(buffer, 0, length);
        } catch (IOException e) {}
    }

    private synchronized void startRecord() {
        // The call is ignored when the mic is off or a recording already runs. Both files take one
        // timestamp name in yyyyMMdd_HHmmss form, so the .pcm and its .wav pair up.
        if (!isLoudSpeakerOn || pcmOutput != null) return;
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File folder = getRecordFolder(this);
        writePCMFileName = new File(folder, name + ".pcm").getPath();
        writeWAVFileName = new File(folder, name + ".wav").getPath();
        try {
            // If opening fails, pcmOutput stays null, so nothing is recorded and stopRecord
            // returns at once.
            pcmOutput = new FileOutputStream(writePCMFileName);
        } catch (IOException e) {}
    }

    /**
     * Ends the recording: the .pcm gets a 44-byte RIFF/WAVE header (mono, 16 bit) as a .wav and is
     * then removed.
     */
    private synchronized void stopRecord() {
        if (pcmOutput == null) return;
        File pcm = new File(writePCMFileName);
        try {
            pcmOutput.close();
            // The length is taken after close, so every byte already written is counted.
            int dataLength = (int) pcm.length();
            // RIFF stores its integers little-endian.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The fields in order are: the RIFF size (36 plus data, covering the bytes after the
            // first 8), a 16-byte fmt chunk, format 1 (PCM), 1 channel, the sample rate, a byte
            // rate of 44100 × 2 = 88200, block align 2, 16 bits, and the data size. One second of
            // audio gives a data size of 88200 and a RIFF size of 88236.
            header.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes())
                    .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(RECORDER_SAMPLERATE).putInt(RECORDER_SAMPLERATE * 2)
                    .putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(dataLength);
            try (FileOutputStream wav = new FileOutputStream(writeWAVFileName)) {
                wav.write(header.array());
                // The raw samples follow the header unchanged.
                Files.copy(pcm.toPath(), wav);
            }
        } catch (IOException e) {}
        // The stream is cleared and the .pcm deleted whether or not the .wav was written.
        pcmOutput = null;
        pcm.delete();
    }
}
