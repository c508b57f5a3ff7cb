/*
 * Shows a paged, scrolling list of history records for one service, fetched from a server by a
 * background loader with id 0, and opens a detail dialog when a data row is tapped. The loader is
 * first created when the fragment's menu becomes visible. Each forceLoad sends a request with the
 * loader's current offset, and the loader's deliverResult appends that page to its own list and
 * hands a copy to onLoadFinished, which swaps it into the fragment's items. Scrolling near the end
 * asks for the next page while the loader is idle and has pages left, and pull-to-refresh destroys
 * and recreates the loader so it starts again from offset 0. The adapter reads the loader's
 * loading, more-pages and empty-result flags to decide whether to show one status row after the
 * data rows.
 */
package com.lorrania.history;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.lorrania.CryptoLib;
import com.lorrania.R;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.HistoryItem;
import com.lorrania.model.Service;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.StatusStyler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged history list for one Service. The service must be set through setService or restored
 * from saved state before the loader is created.
 */
public class SmsLogsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<HistoryItem>>, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Gives the loader its service uri and the detail dialog its layout choice and title; kept in
     * saved state under "SER" so it survives recreation.
     */
    private Service service;
    /**
     * Built once in onCreate from the configured domain name and the controller path.
     */
    private String requestUrl;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Rows the adapter shows; onLoadFinished replaces the whole list with the loader's copy of all
     * pages fetched so far.
     */
    private ArrayList<HistoryItem> items;
    /**
     * List position to scroll back to after the next load finishes; -1 means no restore is
     * pending.
     */
    private int savedPosition;
    /**
     * Pixel offset of the first visible child's top edge, used with savedPosition so the restore
     * lands on the same spot and not just the same row.
     */
    private int savedTop;
    /**
     * True from a pull-to-refresh until the next onLoadFinished; while true the status row hides
     * its spinner and text, because the refresh layout shows its own spinner.
     */
    private boolean refreshing = false;
    private HistoryAdapter adapter;

    /**
     * Must be called before the loader is created, because onCreateLoader reads the service's uri.
     */
    public void setService(Service service) {
        this.service = service;
    }

    /**
     * The list starts empty rather than null, so the adapter's getCount and getItemViewType work
     * before any data arrives.
     */
    public SmsLogsFragment() {
        items = new ArrayList<>();
        adapter = new HistoryAdapter(getActivity());
    }

    /**
     * Restores the scroll position and the service on recreation; without saved state, -1 and 0
     * mean there is nothing to restore.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With this false the framework does not call onCreateOptionsMenu, so the search menu is
        // not inflated unless this is switched on.
        setHasOptionsMenu(false);
        if (savedInstanceState != null) {
            savedPosition = savedInstanceState.getInt("position", -1);
            savedTop = savedInstanceState.getInt("top", 0);
            service = (Service) savedInstanceState.getSerializable("SER");
        } else {
            savedPosition = -1;
            savedTop = 0;
        }
        // With a domain D and controller C the url is "D/C"; when no domain is configured it falls
        // back to the relative "/C".
        if (ServerConfig.getDomainName(getActivity()) != null) {
            requestUrl = ServerConfig.getDomainName(getActivity()) + "/" + CryptoLib.getController();
        } else {
            requestUrl = "/" + CryptoLib.getController();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The first child is null when the list has no rows on screen, so top falls back to 0;
        // listView must already exist, which onCreateView guarantees.
        View child = listView.getChildAt(0);
        int top = child != null ? child.getTop() : 0;
        outState.putInt("position", listView.getFirstVisiblePosition());
        outState.putInt("top", top);
        // onCreateLoader dereferences service, so it has to survive recreation along with the
        // scroll position.
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sms_logs_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.lvSMSLogsList);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        // Before any loader exists, isLoading returns true and items is empty, so getCount returns
        // 1 and the list shows a single "Loading..." status row.
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.smsContainer);
        refreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getActivity(), R.color.blue),
                ContextCompat.getColor(getActivity(), R.color.green),
                ContextCompat.getColor(getActivity(), R.color.orange),
                ContextCompat.getColor(getActivity(), R.color.purple)
        );
        refreshLayout.setOnRefreshListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        // Destroying loader 0 here stops any request in flight and drops the loader's accumulated
        // pages along with the fragment.
        getLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Visibility is the trigger for loading, so data is only fetched once the page is actually
     * shown; initLoader reuses an existing loader with id 0 rather than creating one, so showing
     * the page again does not restart from offset 0.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible) {
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here without any further action.
        if (item.getItemId() == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A fresh loader starts at offset 0 with no accumulated items, so the list is rebuilt from the
     * first page instead of appending to the old pages.
     */
    @Override
    public void onRefresh() {
        refreshing = true;
        // Force refresh, and create a new loader.
        getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The -1 allows for the trailing status row: with 20 data rows plus the status row,
        // totalItemCount is 21, so first 12 and 8 visible gives 20 >= 20 and a load starts;
        // visibleItemCount 0 skips calls made before any rows are laid out.
        if (!isLoading() && hasMorePages() && visibleItemCount != 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1)) {
            loadMore();
        } else {
            Logger.log("NO RES");
        }
    }

    /**
     * The loader keeps the offset of the next page, so forcing a load fetches the following page,
     * and its onForceLoad marks it busy at once so later scroll events skip it.
     */
    private void loadMore() {
        Loader<ArrayList<HistoryItem>> loader = getLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad(); // load more
        }
    }

    /**
     * Reports busy when no loader exists yet, so the adapter shows the loading row and onScroll
     * requests nothing before the loader is created.
     */
    private boolean isLoading() {
        HistoryLoader loader = (HistoryLoader) getLoaderManager().<ArrayList<HistoryItem>>getLoader(0);
        if (loader != null) {
            return loader.isLoading();
        }
        return true;
    }

    /**
     * With no loader there is nothing to page through, so this reports false.
     */
    private boolean hasMorePages() {
        HistoryLoader loader = (HistoryLoader) getLoaderManager().<ArrayList<HistoryItem>>getLoader(0);
        if (loader != null) {
            return loader.hasMorePages();
        }
        return false;
    }

    public boolean isEmptyResult() {
        HistoryLoader loader = (HistoryLoader) getLoaderManager().<ArrayList<HistoryItem>>getLoader(0);
        if (loader != null) {
            return loader.isEmptyResult();
        }
        return false;
    }

    /**
     * Called through initLoader; service must be non-null here, and the activity serves as the
     * loader's context.
     */
    @Override
    public Loader<ArrayList<HistoryItem>> onCreateLoader(int id, Bundle args) {
        return new HistoryLoader(getActivity(), requestUrl, service.getUri());
    }

    /**
     * data is a copy of all pages so far, and it replaces items only when non-empty, so a failed
     * or empty fetch keeps the rows already shown. The saved position is applied once and then
     * cleared, so later pages do not jump the list back.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<HistoryItem>> loader, ArrayList<HistoryItem> data) {
        if( data != null && data.size() > 0 ) {
            items = data;
        }
        adapter.notifyDataSetChanged();
        if (savedPosition != -1) {
            // restore the position
            listView.setSelectionFromTop(savedPosition, savedTop);
            savedPosition = -1;
        }
        refreshing = false; // refresh finished
        refreshLayout.setRefreshing(false);
    }

    /**
     * items is not cleared here, so the current rows stay on screen until the next non-empty
     * delivery.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<HistoryItem>> arrayListLoader) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * position indexes items directly; the status row is disabled through the adapter's isEnabled,
     * so taps only arrive for data rows.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDetailDialog(items.get(position));
    }

    /**
     * Picks a dialog layout by comparing the service uri, ignoring case, with "prepaidcard",
     * "billpay" and "sms"; any other uri gives a dialog with only the Close button. Because the
     * dialog is not cancelable, only Close dismisses it.
     */
    private void showDetailDialog(HistoryItem item) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = getActivity().getLayoutInflater();

        if(service.getUri().equalsIgnoreCase("prepaidcard")) {
            View dialogView = inflater.inflate(R.layout.prepaid_card_history_row, null);

            TextView txtOpt = (TextView) dialogView.findViewById(R.id.txtOpt);
            TextView txtAmount = (TextView) dialogView.findViewById(R.id.txtAmount);
            TextView txtCost = (TextView) dialogView.findViewById(R.id.txtCost);
            TextView txtSerial = (TextView) dialogView.findViewById(R.id.txtSerial);
            TextView txtPIN = (TextView) dialogView.findViewById(R.id.txtPIN);
            TextView txtStatus = (TextView) dialogView.findViewById(R.id.txtStatus);
            TextView txtDateTime = (TextView) dialogView.findViewById(R.id.txtDateTime);
            TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);

            txtTitle.setText(service.getTitle() + " Details");

            dialogBuilder.setView(dialogView);

            try {
                // "-1" is the marker the loader stores when the server sent no provider, so the
                // number is shown in its place.
                if (!item.getProvider().equals("-1")) {
                    txtOpt.setText(item.getProvider());
                } else {
                    txtOpt.setText(item.getNumber());
                }

                // Expects line1 as two "label: value" parts joined by a hyphen: "Amount: 100 -
                // Cost: 98" splits into "Amount: 100 " and " Cost: 98", giving "100" and "98". A
                // hyphen inside a value would shift the parts.
                String mergeOne = item.getLine1().trim();
                String[] detailOne = mergeOne.split("-");
                txtAmount.setText(detailOne[0].trim().split(":")[1].trim());
                txtCost.setText(detailOne[1].trim().split(":")[1].trim());

                // Splits line2 at "PIN:": "Serial: 123 PIN: 456" gives "Serial: 123 " and " 456",
                // so the serial is "123" and the PIN "456".
                String mergeTwo = item.getLine2().trim();
                String[] detailTwo = mergeTwo.split("PIN:");
                txtSerial.setText(detailTwo[0].trim().split(":")[1].trim());
                txtPIN.setText(detailTwo[1].trim());

                StatusStyler.setStatusColor(txtStatus, item.getStatus());
                txtStatus.setText(item.getStatus());
                txtDateTime.setText(item.getShowDate());
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }

        }

        if(service.getUri().equalsIgnoreCase("billpay")) {
            View dialogView = inflater.inflate(R.layout.billpay_dialog_list, null);

            TextView txtProvider = (TextView) dialogView.findViewById(R.id.txtProvider);
            TextView txtNumber = (TextView) dialogView.findViewById(R.id.txtNumber);
            TextView txtAmountDetail = (TextView) dialogView.findViewById(R.id.txtAmount);
            TextView txtCost = (TextView) dialogView.findViewById(R.id.txtCost);
            TextView txtTrxId = (TextView) dialogView.findViewById(R.id.txtTrxId);
            TextView txtStatus = (TextView) dialogView.findViewById(R.id.txtStatus);
            TextView txtDateTime = (TextView) dialogView.findViewById(R.id.txtDateTime);
            TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);

            txtTitle.setText(service.getTitle()+" Details");
            dialogBuilder.setView(dialogView);

            try {
                // The provider is expected as "label: name" and only the text between the first
                // and second colon is shown; the "-1" marker leaves the provider field at its
                // layout default.
                if (!item.getProvider().equals("-1") ) {
                    String provider = item.getProvider().trim();
                    String[] providerSplit = provider.split(":");
                    txtProvider.setText(providerSplit[1]);
                }

                // Keeps only the text before the first space, so "0123 extra" shows as "0123".
                String number = item.getNumber();
                String[] numberSplit = number.split(" ");
                number = numberSplit[0].trim();
                txtNumber.setText(number);

                String mergeOne = item.getLine1().trim();
                String[] detailOne = mergeOne.split("-");
                txtAmountDetail.setText(detailOne[0].trim().split(":")[1].trim());
                txtCost.setText(detailOne[1].trim().split(":")[1].trim());

                String mergeTwo = item.getLine2().trim();
                // Shows the text between the first and second colon of line2 as the transaction
                // id.
                String[] detailTwo = mergeTwo.split(":");
                txtTrxId.setText(detailTwo[1].trim());

                StatusStyler.setStatusColor(txtStatus, item.getStatus());
                txtStatus.setText(item.getStatus());
                txtDateTime.setText(item.getShowDate());
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }

        if(service.getUri().equalsIgnoreCase("sms")) {
            View dialogView = inflater.inflate(R.layout.sms_dialog_list, null);

            TextView txtNumber = (TextView) dialogView.findViewById(R.id.txtNumber);
            TextView txtSenderID = (TextView) dialogView.findViewById(R.id.txtSenderID);
            TextView txtMessage = (TextView) dialogView.findViewById(R.id.txtMessage);
            TextView txtAmount = (TextView) dialogView.findViewById(R.id.txtAmount);
            TextView txtCost = (TextView) dialogView.findViewById(R.id.txtCost);
            TextView txtStatus = (TextView) dialogView.findViewById(R.id.txtStatus);
            TextView txtDateTime = (TextView) dialogView.findViewById(R.id.txtDateTime);
            TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);

            txtTitle.setText(service.getTitle()+" Details");
            dialogBuilder.setView(dialogView);

            try {
                txtNumber.setText(item.getNumber());

                String mergeOne = item.getLine1().trim();
                String[] detailOne = mergeOne.split("-");
                // For SMS the first half of line1 holds the sender id, not an amount, while line2
                // is shown whole as the message text.
                txtSenderID.setText(detailOne[0].trim().split(":")[1].trim());
                txtCost.setText(detailOne[1].trim().split(":")[1].trim());

                txtMessage.setText(item.getLine2());

                StatusStyler.setStatusColor(txtStatus, item.getStatus());
                txtStatus.setText(item.getStatus());
                txtDateTime.setText(item.getShowDate());
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace();
            }
        }

        // The positive button is the only way out of the dialog, since it was made non-cancelable.
        dialogBuilder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Static, so it holds no reference to the fragment; it keeps the paging offset and the
     * accumulated list across repeated forceLoad calls, and the fragment reads its flags through
     * the getters at the end.
     */
    private static class HistoryLoader extends AsyncTaskLoader<ArrayList<HistoryItem>> {

        private boolean loading;
        /**
         * Offset sent with the next request; it grows by each page's size, and -1 marks that no
         * more pages will be fetched.
         */
        private int offset;
        /**
         * All pages delivered so far; null until the first delivery and again after onReset.
         */
        private List<HistoryItem> items;
        private String url;
        private String serviceUri;
        private Context context;
        /**
         * Set on every failed or empty fetch; the adapter then keeps a blank status row after the
         * data rows.
         */
        private boolean emptyResult;

        /**
         * resetState leaves offset 0, loading true and no items, so the first fetch asks for the
         * first page and the fragment treats the loader as busy until something is delivered.
         */
        public HistoryLoader(Context context, String url, String serviceUri) {
            super(context);

            this.offset = -1;
            this.context = context;
            this.url = url;
            this.serviceUri = serviceUri;
            resetState();
        }

        private void resetState() {
            this.emptyResult = false;
            offset = 0;
            loading = true;
            items = null;
        }

        @Override
        public ArrayList<HistoryItem> loadInBackground() {
            return fetchPage();
        }

        /**
         * Builds the request map with the action, the user's token and a JSON parameter holding
         * the service uri, an empty query value and the current offset, then passes it through
         * RequestEncoder.encryptMap and sends the result as a single parameter. Runs on the
         * loader's background thread.
         */
        public ArrayList<HistoryItem> fetchPage() {
            // fetch paged content
            loading = true;
            ArrayList<HistoryItem> resultList = new ArrayList<>();

            Map<String, String> request = new HashMap<>();
            request.put(CryptoLib.getAction(), ApiKeys.HISTORY_KEYS[0]);
            request.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this.context));

            Map<String, String> logParam = new HashMap<>();
            logParam.put(ApiKeys.HISTORY_KEYS[1], serviceUri);
            logParam.put(ApiKeys.QUERY_KEYS[0], "");
            logParam.put(ApiKeys.HISTORY_KEYS[3], String.valueOf(offset));
            request.put(CryptoLib.getParameter(), RequestEncoder.toJson(logParam));

            String requestParams = RequestEncoder.encryptMap(request);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(url);
            httpRequest.setMethod(CryptoLib.getMethod());
            httpRequest.addParam(CryptoLib.getDefaultAction(), requestParams);

            Logger.log("" + offset);

            // Every failure path (no network, blank response, a response that is not VALID, an
            // empty history array or a JSON error) sets emptyResult and offset -1, so paging by
            // scroll stops until a refresh creates a new loader.
            if (NetworkUtil.isConnected(this.context)) {
                String response = HttpClient.execute(httpRequest);
                if (response == null || TextUtils.isEmpty(response)) {
                    emptyResult = true;
                    offset = -1;
                } else {
                    Logger.log(httpRequest.buildQuery());
                    emptyResult = false; // we got loaded
                    try {
                        JSONObject jsonObject = new JSONObject(response.trim());
                        // The "response" field is compared with VALID ignoring case, and "data"
                        // arrives as a string holding JSON, so it is parsed a second time to reach
                        // the history array.
                        if (jsonObject.getString("response").equalsIgnoreCase("VALID")) {
                            JSONArray jsonArray = new JSONObject(jsonObject.getString("data")).getJSONArray("history");
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    HistoryItem item = new HistoryItem();
                                    item.setIcon(jsonObject.getString("icon"));
                                    item.setNumber(jsonObject.getString("number"));
                                    item.setLine1(jsonObject.getString("line1"));
                                    item.setLine2(jsonObject.getString("line2"));
                                    item.setStatus(jsonObject.getString("status"));
                                    item.setShowDate(jsonObject.getString("showDate"));
                                    // A null provider is stored as the "-1" marker, which the
                                    // adapter and the detail dialog check before showing a sender
                                    // or provider.
                                    if (!jsonObject.isNull("provider")) {
                                        item.setProvider(jsonObject.getString("provider"));
                                    } else {
                                        item.setProvider("-1");
                                    }
                                    resultList.add(item);
                                }
                                // Advances past the rows just received: offset 0 with a page of 20
                                // becomes 20, and the next request asks from 20.
                                offset += jsonArray.length();
                            } else {
                                emptyResult = true;
                                offset = -1; // hasNoMoreItems
                            }
                        } else {
                            emptyResult = true;
                            offset = -1; // hasNoMoreItems
                        }
                    } catch (JSONException e) {
                        emptyResult = true;
                        offset = -1; // hasNoMoreItems
                        e.printStackTrace();
                    }
                }
            } else {
                emptyResult = true;
                offset = -1; // hasNoMoreItems
            }
            return resultList;
        }

        /**
         * Called with a fresh page from the background load, or with null from onStartLoading to
         * redeliver what is held. It delivers a new ArrayList each time, so the fragment's list
         * and the loader's list are separate objects and later appends do not change what the
         * adapter is showing.
         */
        public void appendResults(ArrayList<HistoryItem> result) {
            loading = false;
            if (result != null) {
                if (items == null) {
                    items = result;
                } else {
                    items.addAll(result);
                }
            }
            // Nothing is delivered while the loader is stopped; the page stays accumulated and is
            // redelivered on the next start.
            if (isStarted()) {
                super.deliverResult(items == null ? null : new ArrayList<>(items));
            }
        }

        /**
         * Sends every background result through appendResults so pages accumulate rather than each
         * one replacing the last.
         */
        @Override
        public void deliverResult(ArrayList<HistoryItem> data) {
            appendResults(data);
        }

        @Override
        protected void onForceLoad() {
            // Busy from the request on, so that scrolling asks for no second load meanwhile.
            loading = true;
            super.onForceLoad();
        }

        /**
         * A loader that already holds pages, for example after the fragment is stopped and started
         * again, redelivers them without a network request; otherwise it starts the first fetch.
         */
        @Override
        protected void onStartLoading() {
            if (items != null) {
                appendResults(null);
            } else {
                // force a load
                forceLoad();
            }
        }

        /**
         * Clears the busy flag and cancels any request still running, so a stopped fragment is not
         * left waiting on a load.
         */
        @Override
        protected void onStopLoading() {
            loading = false;
            cancelLoad();
        }

        /**
         * Clearing items makes the next start fetch again instead of redelivering the old pages.
         */
        @Override
        protected void onReset() {
            super.onReset();
            // made to start from scratch
            onStopLoading();    // stop loading
            items = null; // clear previous
        }

        public boolean isLoading() {
            return loading;
        }

        /**
         * Only the -1 offset marker ends paging; an offset of 0 still counts as having pages.
         */
        public boolean hasMorePages() {
            return offset != -1;
        }

        public boolean isEmptyResult() {
            return emptyResult;
        }
    }

    /**
     * Non-static, so it reads the fragment's items, refreshing flag and loader-state helpers
     * directly. View type 0 is a data row, and type 1 is the single status row placed after the
     * data rows.
     */
    private class HistoryAdapter extends BaseAdapter {

        private Context context;
        private ColorGenerator colorPalette = ColorGenerator.MATERIAL;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        /**
         * The status row is disabled, so not every row is enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) == 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Adds one status row when the first page is still loading, when more pages remain, or
         * after an empty or failed fetch. With 20 items and more pages the count is 21; with 0
         * items while loading it is 1. Because && binds tighter than ||, the loading test only
         * counts while items is empty.
         */
        @Override
        public int getCount() {
            return items.size()
                    + (isLoading() && items.size() == 0 || hasMorePages() || isEmptyResult() ? 1 : 0);
        }

        /**
         * Any position at or past the end of items is the status row.
         */
        @Override
        public int getItemViewType(int position) {
            return position >= items.size() ? 1 : 0;
        }

        @Override
        public Object getItem(int position) {
            return getItemViewType(position) == 0 ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Data rows use the item's hash as their id, and the status row uses -1.
            return getItemViewType(position) == 0 ? items.get(position).hashCode() : -1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The status row has three states: blank while refreshing, a single space with no
            // spinner after an empty result, and otherwise a spinner with "Loading...".
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }
                if (refreshing) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text1).setVisibility(View.GONE);
                } else if ( isEmptyResult() ) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText(" ");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.text1)).setText("Loading...");
                    convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                }
            } else {
                // The holder caches the child view lookups for a recycled row. Its tile color is
                // picked once, when the row view is inflated, so a recycled view keeps that color
                // for whatever item it shows next.
                ViewHolder holder;
                if (convertView == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.sms_logs_list_row, parent, false);

                    holder = new ViewHolder();
                    holder.avatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
                    holder.numberText = (TextView) convertView.findViewById(R.id.txtNumber);
                    holder.timeText = (TextView) convertView.findViewById(R.id.txtShowTime);
                    holder.senderRow = (TableRow) convertView.findViewById(R.id.tblSender);
                    holder.senderText = (TextView) convertView.findViewById(R.id.txtSender);
                    holder.line1Row = (TableRow) convertView.findViewById(R.id.tblLine1);
                    holder.line1Text = (TextView) convertView.findViewById(R.id.txtLine1);
                    holder.line2Row = (TableRow) convertView.findViewById(R.id.tblLine2);
                    holder.line2Text = (TextView) convertView.findViewById(R.id.txtLine2);
                    holder.successText = (TextView) convertView.findViewById(R.id.txtSuccess);

                    holder.color = colorPalette.getRandomColor();
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                HistoryItem item = items.get(position);

                // The tile shows the first character of the icon string, upper-cased, so icon must
                // not be empty.
                TextDrawable item_letter_tile = TextDrawable.builder().buildRound(Character.toString(item.getIcon().charAt(0)).toUpperCase(), holder.color);
                holder.avatar.setImageDrawable(item_letter_tile);
                holder.numberText.setText(item.getNumber());
                holder.timeText.setText(item.getShowDate());

                holder.line1Text.setText(item.getLine1());
                holder.line2Text.setText(item.getLine2());

                StatusStyler.setStatusColor(holder.successText, item.getStatus());
                holder.successText.setText(item.getStatus());

                // The sender row is shown only for a real provider; the "-1" marker hides it, and
                // the comparison ignores case.
                if(!item.getProvider().equalsIgnoreCase("-1")) {
                    holder.senderRow.setVisibility(View.VISIBLE);
                    holder.senderText.setText(item.getProvider());
                } else {
                    holder.senderRow.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Stored as the row view's tag; the color field holds the tile color chosen when the row
         * view was inflated.
         */
        private class ViewHolder {
            public ImageView avatar;
            public TextView numberText;
            public TextView timeText;
            public TableRow senderRow;
            public TextView senderText;
            public TableRow line1Row;
            public TextView line1Text;
            public TableRow line2Row;
            public TextView line2Text;
            public TextView successText;
            public int color;
        }
    }

}
