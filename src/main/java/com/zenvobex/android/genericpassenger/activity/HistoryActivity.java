/*
 * Shows the user's past trips as a paged list. Each onResume clears the list and requests page 0
 * from dS.getOperationHistory; scrolling to the bottom requests the next page, and the
 * loadingItems flag allows at most one request at a time. Each returned row is parsed with Gson
 * into a HistoryItem and appended to the adapter. Tapping an item opens HistoryDetailActivity for
 * a result, and a matching answer closes this screen.
 */
package com.zenvobex.android.genericpassenger.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.genericpassenger.R;
import com.zenvobex.android.genericpassenger.views.Sidebar;
import com.google.gson.Gson;

import java.util.ArrayList;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryActivity extends UserFragmentActivity {
    /**
     * Serves as both the request code and the expected result code (1000) for the detail screen.
     */
    public static int RESEND_TRIP_RESULT_CODE = 1000;

    @Inject.Content
    public ListView list;

    @Inject.Content
    public TextView emptyList;

    protected ArrayAdapter<HistoryItem> adapter;

    /**
     * Next page to request; it advances only after a page parses without error, so a failed page
     * is requested again.
     */
    protected int page = 0;

    protected boolean loadingItems = false;

    protected Sidebar sidebar;

    protected Menu optionsMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset before super.onCreate, and set back to true only when this screen closes on the
        // detail screen's answer.
        GO_TO_SPLASH_ON_RESTART = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        final ArrayList<HistoryItem> items = new ArrayList<HistoryItem>();

        // ArrayAdapter keeps the items list as its backing list, so items.get(position) and
        // adapter.add or clear refer to the same rows.
        this.adapter = new ArrayAdapter<HistoryItem>(this, R.layout.history_item, R.id.history_item_title, items) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates history_item and fills the title with item.toString();
                // the lines below replace that text with the origin street.
                View view = super.getView(position, convertView, parent);

                TextView title = (TextView) view.findViewById(R.id.history_item_title);
                TextView subtitle = (TextView) view.findViewById(R.id.history_item_subtitle);
                ImageView image = (ImageView) view.findViewById(R.id.history_item_image);

                HistoryItem item = items.get(position);

                title.setText(item.getPlaceFrom().getStreet());
                subtitle.setText(item.getCreatedDate());

                int typeDrawable;
                switch (item.getType()) {
                case CORPORATE:
                    typeDrawable = R.drawable.ic_history_corporate;
                    break;
                case SCHEDULED:
                    typeDrawable = R.drawable.ic_history_scheduled;
                    break;
                // Any type other than corporate or scheduled gets the regular icon.
                default:
                    typeDrawable = R.drawable.ic_history_regular;
                }

                image.setImageResource(typeDrawable);

                return view;
            }

        };

        this.list.setAdapter(adapter);
        this.list.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Stays 0, so the test below holds whenever the first visible row is past the top.
            public int lastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if (lastFirstVisibleItem < firstVisibleItem) {
                    // Example: first visible 12, 8 visible and 20 total gives 20 >= 20, so the
                    // next page loads; getHistoryItems ignores the call while a page is loading.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                        getHistoryItems();
                    }
                }
                if (lastFirstVisibleItem >= firstVisibleItem) {
                    if ((firstVisibleItem == 0) && (page != 1)) {
                    }
                }
            }
        });
        this.list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryItem item = adapter.getItem(position);

                Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
                intent.putExtra("historyItem", item);
                HistoryActivity.this.startActivityForResult(intent, RESEND_TRIP_RESULT_CODE);
            }

        });

        this.sidebar = getSidebar();
    }

    /**
     * Skipped while a request is running, so a response still in flight is not appended to a list
     * that has just been cleared with page reset.
     */
    protected void reloadHistoryItems() {
        if (this.loadingItems) {
            return;
        }
        this.adapter.clear();
        this.page = 0;

        this.getHistoryItems();
    }

    protected void getHistoryItems() {
        if (!this.loadingItems) {
            showSpinner();
            this.loadingItems = true;
            // The page number is sent as a string, and each response's rows go to the end of the
            // list.
            dS.getOperationHistory(String.valueOf(this.page), new Async.Observer<JSONObject>() {

                @Override
                public void onResult(JSONObject result) {
                    try {
                        JSONArray rows = result.getJSONArray("rows");

                        // Rows added before an exception stay in the list, and the catch leaves
                        // page unchanged so the next call fetches that page again.
                        for (int i = 0; i <= rows.length() - 1; i++) {
                            JSONObject row = (JSONObject) rows.get(i);
                            adapter.add(new Gson().fromJson(row.toString(), HistoryItem.class));
                        }

                        // The empty-state text shows only when the adapter holds no items at all,
                        // not merely when this page was empty.
                        emptyList.setVisibility((adapter.getCount() > 0) ? View.GONE : View.VISIBLE);

                        loadingItems = false;
                        page++;
                    } catch (Exception e) {
                        emptyList.setVisibility((adapter.getCount() > 0) ? View.GONE : View.VISIBLE);
                        loadingItems = false;
                        e.printStackTrace();
                    }
                    hideSpinner();
                }

                @Override
                public void onError(Throwable error) {
                    // page is left unchanged, so the next scroll or resume asks for the same page.
                    emptyList.setVisibility(View.VISIBLE);
                    loadingItems = false;
                    Log.i("RESULT", "NOK");
                    hideSpinner();
                }

            });
        }

    }

    @Override
    public void onBackPressed() {
        // Back closes an open sidebar first and leaves the screen only when the sidebar is hidden.
        if (this.sidebar.isVisible()) {
            this.sidebar.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The detail screen answering with the same code 1000 makes this screen set
        // GO_TO_SPLASH_ON_RESTART and finish.
        if (requestCode == RESEND_TRIP_RESULT_CODE && resultCode == RESEND_TRIP_RESULT_CODE) {
            GO_TO_SPLASH_ON_RESTART = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        // This also does the first load, since onCreate only sets up an empty list.
        super.onResume();
        reloadHistoryItems();
    }
}
