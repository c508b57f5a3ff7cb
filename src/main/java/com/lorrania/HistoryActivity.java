/*
 * Shows a scrollable, paged list of history records for one service, fetched from a server, with
 * pull-to-refresh, search and a details dialog for each record. HistoryLoader is kept by the
 * support LoaderManager under id 0. It sends a request carrying the current offset and query,
 * parses the JSON reply, appends each page to the results it holds and hands the activity a copy.
 * The activity swaps that copy into items, which HistoryAdapter draws together with a trailing
 * status row. Scrolling near the end asks the loader for the next page, while refresh and search
 * first call setQuery to restart paging at offset 0 and then force a load.
 */
package com.lorrania;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.HistoryItem;
import com.lorrania.model.Service;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.StatusStyler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, refresh listener, scroll listener and row-click listener, so
 * all list events arrive at the methods below.
 */
public class HistoryActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<HistoryItem>>,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Rows the adapter draws; replaced by each non-empty delivery from the loader and emptied by
     * loadHistory before a refresh or search.
     */
    private ArrayList<HistoryItem> items;
    private HistoryAdapter adapter;
    /**
     * Set by a pull-to-refresh and cleared when a result arrives; only the status row reads it, to
     * blank itself while the refresh spinner shows. It is separate from the loader's own busy
     * flag, which controls paging.
     */
    private boolean loading = false;
    private Service service;
    /**
     * Endpoint for history requests, built once in onCreate and given to the loader when it is
     * created.
     */
    private String historyUrl;
    private DatabaseAccess database;
    /**
     * First visible position and its pixel offset, saved across recreation, applied once in
     * onLoadFinished and then reset to -1. The field starts at 0, so on a fresh start the first
     * delivery scrolls the list to the top once.
     */
    private int restoreSelection;
    private int restoreOffset;
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;

    /**
     * The adapter is an inner class that reads this activity's fields, so it can be built here
     * before onCreate; items must exist first because getCount reads it.
     */
    public HistoryActivity() {
        items = new ArrayList<HistoryItem>();
        adapter = new HistoryAdapter(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //retrieve data from intent
        service = (Service) getIntent().getSerializableExtra("SERV");
        // The service may be absent from the intent; the title then keeps its default and the
        // loader is given an empty service id.
        if (service != null) {
            getSupportActionBar().setTitle(service.getTitle());
        }

        database = new DatabaseAccess(this);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.historyContainer);
        listView = (ListView) findViewById(R.id.lvHistoryList);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setAdapter(adapter);

        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(this, R.color.blue),
                ContextCompat.getColor(this, R.color.green),
                ContextCompat.getColor(this, R.color.orange),
                ContextCompat.getColor(this, R.color.purple));
        swipeRefresh.setOnRefreshListener(this);


        // Without a configured domain the URL is only a slash and the controller path, with no
        // host.
        if (ServerConfig.getDomainName(this) != null) {
            historyUrl = ServerConfig.getDomainName(this) + "/"
                    + CryptoLib.getController();
        } else {
            historyUrl = "/"
                    + CryptoLib.getController();
        }

        // Reuses the loader if one survived a rotation, so onCreateLoader runs only on first
        // creation and a kept loader keeps the historyUrl and service id it was built with.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);

        // Retrieve the SearchView and plug it into SearchManager
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) searchItem.getActionView();

        // Adds the search key to the keyboard and turns off the extracted full-screen editor, so
        // pressing the key submits through onQueryTextSubmit.
        int imeOptions = searchView.getImeOptions() | EditorInfo.IME_ACTION_SEARCH;
        imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        searchView.setImeOptions(imeOptions);

        if (null != searchView) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Collapsing and clearing focus hides the keyboard before the reload; refresh
                    // true lets the search run even while a page is still loading.
                    searchView.setIconified(true);
                    searchView.clearFocus();
                    loadHistory(true, s);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves typing to SearchView's default handling, so the list
                    // changes only on submit.
                    return false;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The service is stored under a different key from the intent extra;
        // onRestoreInstanceState reads it back from this key.
        outState.putSerializable("SER", service);
        // Saves the first visible row and how far its top sits from the list's top, which is
        // negative when it is partly scrolled off. For example, position 14 with top -30 puts row
        // 14 thirty pixels above the edge when restored.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt("position", index);
        outState.putInt("top", top);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            service = (Service) savedInstanceState.getSerializable("SER");
        }
        if (savedInstanceState != null) {
            // A missing key gives -1, which onLoadFinished treats as nothing to restore.
            restoreSelection = savedInstanceState.getInt("position", -1);
            restoreOffset = savedInstanceState.getInt("top", 0);
        } else {
            restoreSelection = -1;
            restoreOffset = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // a screen that turns keeps its loader and the pages it holds
        if (isFinishing()) getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The up arrow and the back key both finish with the same slide-out animation.
            finish(); // close this activity and return to previous activity (if there is any)
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // catch event on system back button press
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so the default back handling never runs.
            finish(); // close this activity and return to previous activity (if there is any)
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {
        // Marks the refresh busy for the status row, then restarts from offset 0 with no query.
        loading = true;
        loadHistory(true, null);
    }

    /**
     * Reloads from the start for a query, where null means none. Without refresh it does nothing
     * while the loader is busy; with refresh it goes ahead, and forceLoad lets AsyncTaskLoader
     * cancel any load that is running.
     */
    public void loadHistory(boolean refresh, String name) {
        if (isLoading() && !refresh)
            return;

        // Emptying the list first shows a blank list instead of stale rows. Because the loader
        // delivers copies, clearing this list leaves the loader's accumulated results untouched.
        items.clear();
        adapter.notifyDataSetInvalidated();

        HistoryLoader loader = (HistoryLoader) getSupportLoaderManager().<ArrayList<HistoryItem>>getLoader(0);
        // setQuery resets the offset to 0, clears accumulated results and marks the loader busy,
        // so the next delivery holds only the first page for the new query.
        loader.setQuery(name);
        reloadLoader();
    }

    private void reloadLoader() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null)
            loader.forceLoad();
    }

    /**
     * With no loader yet this reports busy, which keeps onScroll from requesting pages and lets
     * getCount show a status row for an empty list.
     */
    private boolean isLoading() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null)
            return ((HistoryLoader) loader).isLoading();
        return true;
    }

    /**
     * A page offset of -1 in the loader means the last fetch ended the list; without a loader
     * there is nothing more to fetch.
     */
    private boolean hasMorePages() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null)
            return ((HistoryLoader) loader).hasMorePages();
        return false;
    }

    public boolean isEndOfList() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null)
            return ((HistoryLoader) loader).isEndOfList();
        return false;
    }

    /**
     * Scroll state is unused; paging is decided only in onScroll.
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    /**
     * Runs on every scroll and layout pass and asks for the next page when the last visible row is
     * within one of the end. For example, 20 records plus the status row give a total of 21, and
     * with first visible 12 and 8 visible, 12 + 8 = 20 >= 20 triggers a load. A visible count of
     * zero, as before layout, is ignored, and the busy flag set in onForceLoad stops repeated
     * callbacks from queueing another load.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Ignore event if already loading data or if there are no pages to load
        if (isLoading() || !hasMorePages())
            return;

        // Check if we scrolled to the end, then load the next page
        if (visibleItemCount != 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1)
            reloadLoader();
    }

    @Override
    public Loader<ArrayList<HistoryItem>> onCreateLoader(int id, Bundle args) {
        // Runs only when no loader 0 exists; a missing service is sent as an empty id.
        return new HistoryLoader(this, historyUrl, service != null ? service.getId() : "");
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<HistoryItem>> loader, ArrayList<HistoryItem> data) {

        // An empty delivery leaves items as it was, which after loadHistory is the cleared list,
        // so a search with no hits shows only the status row.
        if (data != null && data.size() > 0) {
            items = data;
        }
        // The delivered copy holds every page so far, so replacing items and notifying redraws the
        // whole accumulated list.
        adapter.notifyDataSetChanged();

        // Restore the saved scroll position once
        if (restoreSelection != -1) {
            listView.setSelectionFromTop(restoreSelection, restoreOffset);
            restoreSelection = -1;
        }
        // Ends the pull-to-refresh state for both the status row and the spinner.
        loading = false;
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Nothing to release: the adapter reads items, which is a copy and not the loader's own list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<HistoryItem>> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // The status row is disabled in the adapter, so a clicked position falls within items; the
        // size check covers an empty list.
        if (items != null && items.size() > 0) {
            showDetails(items.get(position));
        }
    }

    /**
     * Fills a non-cancelable dialog with fields parsed out of the item's display strings; only the
     * Close button dismisses it.
     */
    private void showDetails(HistoryItem item) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sms_details_dialog, null);
        TextView number = (TextView) dialogView.findViewById(R.id.txtNumber);
        TextView type = (TextView) dialogView.findViewById(R.id.txtType);
        TextView amount = (TextView) dialogView.findViewById(R.id.txtAmount);
        TextView cost = (TextView) dialogView.findViewById(R.id.txtCost);
        TextView trxId = (TextView) dialogView.findViewById(R.id.txtTrxId);
        TextView status = (TextView) dialogView.findViewById(R.id.txtStatus);
        TextView dateTime = (TextView) dialogView.findViewById(R.id.txtDateTime);
        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);

        // The title comes from the locally stored title for the item's service and falls back to
        // this screen's service title; with neither, the layout's default text stays.
        database.open();
        String serviceTitle = database.getServiceTitle(item.getService());
        database.close();
        if (serviceTitle != null) {
            dialogTitle.setText(serviceTitle + " Details");
        } else if (service != null) {
            dialogTitle.setText(service.getTitle() + " Details");
        }

        dialog.setView(dialogView);
        try {
            // The number string is split on a space into the number and its type.
            String[] numberParts = item.getNumber().split(" ");
            number.setText(numberParts[0].trim());
            type.setText(numberParts[1].trim());

            // line1 is split on "-" and each half on ":", so "a: 10 - b: 0.5" gives amount "10"
            // and cost "0.5". In the same way, line2 "x: ABC" gives the transaction id "ABC".
            String[] amountParts = item.getLine1().trim().split("-");
            amount.setText(amountParts[0].trim().split(":")[1].trim());
            cost.setText(amountParts[1].trim().split(":")[1].trim());
            dateTime.setText(item.getShowDate());
            StatusStyler.setStatusColor(status, item.getStatus());
            status.setText(item.getStatus());
            String[] trxParts = item.getLine2().trim().split(":");
            trxId.setText(trxParts[1].trim());
        } catch (ArrayIndexOutOfBoundsException e) {
            // Any missing part throws before the remaining fields are set, leaving that field and
            // every later one blank. For example, a number with no space fills only the number,
            // and type, amount, cost, date, status and transaction id stay empty.
            e.printStackTrace();
        }

        dialog.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }


    /**
     * Looks for a bundled PNG named after the item's service, inside the asset folder named by the
     * service string resource. It returns false when no such asset opens, so the caller draws a
     * letter tile instead.
     */
    private boolean loadServiceIcon(ImageView imageView, HistoryItem item) {
        AssetManager assetManager = getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(getResources().getString(R.string.service) + "/" + item.getService() + ".png");
            Drawable draw = Drawable.createFromStream(inputStream, item.getService());
            imageView.setBackgroundDrawable(draw);
            // a recycled row's letter tile would cover the icon
            imageView.setImageDrawable(null);
            inputStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Loads history pages in a background thread.
     */
    private static class HistoryLoader extends AsyncTaskLoader<ArrayList<HistoryItem>> {
        /**
         * The activity passed in; used for the user token and the connectivity check.
         */
        private Context context;
        private String baseUrl;
        private String serviceId;
        private boolean endReached;
        /**
         * Busy flag read by the activity to block extra page loads; it is true from setQuery or
         * onForceLoad until deliverResult or onStopLoading.
         */
        private boolean loading;
        /**
         * Offset sent with the next request. It is 0 after setQuery, grows by the number of
         * records each page brings, and becomes -1 once a fetch ends the list, which hasMorePages
         * reads as no more pages.
         */
        private int page = -1;
        private String query = null;
        /**
         * Every page delivered since the last setQuery or reset, in arrival order; null means
         * nothing has been fetched yet.
         */
        private List<HistoryItem> results;

        public HistoryLoader(Context context, String url, String serviceId) {
            super(context);
            this.context = context;
            this.baseUrl = url;
            this.serviceId = serviceId;
            // Starts at offset 0 with no query and marks the loader busy until the first delivery.
            setQuery(null);
        }

        private void setQuery(String query) {
            endReached = false;
            page = 0;
            loading = true;
            results = null;
            this.query = query;
        }

        /**
         * Runs on the loader's background thread. It builds the request, sends it if the device is
         * online, and turns a VALID reply into items. Every other outcome ends paging by setting
         * endReached and page -1 and returns an empty list.
         */
        public ArrayList<HistoryItem> fetchHistory() {
            loading = true;
            String serverResponse;
            ArrayList<HistoryItem> history = new ArrayList<HistoryItem>();
            // The outer map carries the action, the user token and the inner parameters as JSON;
            // RequestEncoder.encryptMap turns it into one value, which is sent under the default
            // action parameter.
            Map<String, String> params = new HashMap<String, String>();
            params.put(CryptoLib.getAction(), ApiKeys.HISTORY_KEYS[0]);
            params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(context));
            Map<String, String> historyParams = new HashMap<String, String>();
            historyParams.put(ApiKeys.HISTORY_KEYS[1], ApiKeys.HISTORY_KEYS[2]);
            // A null query is sent as an empty string, so the query key is present in every
            // request.
            if (query != null)
                historyParams.put(ApiKeys.QUERY_KEYS[0], query);
            else
                historyParams.put(ApiKeys.QUERY_KEYS[0], "");
            // Sends the record offset, not a page index: after two pages of 20 records it is 40.
            historyParams.put(ApiKeys.HISTORY_KEYS[3], String.valueOf(page));
            params.put(CryptoLib.getParameter(), RequestEncoder.toJson(historyParams));
            String data = RequestEncoder.encryptMap(params);

            HttpRequest request = new HttpRequest();
            request.setUrl(baseUrl);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), data);
            Logger.log("" + page + page);
            if (NetworkUtil.isConnected(context)) {

                Logger.log(request.buildQuery());
                serverResponse = HttpClient.execute(request);
                // a new query reset the paging meanwhile: this page and its offset are not wanted
                if (isLoadInBackgroundCanceled()) return history;

                if (serverResponse != null && !TextUtils.isEmpty(serverResponse)) {
                    Logger.log(serverResponse);
                    // A reply arrived, so the end flag is cleared before its content decides the
                    // outcome.
                    endReached = false;
                    try {
                        JSONObject object = new JSONObject(serverResponse.trim());
                        String responseStatus = object.getString("response");
                        if (responseStatus.equalsIgnoreCase("VALID")) {

                            // The data field holds a JSON string, which is parsed again into an
                            // object with a history array.
                            JSONObject dataObject = new JSONObject(object.getString("data"));
                            JSONArray items = dataObject.getJSONArray("history");
                            if (items.length() > 0) {
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject entry = items.getJSONObject(i);
                                    HistoryItem item = new HistoryItem();
                                    item.setService(entry.getString("service"));
                                    item.setNumber(entry.getString("number"));
                                    item.setLine1(entry.getString("line1"));
                                    item.setLine2(entry.getString("line2"));
                                    item.setStatus(entry.getString("status"));
                                    item.setShowDate(entry.getString("showDate"));
                                    // A null provider is stored as "-1", which the adapter reads
                                    // as no sender and hides that row.
                                    if (!entry.isNull("provider"))
                                        item.setProvider(entry.getString("provider"));
                                    else
                                        item.setProvider("-1");
                                    history.add(item);
                                }
                                // Advances the offset by the records received, for example from 20
                                // to 35 when 15 arrive.
                                page += items.length();
                            } else {
                                // An empty array means the list is complete.
                                endReached = true;
                                page = -1;
                            }
                        } else {
                            // A status other than VALID also ends paging, the same as an empty
                            // page.
                            endReached = true;
                            page = -1;
                        }
                    } catch (JSONException e) {
                        // Malformed JSON ends paging, so scrolling stops asking for more.
                        endReached = true;
                        page = -1;
                        e.printStackTrace();

                    }
                } else {
                    // An empty or null reply ends paging; a later refresh or search resets it
                    // through setQuery.
                    endReached = true;
                    page = -1;
                }
            } else {
                // Being offline also ends paging until a refresh or search restarts it.
                endReached = true;
                page = -1;
            }

            return history;
        }

        @Override
        public void deliverResult(ArrayList<HistoryItem> data) {
            loading = false;
            if (data != null) {
                if (results == null)
                    results = data;
                else
                    results.addAll(data);
            }


            // Delivering a new list keeps the activity's items and the loader's results as
            // separate objects. Then items.clear() in loadHistory cannot wipe the accumulated
            // pages, and later appends do not change the adapter's list. While stopped, results
            // are kept and sent again on restart.
            if (isStarted())
                super.deliverResult(results == null ? null : new ArrayList<HistoryItem>(results));
        }

        @Override
        protected void onForceLoad() {
            // Busy from the request on, so that scrolling asks for no second load meanwhile.
            loading = true;
            super.onForceLoad();
        }

        @Override
        protected void onStartLoading() {
            // If we currently have a result available, deliver it
            // immediately, otherwise start a load.
            if (results != null) {
                // Passing null adds nothing and resends a copy of what is held, as after a
                // rotation.
                deliverResult(null);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Stopping cancels any running fetch and clears the busy flag, so paging is not
            // blocked on restart.
            loading = false;
            cancelLoad();
        }

        @Override
        protected void onReset() {
            // A reset drops the accumulated pages, so the next start fetches again from the
            // current offset.
            super.onReset();

            onStopLoading();
            results = null;
        }

        @Override
        public ArrayList<HistoryItem> loadInBackground() {
            return fetchHistory();
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * endReached is true only when page is -1 and the other way round, so exactly one of
         * hasMorePages and isEndOfList holds once the loader exists.
         */
        public boolean hasMorePages() {
            return page != -1;
        }

        public boolean isEndOfList() {
            return endReached;
        }

    }

    /**
     * Adapter that shows the history list.
     */
    private class HistoryAdapter extends BaseAdapter {
        private Context context;
        /**
         * Material palette used for letter tiles of services with no stored color.
         */
        private ColorGenerator avatarGenerator = ColorGenerator.MATERIAL;
        /**
         * The adapter's own database handle, opened and closed around each color lookup in
         * getView.
         */
        private DatabaseAccess database;


        /**
         * Caches a row's child views. avatarColor is picked once for each inflated row, so a
         * service with no stored color can show different tile colors as rows are recycled.
         */
        private class ViewHolder {
            private int avatarColor;
            private ImageView avatar;
            private TextView number;
            private TextView time;
            private TableRow senderRow;
            private TextView sender;
            private TableRow line1Row;
            private TextView line1;
            private TableRow line2Row;
            private TextView line2;
            private TextView status;
        }

        public HistoryAdapter(Context context) {
            this.context = context;
            this.database = new DatabaseAccess(context);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        /**
         * Because hasMorePages or isEndOfList holds whenever the loader exists, one status row
         * follows the records then; for example, 20 records give a count of 21. Before a loader
         * exists the row appears only while the list is empty.
         */
        @Override
        public int getCount() {
            // Add a status row at the end while loading, when more pages exist or when the end is reached
            return items.size() + (isLoading() && items.size() == 0 || hasMorePages() || isEndOfList() ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Positions past the last record belong to the status row.
         */
        @Override
        public int getItemViewType(int position) {
            return position >= items.size() ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == 0 ? items.get(position) : null;
        }

        /**
         * Ids come from the item's hashCode, and the status row gets -1.
         */
        @Override
        public long getItemId(int position) {
            return getItemViewType(position) == 0 ? items.get(position).hashCode() : -1;
        }


        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                // Status row shown at the end of the list
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }

                // Reads the activity's refresh flag, not the loader's, so during a pull-to-refresh
                // the row is emptied while the spinner shows.
                if (loading) {
                    // While a pull-to-refresh is running, hide the status row contents
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text1).setVisibility(View.GONE);
                } else if (isEndOfList()) {
                    // Nothing more to load
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText(" ");
                    // At the end of the list the text is a single space, so the row stays visible
                    // but blank.
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                } else {
                    // More pages are expected here, so the progress bar and the loading text show.
                    convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText("Loading...");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                }
                return convertView;
            }

            ViewHolder viewHolder;
            // New rows inflate their views and cache them in a holder; recycled rows reuse the
            // holder from the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.sms_logs_list_row, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
                viewHolder.number = (TextView) convertView.findViewById(R.id.txtNumber);
                viewHolder.time = (TextView) convertView.findViewById(R.id.txtShowTime);
                viewHolder.senderRow = (TableRow) convertView.findViewById(R.id.tblSender);
                viewHolder.sender = (TextView) convertView.findViewById(R.id.txtSender);
                viewHolder.line1Row = (TableRow) convertView.findViewById(R.id.tblLine1);
                viewHolder.line1 = (TextView) convertView.findViewById(R.id.txtLine1);
                viewHolder.line2Row = (TableRow) convertView.findViewById(R.id.tblLine2);
                viewHolder.line2 = (TextView) convertView.findViewById(R.id.txtLine2);
                viewHolder.status = (TextView) convertView.findViewById(R.id.txtSuccess);
                viewHolder.avatarColor = avatarGenerator.getRandomColor();
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final HistoryItem item = items.get(position);


            // When no asset icon exists, the background is cleared so a recycled row's icon does
            // not show under the tile. A round tile with the service's first letter is then drawn
            // in its stored color, or else in the row's random color.
            if (!loadServiceIcon(viewHolder.avatar, item)) {
                viewHolder.avatar.setBackgroundResource(0);
                database.open();
                if (database.hasColor(item.getService())) {
                    int tileColor = database.getColor(item.getService());
                    Logger.log("" + tileColor);
                    TextDrawable letterTile = TextDrawable.builder().beginConfig().textColor(Color.WHITE).useFont(Typeface.DEFAULT).bold().toUpperCase().endConfig()
                            .buildRound(Character.toString(item.getService().charAt(0)).toUpperCase(), tileColor);
                    viewHolder.avatar.setImageDrawable(letterTile);

                } else {

                    TextDrawable letterTile = TextDrawable.builder().buildRound(Character.toString(item.getService().charAt(0)).toUpperCase(), viewHolder.avatarColor);
                    viewHolder.avatar.setImageDrawable(letterTile);
                }
                database.close();
            }
            viewHolder.number.setText(item.getNumber());
            viewHolder.time.setText(item.getShowDate());
            viewHolder.line1.setText(item.getLine1());
            viewHolder.line2.setText(item.getLine2());
            StatusStyler.setStatusColor(viewHolder.status, item.getStatus().trim());
            viewHolder.status.setText(item.getStatus());
            // A provider of "-1" means none, so the sender row is hidden; visibility is set both
            // ways because rows are recycled.
            if (!item.getProvider().equalsIgnoreCase("-1")) {
                viewHolder.senderRow.setVisibility(View.VISIBLE);
                viewHolder.sender.setText(item.getProvider());
            } else {
                viewHolder.senderRow.setVisibility(View.GONE);
            }


            return convertView;
        }
    }
}
