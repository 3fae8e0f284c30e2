/*
 * Lists the recordings in the "voices" folder on external storage, grouped under one header per
 * day, with the newest day and the newest file first. getFiles reads the folder once. It fills
 * per-file lists of path, name, time and day, plus an ordered set of the distinct days. getList
 * then turns these into a flat list of header and content items for HisAdapter. getFiles must run
 * before getList, because getList reads newList and the lists that getFiles creates.
 */
package com.calvedex.hearing.applicationlivepro.activities;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.calvedex.hearing.applicationlivepro.R;
import com.calvedex.hearing.applicationlivepro.adpt.HisAdapter;
import com.calvedex.hearing.applicationlivepro.change.FileUtil;
import com.calvedex.hearing.applicationlivepro.change.RVEmptyObserver;
import com.calvedex.hearing.applicationlivepro.types.ContentItem;
import com.calvedex.hearing.applicationlivepro.types.Header;
import com.calvedex.hearing.applicationlivepro.types.Items;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class RecFiles extends AppCompatActivity {

    RecyclerView recyclerView;
    HisAdapter adapter;
    /**
     * Per-file lists are filled in one pass by getFiles and read by getList at the same index i;
     * after the reversal, index 0 is the most recently modified file.
     */
    List<String> aaRecords;
    List<String> aaFileName;
    List<String> aaCreationTime;
    /**
     * Holds the distinct day strings in the order they were first seen; the LinkedHashSet drops
     * repeats but keeps that order, which a plain HashSet would not.
     */
    HashSet<String> aaHeaderDate;
    List<String> aaCreationDate;
    File path;
    TextView empty;
    /**
     * Holds the distinct days, newest first, one header per entry; it is empty when the folder
     * cannot be listed, so getList then returns an empty list.
     */
    List<String> newList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.files);

        setToolbar();
        recyclerView = findViewById(R.id.my_recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        empty = findViewById(R.id.empty);
        // Must run before getList, since it creates newList and the per-file lists that getList
        // iterates.
        getFiles();
        adapter = new HisAdapter(getList(), this);
        recyclerView.setAdapter(adapter);

        new RVEmptyObserver(recyclerView, empty);
    }

    private void getFiles() {
        // The dialog is shown and dismissed within this one call, which runs on the main thread
        // from onCreate.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting Recordings...");
        progressDialog.show();
        String dirPath;

        dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator +
                "voices";

        File directory = new File(dirPath);

        // mkdir creates only the last folder, and its result is not checked; a new empty folder
        // lists as an empty array, giving no headers.
        if (!directory.exists()) {
            directory.mkdir();
        }

        // listFiles returns null if the path is not a readable directory, which leads to the else
        // branch and an empty newList.
        final File[] files = directory.listFiles();
        aaRecords = new ArrayList<>();
        aaFileName = new ArrayList<>();
        aaCreationTime = new ArrayList<>();
        aaHeaderDate = new LinkedHashSet<>();
        aaCreationDate = new ArrayList<>();
        if (files != null) {
            // Oldest first, so that the reversals below list the newest day and file first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(a.lastModified(), b.lastModified());
                }
            });
            for (File file : files) {
                Uri uri = Uri.fromFile(file);
                try {
                    path = FileUtil.from(this, uri);
                } catch (IOException e) {
                    Log.e("path", e.toString());
                }

                try {
                    String str_song_name = dirPath + File.separator + file.getName();
                    String str_song_name_new = file.getName();
                    aaRecords.add(str_song_name);
                    Date lastModDate = new Date(file.lastModified());
                    // Both patterns use the default locale; the day pattern must match the one in
                    // getList, because headers and items are paired by comparing these strings.
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm aa");
                    String time = sdf.format(lastModDate);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
                    String currentDateTimeString = sdf1.format(lastModDate);
                    aaCreationTime.add(time);
                    aaCreationDate.add(currentDateTimeString);
                    // The set keeps one entry per day, so two files from the same day produce a
                    // single header, in the order of the files.
                    aaHeaderDate.add(currentDateTimeString);
                    aaFileName.add(str_song_name_new);
                } catch (Exception e) {
                    Log.e("files", e.toString());
                }
            }
            // Copied into a list so it can be reversed; the four per-file lists are reversed
            // together, so index i still names the same file in each.
            newList = new ArrayList<>(aaHeaderDate);
            Collections.reverse(aaRecords);
            Collections.reverse(aaFileName);
            Collections.reverse(aaCreationTime);
            Collections.reverse(aaCreationDate);
            Collections.reverse(newList);
            progressDialog.dismiss();
        } else {
            newList = new ArrayList<>();
            progressDialog.dismiss();
        }
    }

    private ArrayList<Items> getList() {
        ArrayList<Items> results = new ArrayList<>();
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd MMM yyyy");
        // Today's date uses the same pattern as the stored day strings, so the header whose day
        // equals it reads Today.
        String todayDate = sdf1.format(Calendar.getInstance().getTime());
        // For each day, a header is added, followed by every file of that day in list order,
        // newest first. For example, three files, two from one day and one from the day before,
        // give header, item, item, header, item: five entries. The inner loop scans all files for
        // each day, so the work is days times files.
        for (int k = 0; k < newList.size(); k++) {
            Header header = new Header();
            if (newList.get(k).equalsIgnoreCase(todayDate)) {
                header.setHeader("Today");
            } else {
                header.setHeader(newList.get(k));
            }

            results.add(header);
            for (int i = 0; i < aaRecords.size(); i++) {
                if (aaCreationDate.get(i).equalsIgnoreCase(newList.get(k))) {
                    ContentItem one = new ContentItem();
                    one.setName(aaFileName.get(i));
                    one.setCreationTime(aaCreationTime.get(i));
                    one.setCreationDate(aaCreationDate.get(i));
                    results.add(one);
                }
            }
        }

        return results;

    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Without a toolbar in the layout, the title and back arrow are skipped; the back arrow
        // otherwise just finishes this activity.
        if (toolbar != null) {
            toolbar.setTitle("My Recordings");
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }
}
