/*
 * Builds the main screen when AndromoActivity.onCreate calls setContentView. Each class name from
 * the main screen's list is turned into its activity's label through the PackageManager, the
 * labels fill a plain ListView, and a tap starts the class name at the tapped position. The
 * classNames field links the two steps, so taps index the same array the titles were built from.
 */
package com.velbevex.quotes.wallpapers;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The main screen: lists the screens of R.array.activity_000_classes by title and opens the one
 * tapped.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < classNames.length; i++) {
            try {
                titles[i] = packageManager.getActivityInfo(new ComponentName(this, classNames[i]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry the package does not declare still gets a row, titled by its class
                // name.
                titles[i] = classNames[i];
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Position i maps to classNames[i] because titles was filled in that same order.
        ActivityLauncher.launch(this, new Intent().setClassName(this, classNames[position]));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}
