/*
 * Fills the history list from getScheduledOperations instead of the history call, one page at a
 * time, through the page counter and loadingItems flag that HistoryActivity owns.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.os.Bundle;
import android.view.View;

import com.zenvobex.android.genericpassenger.R;
import com.google.gson.Gson;

import me.android.tools.reflect.Async;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history list filled with the passenger's scheduled trips.
 */
public class ScheduledActivity extends HistoryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivityTitleId = R.string.sherlock_menu_name_list_programmed_trip;
        emptyList.setText(R.string.empty_scheduled);
    }

    @Override
    protected void getHistoryItems() {
        // A call made while a page is still loading does nothing, so the same page is not
        // requested twice.
        if (!this.loadingItems) {
            showSpinner();
            this.loadingItems = true;
            dS.getScheduledOperations(String.valueOf(this.page), new Async.Observer<JSONObject>() {

                @Override
                public void onResult(JSONObject result) {
                    try {
                        JSONArray rows = result.getJSONArray("rows");
                        for (int i = 0; i < rows.length(); i++) {
                            // Each row is turned into a HistoryItem with Gson, so the row's field
                            // names must match that class.
                            adapter.add(new Gson().fromJson(rows.getJSONObject(i).toString(), HistoryItem.class));
                        }
                        // The empty notice stays hidden once any item is in the list, even when a
                        // later page brings no rows.
                        emptyList.setVisibility(rows.length() > 0 || !adapter.isEmpty() ? View.GONE : View.VISIBLE);
                        // The page advances only after a reply that could be read, so a failed
                        // load asks for the same page next time.
                        page++;
                    } catch (Exception e) {
                        emptyList.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                    }
                    // The flag is cleared on each path, including errors, so later loads are not
                    // blocked.
                    loadingItems = false;
                    hideSpinner();
                }

                @Override
                public void onError(Throwable error) {
                    emptyList.setVisibility(View.VISIBLE);
                    loadingItems = false;
                    hideSpinner();
                }
            });
        }
    }
}
