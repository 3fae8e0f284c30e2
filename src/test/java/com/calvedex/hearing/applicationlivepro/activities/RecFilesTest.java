/*
 * Checks the recordings screen against files placed in the voices folder under external storage:
 * rows grouped under one header per day, and the empty view when there are no files. The files are
 * empty; only their names and last-modified times matter to the list. Rows are read back from the
 * RecyclerView's visible children, and a row with no time view counts as a header.
 */
package com.calvedex.hearing.applicationlivepro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.calvedex.hearing.applicationlivepro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecFilesTest {

    private static void recording(File voices, String name, Calendar when) throws Exception {
        File file = new File(voices, name);
        // createNewFile returns false if the file already exists, so every name must differ.
        assertTrue(file.createNewFile());
        // The last-modified time is what puts a file under a day and gives its shown time.
        assertTrue(file.setLastModified(when.getTimeInMillis()));
    }

    /** The texts of each row on screen, a row's texts joined by a space. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Only the children laid out right now are read, so the test keeps the list short enough
        // to fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.name)).getText().toString();
            TextView time = row.findViewById(R.id.time);
            // Header rows have no time view, so they give only their text.
            rows.add(time == null ? text : text + " " + time.getText());
        }
        return rows;
    }

    @Test
    public void listsRecordingsUnderOneHeaderPerDay() throws Exception {
        File voices = new File(Environment.getExternalStorageDirectory(), "voices");
        // mkdirs returns false if the folder already exists, so the test must start without it.
        assertTrue(voices.mkdirs());
        Calendar today = Calendar.getInstance();
        // Only the hour and minute change, so the file stays on today's date and should show as
        // 09:05 AM in 12-hour form.
        today.set(Calendar.HOUR_OF_DAY, 9);
        today.set(Calendar.MINUTE, 5);
        recording(voices, "AAAAAAudioRecord.wav", today);
        Calendar before = Calendar.getInstance();
        // Two files share one earlier day and time, so they must fall under a single header.
        before.set(2024, Calendar.MARCH, 5, 14, 30);
        recording(voices, "BBBBBAudioRecord.wav", before);
        recording(voices, "CCCCCAudioRecord.wav", before);

        RecFiles activity = Robolectric.buildActivity(RecFiles.class).setup().get();
        // Runs the tasks queued on the main looper, so rows posted after setup are bound before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // The days may come in any order; each header is followed by that day's files.
        Map<String, List<String>> days = new HashMap<>();
        String header = null;
        for (String row : rows(list)) {
            // Every file name contains AudioRecord and no header text does, which is how the loop
            // tells the rows apart; a file row before any header would throw a
            // NullPointerException.
            if (row.contains("AudioRecord")) {
                days.get(header).add(row);
            } else {
                header = row;
                days.put(header, new ArrayList<String>());
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Today", "05 Mar 2024")), days.keySet());
        assertEquals(Arrays.asList("AAAAAAudioRecord.wav 09:05 AM"), days.get("Today"));
        // Compared as sets, since files from the same day may come in any order.
        assertEquals(new HashSet<>(Arrays.asList("BBBBBAudioRecord.wav 02:30 PM", "CCCCCAudioRecord.wav 02:30 PM")),
                new HashSet<>(days.get("05 Mar 2024")));
    }

    @Test
    public void emptyFolderShowsTheEmptyViewAndBackCloses() {
        // No voices folder exists in this test, so the list starts empty.
        RecFiles activity = Robolectric.buildActivity(RecFiles.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.my_recycler_view).getVisibility());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("My Recordings", toolbar.getTitle().toString());
        // The toolbar's navigation button is its ImageButton child; clicking it must finish the
        // screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
