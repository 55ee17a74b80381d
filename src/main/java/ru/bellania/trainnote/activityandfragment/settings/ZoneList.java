/*
 * Sorts every TimeZone id by raw offset and then by id, and shows each as "GMT±hh:mm  id". A tap
 * returns the id at that position in the "timezone" extra and finishes the activity. ids and names
 * are built in the same order, so a list position indexes both.
 */
package ru.bellania.trainnote.activityandfragment.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import ru.bellania.trainnote.R;

/**
 * Lists the time-zone ids, ordered by offset, and returns the chosen id in the extra "timezone".
 */
public class ZoneList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Выберите часовой пояс");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final List<String> ids = new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs()));
        Collections.sort(ids, (a, b) -> {
            // Raw offset ignores daylight saving, so zones are ordered by standard offset. Equal
            // offsets fall back to comparing the id strings.
            int byOffset = Integer.compare(TimeZone.getTimeZone(a).getRawOffset(), TimeZone.getTimeZone(b).getRawOffset());
            return byOffset != 0 ? byOffset : a.compareTo(b);
        });
        List<String> names = new ArrayList<>();
        for (String id : ids) {
            names.add(String.format("GMT%s  %s", getOffsetText(TimeZone.getTimeZone(id).getRawOffset()), id));
        }

        ListView listView = findViewById(R.id.zone_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // ids.get(position) matches the tapped row because names was filled from ids in order.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("timezone", ids.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
    }

    private static String getOffsetText(int offset) {
        // Works on the absolute value and takes the sign from offset. For example, -12600000 ms
        // gives 210 minutes, which becomes "-03:30".
        int minutes = Math.abs(offset) / 60000;
        return String.format("%s%02d:%02d", offset < 0 ? "-" : "+", minutes / 60, minutes % 60);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes the screen without calling setResult, so the caller receives RESULT_CANCELED.
        finish();
        return true;
    }
}
