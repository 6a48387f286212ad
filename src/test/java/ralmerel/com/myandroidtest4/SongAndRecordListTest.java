/*
 * Tests the song list and the record list screens against controlled media sources.
 * MediaStoreStandIn is registered under the media store authority, so the song screen's query
 * returns two fixed rows. ShadowMediaPlayer gives every source a 1000 ms duration, and the create
 * listener records each new MediaPlayer. That lets tap return the player a click just made, so
 * tests can check its data source and its state changes.
 */
package ralmerel.com.myandroidtest4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongAndRecordListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created during the test, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    /** The device's media store, holding two songs. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Rows are built against the caller's projection, and MatrixCursor rejects a row whose
            // value count differs from its column count, so the query must ask for exactly two
            // columns, the id and then the title.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7, "Alpha"});
            cursor.addRow(new Object[]{9, "Beta"});
            return cursor;
        }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    @Before
    public void setUp() {
        // A duration of 1000 ms lets a player reach completion once the main looper is advanced by
        // more than a second.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private static ListView list(Activity activity) {
        ListView list = activity.findViewById(R.id.lv_songs);
        // Lays out the adapter's items so that counts, item lookups and item clicks work on the
        // list.
        shadowOf(list).populateItems();
        return list;
    }

    private MediaPlayer tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // Assumes the click created a new player; otherwise it returns the previous one.
        return players.get(players.size() - 1);
    }

    @Test
    public void songListShowsTheSongsAndPlaysTheTappedOne() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        ListView songs = list(Robolectric.buildActivity(MySongList.class).setup().get());
        assertEquals(2, songs.getCount());
        assertEquals("Alpha", songs.getItemAtPosition(0));
        assertEquals("Beta", songs.getItemAtPosition(1));

        MediaPlayer player = tap(songs, 1);
        assertTrue(player.isPlaying());
        // Row 1 has id 9, so the tapped song plays from the media store URI ending in /9.
        assertEquals(DataSource.toDataSource(app, Uri.parse("content://media/external/audio/media/9")),
                shadowOf(player).getDataSource());
        MediaPlayer other = tap(songs, 0);
        // Tapping another song releases the one playing, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(other.isPlaying());
        // Two seconds is past the 1000 ms duration, so the player completes and is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(other).getState());
    }

    @Test
    public void songListAsksForThePermissionAndStaysEmptyWithout() {
        MySongList activity = Robolectric.buildActivity(MySongList.class).setup().get();
        // Without the permission the list stays empty and the screen asks for READ_MEDIA_AUDIO.
        assertEquals(0, list(activity).getCount());
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Robolectric does not answer the request itself, so the result is delivered by hand with
        // request code 201, after which the list reloads with both songs.
        activity.onRequestPermissionsResult(201, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, list(activity).getCount());
    }

    @Test
    public void recordListShowsTheWavFilesNewestFirstAndATapPlaysOrStops() throws Exception {
        File folder = MyVoiceForegroundService.getRecordFolder(app);
        File older = new File(folder, "20261201_100000.wav");
        File newer = new File(folder, "20261202_100000.wav");
        // The .pcm file must not be listed, so only the two .wav files count.
        assertTrue(older.createNewFile() && newer.createNewFile() && new File(folder, "x.pcm").createNewFile());
        // Modification times and names both put newer first, so the expected order holds under
        // either key.
        older.setLastModified(1000000);
        newer.setLastModified(2000000);
        ListView records = list(Robolectric.buildActivity(MyRecordListActivity.class).setup().get());
        assertEquals(2, records.getCount());
        assertEquals(newer.getName(), records.getItemAtPosition(0));
        assertEquals(older.getName(), records.getItemAtPosition(1));

        MediaPlayer player = tap(records, 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(older)), shadowOf(player).getDataSource());
        // A second tap on the playing item stops it, releasing the player to END.
        shadowOf(records).performItemClick(1);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
