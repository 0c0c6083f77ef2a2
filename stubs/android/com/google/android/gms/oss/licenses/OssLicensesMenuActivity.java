/*
 * Stand-in for Google's oss-licenses screen (com.google.android.gms:play-services-oss-licenses),
 * which no registry serves. It lists the open-source libraries that the app ships with and their
 * licences, one "library: licence" line each, read from the app's raw resource
 * third_party_licenses, as the real screen reads the file that its build plugin writes.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {

    private static String activityTitle;

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) setTitle(activityTitle);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, readLicences()));
        setContentView(list);
    }

    private List<String> readLicences() {
        List<String> lines = new ArrayList<>();
        int id = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        if (id == 0) return lines;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getResources().openRawResource(id), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) lines.add(line.trim());
            }
        } catch (IOException e) {
            // An unreadable file shows an empty list.
        }
        return lines;
    }
}
