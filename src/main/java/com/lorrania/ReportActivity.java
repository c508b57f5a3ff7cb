/*
 * Shows the report list for the service passed in the launching intent. Each resume checks
 * connectivity, shows a progress dialog and starts loader 0 with a forced load. onCreateLoader
 * builds an encrypted request from the report action and the user token, aimed at baseUrl, and
 * hands it to ReportLoader. onLoadFinished either installs a new list adapter or shows a "no
 * result" toast, then dismisses the dialog. The service is kept in saved state under "SER" so it
 * survives recreation.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrania.adapter.ReportListAdapter;
import com.lorrania.loader.ReportLoader;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Report;
import com.lorrania.model.Service;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReportActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Report>>{
    private Service service;
    private ListView reportList;
    /**
     * The list the adapter shows. Each non-empty load result replaces it; a null or empty result
     * leaves it as it was.
     */
    private ArrayList<Report> reports;
    private String baseUrl;
    /**
     * Created by loadReport and dismissed in onLoadFinished. A second resume before a load
     * finishes overwrites the reference, so only the latest dialog is dismissed there.
     */
    private ProgressDialog pDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.report_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Precondition: the intent must carry a Service under "SERV", or the getTitle call below
        // throws.
        service = (Service) getIntent().getSerializableExtra("SERV");

        getSupportActionBar().setTitle(service.getTitle());
        reportList = (ListView) findViewById(R.id.lvReportList);
        // Without a configured domain the URL is only "/" plus the controller, a relative path.
        if (ServerConfig.getDomainName(this) != null) {
            baseUrl = ServerConfig.getDomainName(this) + "/" +  CryptoLib.getController();
        } else {
            baseUrl = "/" +  CryptoLib.getController();
        }
        reports = new ArrayList<>();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The saved-state key "SER" differs from the intent key "SERV"; onRestoreInstanceState
        // reads "SER".
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState != null){
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up and Back both finish with the same reversed slide, and returning true stops the
            // default handling from running as well.
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads on every resume, so coming back to this screen requests the reports again.
        loadReport();
    }
    private void loadReport(){
        if(NetworkUtil.isConnected(this)){
            pDialog = ProgressDialog.show(this, "", getResources().getString(R.string.opt_loading));
            // initLoader with id 0 reuses an existing loader with this activity as callbacks.
            // forceLoad then starts a fresh load rather than relying on a cached result.
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        }else {
            // Offline there is no dialog and no loader, only the toast.
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    protected void onDestroy() {
        // Destroying loader 0 before super.onDestroy stops any further callbacks into this
        // finished activity.
        getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public Loader<ArrayList<Report>> onCreateLoader(int id, Bundle args) {
        // Both parameters go into one map, which is encrypted into a single string and sent as the
        // value of the default action key.
        String data ;
        Map<String, String> params = new HashMap<String, String>();

        params.put( CryptoLib.getAction(), ApiKeys.getReportAction());
        params.put( CryptoLib.getToken(), DeviceUtil.getUserToken(this));
        data = RequestEncoder.encryptMap(params);
        Logger.log(data);
        HttpRequest serverRequest = buildServerRequest(data);

        return new ReportLoader(this, serverRequest);
    }

    private HttpRequest buildServerRequest(String data) {
        HttpRequest request = new HttpRequest();
        request.setUrl(baseUrl);
        request.setMethod( CryptoLib.getMethod());
        request.addParam( CryptoLib.getDefaultAction(), data);
        return request;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Report>> loader, ArrayList<Report> data) {
        // A null result and an empty list both end in the same "no result" toast and keep the list
        // already shown.
        if(data != null) {
            if (data.size() > 0){
                // the loader hands back the same list on a return to the screen: it is not emptied
                if (reports != data) reports.clear();
                this.reports = data;
                // A new adapter is built on each non-empty result instead of refreshing the old
                // one.
                ReportListAdapter adapter = new ReportListAdapter(this, reports);
                this.reportList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }else {
                Toast.makeText(this, getResources().getString(R.string.no_result), Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(this, getResources().getString(R.string.no_result), Toast.LENGTH_LONG).show();
        }

        // Runs for every outcome, so the progress dialog closes even when no data came back.
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

    /**
     * Nothing is released on reset; reports keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Report>> loader) {

    }
}
