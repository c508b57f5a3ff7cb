/*
 * Shows a paged list of the user's payment records with a running total, loading pages from the
 * server as the list is scrolled to its end and starting over on pull-to-refresh. The activity
 * keeps one loader, id 0, which sends the current offset, parses the JSON reply, advances the
 * offset and hands back every record loaded so far, not just the new page. onLoadFinished puts
 * that list into payments and the adapter shows it, plus one status row at the end while loading,
 * while more pages may follow, or after an error. onScroll, onRefresh and reloadPayments start the
 * next load through the loader. Ending the paging (offset -1) and the error flag both live in the
 * loader and are read through small helper methods.
 */
package com.lorrania;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrania.model.ApiKeys;
import com.lorrania.model.PaymentRecord;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayHistoryActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<PaymentRecord>>, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {

    private SwipeRefreshLayout refreshLayout;
    /**
     * Replaced by each delivered list in onLoadFinished and cleared by reloadPayments; the adapter
     * reads it directly for its row count and row contents.
     */
    private ArrayList<PaymentRecord> payments = new ArrayList<>();
    private ListView listView;
    /**
     * True from a pull-to-refresh until the next delivery; while it is set, the adapter's status
     * row hides both its spinner and its text.
     */
    private boolean refreshing = false;
    private MainApplication app;
    private PaymentListAdapter adapter = new PaymentListAdapter(this);
    private String endpointUrl;
    /**
     * Saved scroll position from a restored state, applied once in onLoadFinished and then set to
     * -1 so later pages don't jump the list back.
     */
    private int savedPosition;
    private int savedTop;

    /**
     * Static, so the static loader class can write the server's total from its background thread;
     * onLoadFinished copies it to the screen only when a non-empty list arrives.
     */
    public static String totalAmount = "0000";

    private TextView totalReceiveView;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_history_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        app = (MainApplication)getApplicationContext();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.phistoryContainer);
        listView = (ListView) findViewById(R.id.lvPHistoryList);
        listView.setOnScrollListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setAdapter(adapter);
        totalReceiveView = (TextView) findViewById(R.id.txtTotalReceive);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.blue),
                ContextCompat.getColor(this, R.color.green), ContextCompat.getColor(this, R.color.orange),
                ContextCompat.getColor(this, R.color.purple));
        refreshLayout.setOnRefreshListener(this);
        // With no domain name the URL is only a path, "/" followed by the controller name.
        if (ServerConfig.getDomainName(this) != null) {
            endpointUrl = ServerConfig.getDomainName(this)+"/"+ CryptoLib.getController();
        } else {
            endpointUrl = "/"+ CryptoLib.getController();
        }
        // initLoader hands back the existing loader after a rotation and connects this activity to
        // it, so already loaded pages are delivered again instead of being fetched again.
        getSupportLoaderManager().initLoader(0, null, this);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the first visible row and its pixel offset from the list top; a first row scrolled
        // 30 px out of view gives top -30, which setSelectionFromTop uses later to restore the
        // exact place.
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        outState.putInt("position", listView.getFirstVisiblePosition());
        outState.putInt("top", top);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        if(state != null) {
            savedPosition = state.getInt("position", -1);
            savedTop = state.getInt("top", 0);
        } else {
            savedPosition = -1;
            savedTop = 0;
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

        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Loads only when no load is running and the loader has not ended paging; a missing loader
        // counts as loading, so nothing starts before initLoader.
        if (!isLoading() && hasMorePages()) {
            if (visibleItemCount != 0) {
                // Loads one row before the end: with first 10, 8 visible and 19 rows in all (18
                // records plus the status row), 10 + 8 = 18 >= 18 starts the next page.
                if (firstVisibleItem + visibleItemCount >= totalItemCount - 1) {
                        startLoading();
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }



    /**
     * With force set it restarts even while a load runs; forceLoad then cancels that load, and its
     * late result is dropped in fetchPayments.
     */
    public void reloadPayments(boolean force) {

        if (!isLoading() || force) {
            payments.clear();
            // Invalidated so the list forgets its rows at once instead of waiting for the first
            // page.
            adapter.notifyDataSetInvalidated();
            ((PaymentHistoryLoader) getSupportLoaderManager().<ArrayList<PaymentRecord>>getLoader(0)).resetState();
            startLoading();
        }
    }

    private void startLoading() {

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    private boolean isLoading() {

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentHistoryLoader) loader).isLoading();
        }
        // No loader yet counts as busy, which keeps onScroll from starting a load.
        return true;
    }

    private boolean hasMorePages() {

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentHistoryLoader) loader).hasMorePages();
        }
        return false;
    }

    public boolean hasLoadError() {

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            return ((PaymentHistoryLoader) loader).hasError();
        }
        return false;
    }


    @Override
    public void onRefresh() {
        refreshing = true;
        reloadPayments(true);
    }




    @Override
    public Loader<ArrayList<PaymentRecord>> onCreateLoader(int i, Bundle bundle) {

        return new PaymentHistoryLoader(this,endpointUrl);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<PaymentRecord>> loader, ArrayList<PaymentRecord> data) {

        // An empty or null delivery keeps the current list, which after reloadPayments is the
        // cleared one.
        if(data!=null && data.size()>0) {
            payments = data;
            totalReceiveView.setText(totalAmount);
        }
        // Called on every delivery, even an empty one, so the status row can change between
        // spinner, error text and nothing.
        adapter.notifyDataSetChanged();
        if(savedPosition != -1) {
            listView.setSelectionFromTop(savedPosition, savedTop);
            savedPosition = -1;
        }
        refreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<PaymentRecord>> loader) {

    }


    /**
     * Static, so it keeps no reference to the activity across rotation; it reaches its context,
     * endpoint and paging state only through its own fields. offset is the next record index to
     * request, or -1 once paging has ended.
     */
    private static class PaymentHistoryLoader extends AsyncTaskLoader<ArrayList<PaymentRecord>> {

        private int offset = -1;
        private List<PaymentRecord> loadedPayments;
        private boolean loading;
        private boolean hasError;
        private Context context;
        private String endpoint;

        public PaymentHistoryLoader(Context context,String endpoint) {
            super(context);
            this.context = context;
            this.endpoint = endpoint;
            resetState();
        }

        /**
         * Runs on the UI thread from reloadPayments and the constructor; loading is set to true so
         * no scroll load starts before the forced one.
         */
        private void resetState() {

            hasError = false;
            offset = 0;
            loading = true;
            loadedPayments = null;
        }

        /**
         * Each result goes into the accumulated list first, so the activity always receives every
         * page loaded so far.
         */
        @Override
        public void deliverResult(ArrayList<PaymentRecord> data) {

            appendPayments(data);
        }

        @Override
        public ArrayList<PaymentRecord> loadInBackground() {

            return fetchPayments();
        }

        /**
         * Runs on a background thread; offset and hasError are written here and read by the UI
         * through hasMorePages and hasError.
         */
        public ArrayList<PaymentRecord> fetchPayments() {

            loading = true;
            ArrayList<PaymentRecord> records = new ArrayList<>();
            Map<String,String> query = new HashMap<>();
            // The request map holds the action, the user token and a JSON object with the offset;
            // RequestEncoder.encryptMap turns the whole map into one string, which is sent as the
            // only request parameter.
            query.put(CryptoLib.getAction(), ApiKeys.getPaymentHistoryAction());
            query.put(CryptoLib.getToken(), DeviceUtil.getUserToken(context));
            Map<String,String> data = new HashMap<>();
            data.put(ApiKeys.fields[3],String.valueOf(offset));
            query.put(CryptoLib.getParameter(), RequestEncoder.toJson(data));

            String qString = RequestEncoder.encryptMap(query);
            HttpRequest endpointRequest = new HttpRequest();
            endpointRequest.setUrl(endpoint);
            endpointRequest.setMethod(CryptoLib.getMethod());
            endpointRequest.addParam(CryptoLib.getDefaultAction(), qString);
            Logger.log(offset+""+offset);

            // Every failure path, whether no network, an empty reply, a status other than VALID,
            // an empty payments array or malformed JSON, sets hasError and offset -1, so
            // hasMorePages turns false and paging stops until a reload.
            if (NetworkUtil.isConnected(context)) {
                Logger.log(endpointRequest.buildQuery());
                String response = HttpClient.execute(endpointRequest);
                // a refresh reset the paging meanwhile: this page and its offset are not wanted
                if (isLoadInBackgroundCanceled()) return records;
                if (response != null && !TextUtils.isEmpty(response)) {
                    Logger.log(response);
                    hasError = false;
                    try {
                        JSONObject globalList = new JSONObject(response.trim());
                        String status = globalList.getString("response");
                        if (status.equalsIgnoreCase("VALID")) {
                            // The data field holds a JSON object written as a string, so it is
                            // parsed a second time.
                            JSONObject dataObject = new JSONObject(globalList.getString("data"));
                            totalAmount = dataObject.getString("total");
                            JSONArray payLst = dataObject.getJSONArray("payments");
                            if(payLst.length()>0) {


                                for (int i = 0; i < payLst.length(); i++) {
                                    JSONObject jsonObject = payLst.getJSONObject(i);
                                    PaymentRecord pr = new PaymentRecord();
                                    // getString throws JSONException if a record lacks one of
                                    // these keys, which ends paging through the catch below.
                                    pr.setTitle(jsonObject.getString("title"));
                                    pr.setNote(jsonObject.getString("note"));
                                    pr.setAmount(jsonObject.getString("amount"));
                                    pr.setShowDate(jsonObject.getString("showDate"));
                                    records.add(pr);
                                }
                                // The offset moves by the number of records received: 20 records
                                // at offset 0 make the next request ask from 20.
                                offset += payLst.length();
                            }else {
                                hasError=true;
                                offset=-1;
                            }

                        }else {
                            hasError=true;
                            offset=-1;
                        }
                    } catch (JSONException e) {
                        hasError = true;
                        offset = -1;
                        e.printStackTrace();
                    }

                } else {
                    hasError = true;
                    offset = -1;
                }
            } else {
                hasError = true;
                offset = -1;
            }

            return records;




        }

        /**
         * Also called with null from onStartLoading, where it appends nothing and only redelivers.
         */
        public void appendPayments(ArrayList<PaymentRecord> payments) {

            loading = false;
            if (payments != null) {
                if (loadedPayments == null) {
                    // The first page's list becomes the accumulator itself, and later pages are
                    // added onto it.
                    loadedPayments = payments;
                } else {
                    loadedPayments.addAll(payments);
                }
            }
            // Results that arrive while stopped are kept and delivered later through
            // onStartLoading.
            if (isStarted()) {
                // Delivers a copy, so clearing payments in reloadPayments never empties the
                // loader's own list.
                super.deliverResult(loadedPayments == null ? null : new ArrayList<>(loadedPayments));
            }
        }

        @Override
        protected void onForceLoad() {
            // Busy from the request on, so that scrolling asks for no second load meanwhile.
            loading = true;
            super.onForceLoad();
        }

        @Override
        protected void onStartLoading() {

            if (loadedPayments != null) {
                // When pages are already loaded, for example after a rotation, they are
                // redelivered with no network call.
                appendPayments(null);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {

            // Cleared so the activity will ask for a load again once the loader is started.
            loading = false;
            cancelLoad();
        }

        @Override
        protected void onReset() {

            // Also clears loadedPayments, so the next start fetches again.
            super.onReset();
            onStopLoading();
            loadedPayments = null;
        }

        public boolean isLoading() {

            return loading;
        }

        public boolean hasMorePages() {

            return offset != -1;
        }

        public boolean hasError() {

            return hasError;
        }
    }

    /**
     * The row with index payments.size() is an extra status row of view type 1, shown only while
     * getCount adds it; type 0 rows are payments.
     */
    private class PaymentListAdapter extends BaseAdapter {

        private Context context;


        public PaymentListAdapter(Context context) {

            this.context = context;
        }

        @Override
        public boolean areAllItemsEnabled() {

            return false;
        }

        /**
         * Only payment rows can be clicked; the status row cannot.
         */
        @Override
        public boolean isEnabled(int position) {

            return getItemViewType(position) == 0;
        }

        @Override
        public int getCount() {

            // One extra row is added while the first page is loading, while more pages may follow,
            // or after an error; 12 records that still have pages to come give 13 rows.
            return payments.size() + (((isLoading() && payments.size() == 0) || hasMorePages() || hasLoadError()) ? 1 : 0);
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public int getItemViewType(int position) {

            return position >= payments.size() ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {

            return getItemViewType(position) == 0 ? payments.get(position) : null;
        }

        @Override
        public long getItemId(int position) {

            // Ids come from the record's hashCode, and the status row gets -1.
            return getItemViewType(position) == 0 ? payments.get(position).hashCode() : -1;
        }

        @Override
        public boolean hasStableIds() {

            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The status row is inflated from its own layout and only reuses a view of the same
            // type.
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }
                if (refreshing) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text1).setVisibility(View.GONE);
                } else if (hasLoadError()) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText(" ");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText("Loading...");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                }
                return convertView;
            }
            ViewHolder holder;
            // A new row view keeps its four text views in a tag, so reused rows skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.payment_history_list_row, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.noteView = (TextView) convertView.findViewById(R.id.txtNote);
                holder.amountView = (TextView) convertView.findViewById(R.id.txtAmount);
                holder.timeView = (TextView) convertView.findViewById(R.id.txtShowTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            PaymentRecord listItem = payments.get(position);


            holder.titleView.setText(listItem.getTitle());
            holder.noteView.setText(listItem.getNote());
            holder.amountView.setText(listItem.getAmount());
            holder.timeView.setText(listItem.getShowDate());

            return convertView;
        }

        private class ViewHolder {

            TextView titleView;
            TextView noteView;
            TextView amountView;
            TextView timeView;

        }



    }



}
