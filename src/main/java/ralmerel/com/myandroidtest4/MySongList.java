/*
 * Queries the media store for music, shows the titles in a ListView and plays the tapped entry
 * with a single MediaPlayer. titles and uris are parallel lists: one index holds a title and its
 * URI, and the click position indexes both. playingPosition records which row is audible, or -1
 * when none. A second tap on the same row therefore stops it, while a tap on another row switches
 * to that row. A subclass overrides loadList to fill the same lists and then calls showList.
 */
package ralmerel.com.myandroidtest4;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the songs on the device and plays the one tapped. Tapping the one that plays stops it.
 * MyRecordListActivity lists the recordings on the same screen.
 */
public class MySongList extends Activity {
    private static final int READ_AUDIO_REQUEST = 201;
    /**
     * These are package-private so a subclass's loadList can append to them.
     */
    final List<String> titles = new ArrayList<>();
    final List<Uri> uris = new ArrayList<>();
    private ListView lv_songs;
    private MediaPlayer mp = null;
    /**
     * It stays -1 while nothing plays. play sets it only after start, and stopPlaying resets it.
     */
    private int playingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        lv_songs = findViewById(R.id.lv_songs);
        lv_songs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is read before stopPlaying, because stopPlaying resets playingPosition to
                // -1. With row 3 playing, tapping row 3 only stops it, while tapping row 5 stops
                // row 3 and starts row 5.
                boolean wasPlaying = position == playingPosition;
                stopPlaying();
                if (!wasPlaying) play(position);
            }
        });
        loadList();
    }

    /**
     * Reads the music of the media store once the read permission is granted, else asks for it.
     */
    void loadList() {
        // From Android 13 (TIRAMISU) audio is read under READ_MEDIA_AUDIO rather than the storage
        // permission, so the check uses the one that applies to the running release.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            // It returns with an empty list. onRequestPermissionsResult calls loadList again once
            // the grant arrives.
            requestPermissions(new String[]{permission}, READ_AUDIO_REQUEST);
            return;
        }
        // Only rows flagged as music are returned, sorted by title. Column 0 is _ID and column 1
        // is TITLE, in the projection's order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " = ?", new String[]{"1"}, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(1));
                // Appending the row id to the collection URI gives a content URI that MediaPlayer
                // opens through setDataSource(Context, Uri).
                uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }
        showList();
    }

    void showList() {
        lv_songs.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was cancelled, so the length is checked before
        // index 0 is read.
        if (requestCode == READ_AUDIO_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadList();
        }
    }

    private void play(int position) {
        mp = new MediaPlayer();
        try {
            mp.setDataSource(this, uris.get(position));
            // prepare runs synchronously. If it throws, the player is released and playingPosition
            // stays -1, so the row counts as not playing.
            mp.prepare();
        } catch (IOException e) {
            mp.release();
            mp = null;
            return;
        }
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                // When a track ends, the row resets, so the next tap on it plays again instead of
                // stopping.
                stopPlaying();
            }
        });
        mp.start();
        playingPosition = position;
    }

    private void stopPlaying() {
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
        playingPosition = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing the player here keeps audio from playing on after the screen is destroyed.
        stopPlaying();
    }
}
