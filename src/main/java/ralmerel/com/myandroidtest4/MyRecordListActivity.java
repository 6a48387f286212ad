/*
 * Fills the lists inherited from MySongList with the .wav files from the recording folder. The
 * inherited tap handling then plays and stops recordings just as it does songs.
 */
package ralmerel.com.myandroidtest4;

import android.net.Uri;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the .wav recordings that MyVoiceForegroundService writes, newest first, and plays them
 * as MySongList plays songs.
 */
public class MyRecordListActivity extends MySongList {

    @Override
    void loadList() {
        File[] files = MyVoiceForegroundService.getRecordFolder(this).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".wav");
            }
        });
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // The arguments are swapped, b before a, so a larger lastModified sorts first. For
                // example, times 200 and 100 give a positive result for (100, 200), which puts the
                // 200 file ahead.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        for (File file : files) {
            titles.add(file.getName());
            // The title and the URI go in at the same index, which is how the tapped position
            // finds its URI.
            uris.add(Uri.fromFile(file));
        }
        showList();
    }
}
