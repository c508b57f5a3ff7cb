/*
 * Lists the support tickets for one service, received as intent extra "SERV", in a paged list with
 * pull to refresh. Loader 0, a SupportLoader, fetches one page per forced load on a background
 * thread. It keeps every page it receives in its own list and hands the activity a fresh copy of
 * the whole list each time. The activity rebuilds loader 0 on every resume, asks for the next page
 * when scrolling nears the end, and clears the list and restarts paging on pull to refresh. The
 * adapter shows the tickets plus at most one footer row for loading, more pages or an error.
 */
package com.lorrania;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrania.model.ApiKeys;
import com.lorrania.model.Service;
import com.lorrania.model.SupportTicket;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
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

public class SupportActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<SupportTicket>>, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private FloatingActionButton fab;
    private String url;

    private ListView messagesList;

    private SwipeRefreshLayout refreshLayout;
    /**
     * True from a pull to refresh until the next delivery; while it is set, the footer row hides
     * both its spinner and its text, so only the refresh indicator shows progress.
     */
    private boolean refreshing = false;
    /**
     * The saved scroll position is the first visible row plus its pixel offset; a restorePosition
     * of -1 means there is nothing left to restore.
     */
    private int restoreTop = 0;
    private int restorePosition;
    private Service service;
    /**
     * The rows the adapter shows; onLoadFinished replaces this list with the loader's copy, so
     * clearing it never touches the loader's own list.
     */
    private ArrayList<SupportTicket> messages = new ArrayList<SupportTicket>();
    private SupportAdapter supportAdapter = new SupportAdapter(this);

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.support_layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The Service extra must be present, because its title is read right away; its URI later
        // becomes the loader's third argument.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());

        // Without a configured domain the URL is only a slash and the controller path;
        // onCreateLoader computes it again the same way.
        if (ServerConfig.getDomainName(this) != null) {
            url = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            url = "/" + CryptoLib.getController();
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.supportContainer);
        messagesList = (ListView) findViewById(R.id.lvSupportList);
        fab = (FloatingActionButton) findViewById(R.id.normal_plus);
        fab.setOnClickListener(this);

        refreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.blue),
                getResources().getColor(R.color.green),
                getResources().getColor(R.color.orange),
                getResources().getColor(R.color.purple));

        refreshLayout.setOnRefreshListener(this);
        messagesList.setOnScrollListener(this);
        messagesList.setOnItemClickListener(this);
        messagesList.setDrawSelectorOnTop(true);
        messagesList.setAdapter(supportAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Destroying and then creating loader 0 on every resume starts paging over at offset 0
        // with the current service URI; the new loader has no results, so its onStartLoading
        // forces the first fetch.
        getSupportLoaderManager().destroyLoader(0);
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        boolean result = false;

        // Back closes the screen with the same slide animation as the Up button and consumes the
        // key, so the default back handling never runs.
        if (i == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            result = true;
        } else {
            result = super.onKeyDown(i, keyEvent);
        }

        return result;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SER", service);

        // Saving the first child's offset brings the list back to the same pixel position and not
        // only the same row: row 5 scrolled 30 pixels up is saved as position 5 and top -30. With
        // no children, top is 0.
        View view = messagesList.getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        outState.putInt("position", messagesList.getFirstVisiblePosition());
        outState.putInt("top", top);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The saved Service replaces the one read from the intent, under the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            service = (Service) savedInstanceState.getSerializable("SER");
        }

        if (savedInstanceState != null) {
            // A default of -1 keeps onLoadFinished from moving the list when no position was
            // saved.
            restorePosition = savedInstanceState.getInt("position", -1);
            restoreTop = savedInstanceState.getInt("top", 0);
        } else {
            restorePosition = -1;
            restoreTop = 0;
        }
    }

    @Override
    protected void onDestroy() {
        // Destroying loader 0 resets it, which cancels any running fetch through onStopLoading and
        // drops its cached tickets.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // Set before the load so the footer row hides its spinner; onLoadFinished clears it
        // together with the refresh indicator. The null query replaces the loader's query.
        refreshing = true;
        loadMessages(true, null);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstItem, int count, int total) {
        // isLoading is true while a page is in flight and also when loader 0 does not exist, and
        // hasMoreItems is false after a failed or empty page, so neither case starts a fetch.
        if (!isLoading() && hasMoreItems()) {
            // Loads when the last or second-to-last row is visible: with 21 rows, first visible 15
            // and 6 visible, 15 + 6 = 21 >= 20, so the next page is requested. A count of 0 means
            // no rows are laid out yet.
            if (count != 0 && firstItem + count >= total - 1) {
                forceLoad();
            }
        }
    }

    /**
     * Passing true for refresh reloads even while a load is running, and query becomes the
     * loader's query. The rows are cleared before the reset so stale tickets are not shown. Loader
     * 0 must already exist, because the cast result is used without a null check.
     */
    public void loadMessages(boolean refresh, String query) {
        if (!isLoading() || refresh) {
            messages.clear();
            supportAdapter.notifyDataSetInvalidated();

            SupportLoader loader = (SupportLoader) getSupportLoaderManager().<ArrayList<SupportTicket>>getLoader(0);
            // reset sets the offset to 0, clears the error and any results, and marks the loader
            // busy, so the footer row shows until the first page arrives.
            loader.reset(query);
            forceLoad();
        }
    }

    /**
     * Does nothing when loader 0 does not exist.
     */
    private void forceLoad() {
        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    /**
     * Reports busy when loader 0 is missing, so scrolling treats an absent loader like a load
     * still pending.
     */
    private boolean isLoading() {
        boolean result = true;

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            result = ((SupportLoader) loader).isLoading();
        }

        return result;
    }

    /**
     * False when no loader exists, which keeps both scroll paging and the footer row off.
     */
    private boolean hasMoreItems() {
        boolean result = false;

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            result = ((SupportLoader) loader).hasMore();
        }

        return result;
    }

    /**
     * Read by the adapter for its row count and footer text; false when no loader exists.
     */
    public boolean hasError() {
        boolean result = false;

        Loader loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            result = ((SupportLoader) loader).hasError();
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter disables the footer row, so i indexes a ticket.
        SupportTicket message = messages.get(i);

        Intent intent = new Intent(this, SupportMessageActivity.class);
        intent.putExtra("SPP", message);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public Loader<ArrayList<SupportTicket>> onCreateLoader(int i, Bundle bundle) {
        if (ServerConfig.getDomainName(this) != null) {
            url = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            url = "/" + CryptoLib.getController();
        }

        // The service URI becomes the loader's third argument; without a service it is an empty
        // string.
        String query = (service != null) ? service.getUri() : "";

        return new SupportLoader(this, url, query);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<SupportTicket>> loader, ArrayList<SupportTicket> data) {
        // A null or empty delivery keeps the rows already shown, but the adapter is still notified
        // so the footer can switch to its error text.
        if (data != null && data.size() > 0) {
            messages = data;
        }
        supportAdapter.notifyDataSetChanged();

        // Applies the saved position once. The field holds 0 unless it was restored, so the first
        // delivery lines the list up at that row; afterwards it is -1 and later pages leave the
        // scroll alone.
        if (restorePosition != -1) {
            messagesList.setSelectionFromTop(restorePosition, restoreTop);
            restorePosition = -1;
        }

        refreshing = false;
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<SupportTicket>> loader) {

    }

    /**
     * Row type 0 is a ticket and type 1 is the single footer. The row count and footer text are
     * read from the live loader state, so each notify call evaluates them again.
     */
    private class SupportAdapter extends BaseAdapter {
        private Context context;

        public SupportAdapter(Context context) {
            this.context = context;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            // Only ticket rows are clickable; the footer row is disabled, which is why
            // areAllItemsEnabled returns false.
            return (getItemViewType(i) == 0);
        }

        @Override
        public int getCount() {
            int result = 0;

            result += messages.size();
            // && binds before ||, so the footer is added when the first page is still loading with
            // no tickets, when more pages may follow, or after an error; for example, 20 tickets
            // with more to come give 21 rows, the last being the footer.
            result += (isLoading() && messages.size() == 0 || hasMoreItems() || hasError()) ? 1 : 0;

            return result;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions past the tickets belong to the footer. With two view types, convertView
            // only comes from a row of the same type, so each branch of getView can reuse it as it
            // is.
            return (position < messages.size()) ? 0 : 1;
        }

        @Override
        public Object getItem(int position) {
            return (getItemViewType(position) == 0) ? messages.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Ticket rows use the ticket's hashCode as the id that hasStableIds promises; the
            // footer row gets -1.
            return (getItemViewType(position) == 0) ? messages.get(position).hashCode() : -1;
        }

        private class ViewHolder {
            TextView subject, dateTime, description;
            TextView status;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_status, parent, false);
                }

                // During a pull to refresh the footer stays blank, since the refresh indicator
                // already shows progress.
                if (refreshing) {
                    convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                    convertView.findViewById(R.id.text1).setVisibility(View.GONE);
                } else {
                    // After an error the footer shows a single space as its text and no spinner.
                    if (hasError()) {
                        convertView.findViewById(R.id.progress).setVisibility(View.GONE);
                        ((TextView) convertView.findViewById(R.id.text1)).setText(" ");
                        convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
                        ((TextView) convertView.findViewById(R.id.text1)).setText("Loading...");
                        convertView.findViewById(R.id.text1).setVisibility(View.VISIBLE);
                    }
                }
            } else {
                ViewHolder holder;
                // A new row keeps a ViewHolder in its tag, so recycled rows skip the findViewById
                // lookups.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.support_list_row, parent, false);
                    holder = new ViewHolder();

                    holder.subject = (TextView) convertView.findViewById(R.id.txtSubject);
                    holder.dateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
                    holder.description = (TextView) convertView.findViewById(R.id.txtDescription);
                    holder.status = (TextView) convertView.findViewById(R.id.txtStatus);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                SupportTicket srvMessage = messages.get(position);

                holder.subject.setText(srvMessage.getTitle());
                holder.dateTime.setText(srvMessage.getDate());
                holder.description.setText(srvMessage.getMessage());
                // The status view is styled from the status string and then given that string as
                // its text.
                StatusStyler.setTicketStatusColor(holder.status, srvMessage.getStatus());
                holder.status.setText(srvMessage.getStatus());
            }

            return convertView;
        }
    }

    /*---------- MESSAGE LOADER ----------*/
    private static class SupportLoader extends AsyncTaskLoader<ArrayList<SupportTicket>> {
        /**
         * The offset sent as the next page. It is 0 after reset and grows by each page's ticket
         * count. It becomes -1 once a request fails or returns no tickets, which ends paging.
         */
        private int page = -1;
        /**
         * loading marks a fetch in flight, from the forced load until a result is appended or
         * loading stops; error is set by any failed, empty or non-valid response.
         */
        private boolean loading, error;
        private Context context;
        private String url;
        private String body;
        /**
         * All tickets received since the last reset, in page order; null until the first page
         * arrives.
         */
        private List<SupportTicket> results;
        private String query = null;

        /**
         * The third argument is kept as body; reset(null) starts paging at offset 0 with the
         * loader marked busy.
         */
        public SupportLoader(Context context, String url, String body) {
            super(context);

            this.context = context;
            this.url = url;
            this.body = body;

            reset(null);
        }

        @Override
        public void deliverResult(ArrayList<SupportTicket> data) {
            // Sends each background result through appendResults, so the activity gets the
            // accumulated list instead of only the latest page.
            appendResults(data);
        }

        private void reset(String query) {
            error = false;
            page = 0;
            loading = true;
            results = null;
            this.query = query;
        }

        /**
         * Runs on the loader's background thread and sends the page offset, the action and the
         * user token in an encrypted request. It reads a JSON reply whose "response" field must
         * equal VALID, ignoring case, and whose "data" holds a "list" array of tickets. Every
         * failure path sets error and an offset of -1, then returns whatever tickets were parsed
         * before the failure.
         */
        public ArrayList<SupportTicket> fetchMessages() {
            loading = true;

            ArrayList<SupportTicket> serverTickets = new ArrayList<SupportTicket>();

            Map<String, String> requestMap = new HashMap<String, String>();
            requestMap.put(CryptoLib.getAction(), ApiKeys.getSupportAction());
            requestMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(context));

            Map<String, String> params = new HashMap<String, String>();
            params.put(ApiKeys.params[0], ApiKeys.params[4]);
            // The current offset travels in the encoded parameters as a string.
            params.put(ApiKeys.fields[3], String.valueOf(page));
            requestMap.put(CryptoLib.getParameter(), RequestEncoder.toJson(params));

            String encodedRequestString = RequestEncoder.encryptMap(requestMap);
            Logger.log(encodedRequestString);

            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(url);
            httpRequest.setMethod(CryptoLib.getMethod());
            httpRequest.addParam(CryptoLib.getDefaultAction(), encodedRequestString);

            Logger.log(page + httpRequest.buildQuery());
            // Without a connection no request is made, and paging stops as on any other failure.
            if (NetworkUtil.isConnected(context)) {
                String response = HttpClient.execute(httpRequest);
                // a refresh reset the paging meanwhile: this page and its offset are not wanted
                if (isLoadInBackgroundCanceled()) return serverTickets;

                if (response != null && !TextUtils.isEmpty(response)) {
                    Logger.log(response);

                    error = false;
                    try {
                        // The body is trimmed first, so surrounding whitespace does not break the
                        // parse.
                        JSONObject objResponse = new JSONObject(response.trim());
                        String status = objResponse.getString("response");

                        if (status.equalsIgnoreCase("VALID")) {
                            JSONObject objData = new JSONObject(objResponse.getString("data"));
                            JSONArray supportList = objData.getJSONArray("list");
                            if (supportList.length() > 0) {
                                SupportTicket ticket;
                                for (int i = 0; i < supportList.length(); i++) {
                                    JSONObject supportObj = supportList.getJSONObject(i);

                                    ticket = new SupportTicket();
                                    ticket.setId(supportObj.getString("id"));
                                    ticket.setTitle(supportObj.getString("title"));
                                    ticket.setMessage(supportObj.getString("message"));
                                    ticket.setStatus(supportObj.getString("status"));
                                    ticket.setShowDate(supportObj.getString("showDate"));
                                    serverTickets.add(ticket);
                                }

                                // For example, two pages of 20 give 20 and then 40, and each
                                // value is used as the next page.
                                page += supportList.length();
                            } else {
                                // An empty list ends paging and is flagged as an error, so the
                                // footer shows its error text instead of a spinner.
                                error = true;
                                page = -1;
                            }
                        } else {
                            error = true;
                            page = -1;
                        }
                    } catch (JSONException e) {
                        error = true;
                        page = -1;
                        e.printStackTrace();
                    }
                } else {
                    error = true;
                    page = -1;
                }
            } else {
                error = true;
                page = -1;
            }

            return serverTickets;
        }

        /**
         * Runs on the main thread for each delivery, and on start with null data when results are
         * cached. A copy of the accumulated list is delivered, so the activity can clear its own
         * list without changing the loader's; pages of 20 and 15 tickets deliver 20 and then 35.
         */
        public void appendResults(ArrayList<SupportTicket> data) {
            // Cleared before delivery, so the row count that onLoadFinished triggers already sees
            // the loader as idle.
            loading = false;

            if (data != null) {
                if (results == null) {
                    results = data;
                } else {
                    results.addAll(data);
                }
            }

            // A stopped loader keeps its tickets and delivers them on its next start through
            // onStartLoading.
            if (isStarted()) {
                super.deliverResult((results == null) ? null : new ArrayList<SupportTicket>(results));
            }
        }

        @Override
        public ArrayList<SupportTicket> loadInBackground() {
            return fetchMessages();
        }

        @Override
        protected void onForceLoad() {
            // Busy from the request on, so that scrolling asks for no second load meanwhile.
            loading = true;
            super.onForceLoad();
        }

        @Override
        protected void onStartLoading() {
            // Cached tickets are delivered again without a new request; a new or reset loader
            // fetches instead.
            if (results != null) {
                appendResults(null);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Marks the loader idle and cancels any fetch in progress.
            loading = false;
            cancelLoad();
        }

        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            // The cached tickets are dropped, so the next start fetches from the network.
            results = null;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean hasMore() {
            // Paging goes on until a failure or an empty page sets the offset to -1; reset brings
            // it back to 0.
            return (page != -1);
        }

        public boolean hasError() {
            return error;
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(this, NewSupportActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }
}
