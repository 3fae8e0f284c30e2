/*
 * Shows a list of preset names passed in by the caller and returns the one tapped. The caller's
 * list is both the adapter's data and the lookup for the result, so a row's position maps straight
 * to the entry that was sent.
 */
package com.calvedex.hearing.applicationlivepro.Eqlzr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calvedex.hearing.applicationlivepro.R;

import java.util.List;

/**
 * Lists the equalizer's preset names ("stringList") and returns the picked one as "preset" with
 * its index as "position".
 */
public class Equaliser extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equaliser);
        // Unchecked cast: the caller must put a serializable List of strings under this key.
        final List<String> presets = (List<String>) getIntent().getSerializableExtra("stringList");
        ListView presetList = findViewById(R.id.presetList);
        presetList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, presets));
        presetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("preset", presets.get(position));
                data.putExtra("position", position);
                // The result is set before finish() so the caller receives it with RESULT_OK;
                // leaving with Back instead gives RESULT_CANCELED and no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
