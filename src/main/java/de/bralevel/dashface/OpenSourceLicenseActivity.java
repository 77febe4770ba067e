/*
 * Turns the fixed name and licence table into one map per library and shows them in a ListView,
 * through a SimpleAdapter with the platform's two-line row layout.
 */
package de.bralevel.dashface;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the open source libraries the app is built with, each with its licence.
 */
public class OpenSourceLicenseActivity extends BaseActivity {

    private static final String APACHE_2 = "Apache License 2.0";

    /**
     * Each entry must hold exactly two strings, the library name at index 0 and its licence at
     * index 1; onCreate reads both without checks.
     */
    private static final String[][] LIBRARIES = {
            {"AndroidX (AppCompat, Fragment, Core, Preference, Room, RecyclerView, ...)", APACHE_2},
            {"Material Components for Android", APACHE_2},
            {"Kotlin Standard Library, kotlinx.coroutines", APACHE_2},
            {"Jackson", APACHE_2},
            {"OkHttp, Okio, Retrofit", APACHE_2},
            {"Gson", APACHE_2},
            {"Guava", APACHE_2},
            {"Apache Commons Lang", APACHE_2},
            {"Joda-Time", APACHE_2},
            {"jsoup", "MIT License"},
            {"Simple XML", APACHE_2},
            {"Zip4j", APACHE_2},
            {"AppAuth for Android", APACHE_2},
            {"Cropper", APACHE_2},
            {"LobsterPicker", APACHE_2},
            {"ZXing, ZXing Android Embedded", APACHE_2},
            {"NDEF Tools for Android", APACHE_2},
            {"JCIFS", "GNU Lesser General Public License 2.1"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.open_source_licenses);

        // One map per row, in table order, so the list shows the libraries as listed here.
        List<Map<String, String>> rows = new ArrayList<>();
        for (String[] library : LIBRARIES) {
            Map<String, String> row = new HashMap<>();
            // The keys name and licence must match the from array given to the SimpleAdapter
            // below.
            row.put("name", library[0]);
            row.put("licence", library[1]);
            rows.add(row);
        }

        ListView listView = new ListView(this);
        // Maps name to the upper line text1 and licence to the lower line text2, pairing the two
        // arrays by position.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "licence"}, new int[]{android.R.id.text1, android.R.id.text2}));
        setContentView(listView);
    }
}
