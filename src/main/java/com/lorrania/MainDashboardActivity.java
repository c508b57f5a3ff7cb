/*
 * Runs the main screen after login. A navigation drawer lists a fixed Home entry, then the active
 * services read from the local database. Picking an entry either swaps in the home fragment or
 * starts the activity that matches the service's uri or type. The index of the last opened service
 * is written to the "STATE" preferences under "POS"; onResume reads it back and returns to home
 * when it is non-zero, and onCreate reopens it after a re-creation. Each resume also checks the
 * session and reloads the profile and balance, fetched in the background when online and read from
 * the stored value otherwise.
 */
package com.lorrania;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrania.adapter.MenuListAdapter;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.dialogs.FundListDialogFragment;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Fund;
import com.lorrania.model.Service;
import com.lorrania.history.HomeFragment;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own clicks (menu button, add-funds), to drawer row clicks and to the fund
 * chooser's selection, so each of these leads back into this activity's methods.
 */
public class MainDashboardActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, FundListDialogFragment.FundListener {

    //ui
    private DrawerLayout drawer; // declare drawerlayout
    private ListView menuList; // declare listview
    private LinearLayout drawerPanel; // declare listview parent view
    private ActionBarDrawerToggle drawerToggle; // make drawer listener
    private CharSequence openedTitle; // When drawer opened set title to this
    private CharSequence currentTitle; // declare title to set later according to navigation position
    private Toolbar toolbar; // toolbar
    private ImageButton menuButton; // button to show drawer
    private TextView toolbarTitle; // toolbar title textview declare
    private TextView userThumb, userAmount, addFundsButton; // thumb,amount and addfund ui
    private LinearLayout profileLayout; // profile layout
    private TextView fullName; // full name on profile

    //objects
    private String baseUrl; // base url
    private DatabaseAccess dbHelper; // database access
    /**
     * Backs the drawer adapter, so a row index is also an index into this list; index 0 is always
     * the Home entry that loadServices adds first.
     */
    private ArrayList<Service> services; // service array-list
    private MenuListAdapter menuAdapter; // menu list adapter

    //others
    private double balance = 0; // balance variable declare

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_new_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar is used
        // below, otherwise that call returns null.
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        // Both titles start as the activity label. openedTitle stays fixed and is shown while the
        // drawer is open, while currentTitle is replaced through setTitle.
        openedTitle = currentTitle = getTitle();

        // Brand name may be empty, so fall back to a default title
        if (!TextUtils.isEmpty(ServerConfig.getBrandName(this)))
            toolbarTitle.setText(ServerConfig.getBrandName(this));
        else toolbarTitle.setText("ACME");

        dbHelper = new DatabaseAccess(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout); // find layout by id
        menuButton = (ImageButton) findViewById(R.id.toggleMenu); // menubutton initialize
        menuList = (ListView) findViewById(R.id.lvMenu); // set menu list
        menuButton.setOnClickListener(this); // provide command to menubutton
        menuList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // listview click mode
        menuList.setOnItemClickListener(this); // provide listener to list item

        drawerPanel = (LinearLayout) findViewById(R.id.drawer); // initialize drawer panel
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);

        // The toggle is used only for its open and close callbacks, which swap the toolbar text
        // between the two titles and rebuild the options menu. Its own indicator is switched off
        // just below, so the custom menu button opens the drawer instead.
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                toolbarTitle.setText(currentTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                toolbarTitle.setText(openedTitle);
                invalidateOptionsMenu();
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawer.addDrawerListener(drawerToggle);

        // Must run before openService below, which indexes into services; even if reading the
        // database fails, the list already holds Home at index 0.
        loadServices(); // import services

        userThumb = (TextView) findViewById(R.id.txtUserThumb);
        userAmount = (TextView) findViewById(R.id.txtUserAmount);
        addFundsButton = (TextView) findViewById(R.id.txtAddFunds);
        profileLayout = (LinearLayout) findViewById(R.id.layoutProfile);
        fullName = (TextView) findViewById(R.id.txtFullName);
        addFundsButton.setOnClickListener(this);

        // On a fresh start Home is checked and shown. After a re-creation, the position stored in
        // preferences, not the one in the bundle, decides what is reopened, so a non-zero value
        // starts that service's activity again.
        if (savedInstanceState == null) {
            menuList.setItemChecked(0, true);
            openService(0);
        } else {
            //restore the last saved position
            openService(getSharedPreferences("STATE", MODE_PRIVATE).getInt("POS", 0));
        }

        // Built after the first openService but before onResume can start a balance request that
        // uses it. With a domain D and controller C the url is D/C; without a domain it is just
        // /C.
        if (ServerConfig.getDomainName(this) != null)
            baseUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        else baseUrl = "/" + CryptoLib.getController();

        // Shows the stored notice only when the flag is set; showNotice itself skips a null or
        // blank message.
        if (DeviceUtil.isNoticeShown(this)) showNotice();

    }

    private void showNotice() {
        //show the stored notice text in a dialog
        String message = DeviceUtil.getNoticeMessage(this);
        if (message != null && message.trim().length() > 0)
        {
            // Not cancelable, so the notice goes away only through its OK button.
            AlertDialog.Builder noticeBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            noticeBuilder.setCancelable(false);
            noticeBuilder.setTitle(getResources().getString(R.string.notice));
            noticeBuilder.setMessage(message);

            noticeBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            noticeBuilder.create().show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a session cleared elsewhere sends the user to
        // login here; the profile and balance are reloaded each time as well.
        checkSession();
        loadProfile();
        DeviceUtil.setIsOn(this, true);
        try {
            // A failure while reading the stored position is logged and ignored so that resuming
            // goes on.
            restorePosition(getSharedPreferences("STATE", MODE_PRIVATE).getInt("POS", 0));
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }

    }

    // returns to the home screen when another service was opened last
    private void restorePosition(int position) {
        // POS keeps the last non-home service index, since opening Home never saves it; any value
        // other than 0 therefore brings the user back to the home fragment on each resume.
        if (position != 0) showHome();
    }

    @Override
    protected void onDestroy() {
        // Closes the database connection that loadServices opened for the adapter.
        if (menuAdapter != null) menuAdapter.closeDatabase();
        DeviceUtil.setIsOn(this, false);
        super.onDestroy();
    }

    private void checkSession() {
        //go to login when the user is neither logged in nor stored in the database
        try {
            // The database is opened only for the user check and closed right after, before any
            // redirect.
            dbHelper.open();
            boolean has = dbHelper.hasUsers();
            dbHelper.close();

            // Redirects only when both checks fail: a login flag without a stored user, or a
            // stored user without the flag, keeps the user here. An exception skips the redirect
            // and is only logged.
            if (!DeviceUtil.isLoggedIn(this) && !has) goToLogin();
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }

    }


    //open the login screen and close this one
    private void goToLogin() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        // Finishing removes the dashboard from the back stack, so pressing back on the login
        // screen does not return here.
        finish();
    }

    private void loadProfile() {
        dbHelper.open();
        Cursor cur = dbHelper.getLoggedInUser();
        // Nothing is updated when no logged-in user row exists; the cursor and database are closed
        // in both cases.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            // Column 1 holds the display name and column 0 the fallback. The thumb is the first
            // letter upper-cased, so a name starting with "k" gives "K".
            if (!TextUtils.isEmpty(cur.getString(1))) {
                userThumb.setText(Character.toString(cur.getString(1).charAt(0)).toUpperCase());
                fullName.setText(cur.getString(1));
            } else {
                userThumb.setText(Character.toString(cur.getString(0).charAt(0)).toUpperCase());
                fullName.setText(cur.getString(0));
            }
            //if internet available then refresh it. otherwise show the wallet from db
            if (NetworkUtil.isConnected(this)) refreshBalance();
            else {
                balance = cur.getDouble(5);
                // Two decimals, so 12.5 is shown as "12.50".
                userAmount.setText(String.format("%.2f", balance));
            }
        }
        cur.close();
        dbHelper.close();
    }

    private void loadServices() {
        try {
            //the home entry comes first, followed by the services stored in the database
            services = new ArrayList<>();

            // The Home entry is built in code, not read from the table, and openService recognises
            // it by its uri "home" rather than its id or type.
            Service home = new Service();
            home.setId("5987678");
            home.setType(5987678);
            home.setTitle("Home");
            home.setUri("home");
            services.add(home);

            dbHelper.open();
            Cursor cur = dbHelper.getActiveServices();
            if (cur.getCount() > 0) {
                // Each row becomes one Service in cursor order, so the drawer lists services after
                // Home in the order getActiveServices returns them. Column 4 is not read.
                while (cur.moveToNext()) {
                    Service mService = new Service();
                    mService.setId(cur.getString(0));
                    mService.setTitle(cur.getString(1));
                    mService.setUri(cur.getString(2));
                    mService.setType(cur.getInt(3));
                    mService.setRequiredPin(cur.getInt(5));
                    mService.setMinimum(cur.getDouble(6));
                    mService.setMaximum(cur.getDouble(7));
                    mService.setMinLength(cur.getInt(8));
                    mService.setMaxLength(cur.getInt(9));
                    mService.setRiskAmount(cur.getDouble(10));
                    mService.setShorting(cur.getInt(11));
                    services.add(mService);
                }
            }
            cur.close();
            dbHelper.close();

            //set the services to the listview
            menuAdapter = new MenuListAdapter(this, services);
            // The adapter keeps its own database connection open until onDestroy closes it.
            menuAdapter.openDatabase();
            menuList.setAdapter(menuAdapter);
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }
    }


    //menu call method
    private void openService(int pos) {
        //opens the activity that matches the selected service's type
        Service mService = services.get(pos);

        //a service of kind -1 offers data packages
        if (mService.getType() == -1) {
            // The type check comes before the uri switch, so a type of -1 opens the data package
            // screen whatever its uri. Besides Home, this is the only branch that does not save
            // the position.
            Intent dataPackageIntent = new Intent(this, DataPackageActivity.class);
            dataPackageIntent.putExtra("SERV", mService);
            startActivity(dataPackageIntent);
            overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        } else {
            // Every other service is chosen by its uri. Each branch saves the position before
            // starting its activity and passes the service as the "SERV" extra.
            switch (mService.getUri()) {
                //this is home service
                case "home":
                    // Home does not save its index, so POS still holds the last service opened.
                    showHome();
                    break;

                case "sms":
                    // savePosition uses commit, so POS is written before the next activity starts
                    // and is already in place when onResume reads it on return.
                    savePosition(pos);
                    Intent smsIntent = new Intent(this, SMSActivity.class);
                    smsIntent.putExtra("SERV", mService);
                    startActivity(smsIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                case "billpay":
                    savePosition(pos);
                    Intent billPayIntent = new Intent(this, BillPayActivity.class);
                    billPayIntent.putExtra("SERV", mService);
                    startActivity(billPayIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                case "prepaidcard":
                    savePosition(pos);
                    Intent prepaidIntent = new Intent(this, PrepaidActivity.class);
                    prepaidIntent.putExtra("SERV", mService);
                    startActivity(prepaidIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                case "report":
                    savePosition(pos);
                    Intent reportIntent = new Intent(this, ReportActivity.class);
                    reportIntent.putExtra("SERV", mService);
                    startActivity(reportIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                case "support":
                    savePosition(pos);
                    Intent supportIntent = new Intent(this, SupportActivity.class);
                    supportIntent.putExtra("SERV", mService);
                    startActivity(supportIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                case "history":
                    savePosition(pos);
                    Intent historyIntent = new Intent(this, HistoryActivity.class);
                    historyIntent.putExtra("SERV", mService);
                    startActivity(historyIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;

                default:
                    //services of category 512 open the global activity
                    if (mService.getType() == 512) {
                        // Services whose uri matches none of the cases are split by type: 512 goes
                        // to the global screen, anything else to the generic request screen.
                        savePosition(pos);
                        Intent globalIntent = new Intent(this, GlobalActivity.class);
                        globalIntent.putExtra("SERV", mService);
                        startActivity(globalIntent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    } else {
                        //default request page
                        savePosition(pos);
                        Intent requestIntent = new Intent(this, RequestActivity.class);
                        requestIntent.putExtra("SERV", mService);
                        startActivity(requestIntent);
                        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    break;
            }
        }
    }

    //home fragment call
    private void showHome() {
        // Re-checks row 0 so the drawer highlight follows Home even when this is called from
        // onResume through restorePosition.
        menuList.setItemChecked(0, true);
        menuList.setSelected(true);
        // replace drops any fragment already in the container, so repeated calls leave a single
        // HomeFragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_container, new HomeFragment(), "Home")
                .commit();
        // The int overload of setTitle resolves the string and passes it to the override below.
        // That updates currentTitle and the toolbar text, replacing the brand name set in
        // onCreate.
        setTitle(R.string.app_name);
        drawer.closeDrawer(drawerPanel);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.toggleMenu:
                // Opens the drawer directly because the toggle's indicator is disabled.
                drawer.openDrawer(Gravity.LEFT);
                break;

            //wallet click
            case R.id.txtAddFunds:
                //addbalance module call
                showPaymentOptions();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Covers Home (row 0) too; openService decides between the home fragment and a new
        // activity.
        menuList.setItemChecked(i, true);
        menuList.setSelected(true);
        openService(i);
    }

    //To track the last service open position in app service panel!
    private void savePosition(int pos) {
        SharedPreferences sp = getSharedPreferences("STATE", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("POS", pos);
        // commit writes synchronously and returns whether it succeeded; the result is not checked
        // here.
        editor.commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Copies the stored position into the bundle; onCreate reads the preference again rather
        // than this value.
        outState.putInt("POS", getSharedPreferences("STATE", MODE_PRIVATE).getInt("POS", 0));
        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle with the drawer state restored after onCreate.
        drawerToggle.syncState();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Every title change goes through here, so onDrawerClosed shows whichever title was set
        // last.
        currentTitle = title;
        toolbarTitle.setText(currentTitle);
    }

    //balance load from server
    private void refreshBalance() {
        //the balance is requested from the server and parsed from the json response
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                // Runs off the main thread, where a network call is not allowed.
                return fetchBalance(voids);
            }

            @Override
            protected void onPostExecute(String results) {
                // Runs on the main thread with the raw response, so views can be changed here.
                showBalance(results);
            }

            //fetch from server
            protected String fetchBalance(Void... params) {
                // The action and the user token go into one map. The map is encoded into a single
                // string and sent as the only parameter, under the default action key, to baseUrl
                // with the method CryptoLib supplies.
                Map<String, String> parts = new HashMap<>();
                parts.put(CryptoLib.getAction(), ApiKeys.getBalanceAction());
                parts.put(CryptoLib.getToken(), DeviceUtil.getUserToken(MainDashboardActivity.this));
                String dataPart = RequestEncoder.encryptMap(parts);
                HttpRequest request = new HttpRequest();
                request.setUrl(baseUrl);
                request.setMethod(CryptoLib.getMethod());
                request.addParam(CryptoLib.getDefaultAction(), dataPart);
                return HttpClient.execute(request);
            }


            protected void showBalance(String res) {
                // A null response leaves the amount text as it was.
                if (res != null) {
                    Logger.log(res);
                    try {
                        JSONObject jsonObject = new JSONObject(res.trim());
                        // Only a "response" of VALID, in any letter case, is read further. Its
                        // "data" value is itself a JSON string and is parsed a second time to
                        // reach "balance". Any other response shows the stored balance.
                        if (jsonObject.getString("response").equalsIgnoreCase("VALID")) {
                            JSONObject dataPart = new JSONObject(jsonObject.getString("data"));
                            // The fetched amount is shown but not stored in the balance field.
                            userAmount.setText(String.format("%.2f", parseBalance(dataPart.getString("balance"))));
                        } else userAmount.setText(String.format("%.2f", balance));

                    } catch (JSONException e) {
                        Logger.log("" + e.getMessage());
                        //on error show the stored balance
                        userAmount.setText(String.format("%.2f", balance));
                    }
                }
            }

        }.execute();
    }

    //parses a balance that may carry a " BDT" suffix
    private Double parseBalance(String balance) {
        // Example: "1250.50 BDT" contains BDT, so the " BDT" suffix is removed and 1250.5 is
        // returned, shown as "1250.50". "12BDT", without the space, keeps its letters and fails to
        // parse.
        try {
            double amount;
            if (balance.contains("BDT"))
                amount = Double.parseDouble(balance.replace(" BDT", ""));
            else amount = Double.parseDouble(balance);
            return amount;
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }
        // A value that fails to parse, or a null, logs the error and gives 0.
        return 0D;
    }


    //the change pin option depends on the user's verification type
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        //setting permission for pin change
        String vType = DeviceUtil.getUserVertype(this);

        // Only PIN and NONE show the change-PIN item; OTP and any other value hide it. The menu is
        // rebuilt on each drawer open and close through invalidateOptionsMenu.
        if (vType.equalsIgnoreCase("PIN")) menu.findItem(R.id.action_changepin).setVisible(true);
        else if (vType.equalsIgnoreCase("OTP")) menu.findItem(R.id.action_changepin).setVisible(false);
        else if (!vType.equalsIgnoreCase("NONE")) menu.findItem(R.id.action_changepin).setVisible(false);
        else menu.findItem(R.id.action_changepin).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_changepin:
                Intent changePinIntent = new Intent(this, ChangePinActivity.class);
                startActivity(changePinIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.action_changepassword:
                Intent changePasswordIntent = new Intent(this, ChangePasswordActivity.class);
                startActivity(changePasswordIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.action_profile:
                Intent profileIntent = new Intent(this, MyProfileActivity.class);
                startActivity(profileIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.action_paymenthistory:
                Intent payHistoryIntent = new Intent(this, PayHistoryActivity.class);
                startActivity(payHistoryIntent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.action_addfund:
                showPaymentOptions();//call choice module
                break;

            case R.id.action_aboutus:
                showAboutUs();
                break;

            case R.id.action_logout:
                confirmLogout();
                break;

            default:
                // Items not handled here go to the superclass; handled ones return true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void openAddFund() {
        Intent addFund = new Intent(this, AddFundActivity.class);
        startActivity(addFund);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void openFundRequest() {
        Intent addFund = new Intent(this, FundRequestActivity.class);
        startActivity(addFund);
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void showPaymentOptions() {
        //1 = payment gateway, 2 = ePin voucher
        ArrayList<Fund> gatewayFundList = new ArrayList<>();

        Fund gateway = new Fund();
        gateway.setId("1");
        gateway.setTitle("Payment Gateway");

        Fund voucher = new Fund();
        voucher.setId("2");
        voucher.setTitle("ePin Voucher");

        // The voucher is always offered and listed first. The gateway is added only when SSL is
        // enabled, so the chooser may hold a single entry.
        gatewayFundList.add(voucher);
        if (DeviceUtil.isSslEnabled(this)) gatewayFundList.add(gateway);

        // Back and outside taps do not cancel the chooser. The choice comes back through
        // onFundSelected via the listener attached here.
        FundListDialogFragment fundListDialog = new FundListDialogFragment();
        fundListDialog.setFunds(gatewayFundList);
        fundListDialog.setCancelable(false);
        fundListDialog.attachListener(this);

        fundListDialog.show(getSupportFragmentManager(), "opt");
    }

    private void showAboutUs() {
        //in this function we use alert dialog
        final AlertDialog.Builder aboutUsBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        aboutUsBuilder.setCancelable(false);

        View aboutUs = getLayoutInflater().inflate(R.layout.about_us_dialog, null);
        //in this function we use inflate the layout
        TextView version = (TextView) aboutUs.findViewById(R.id.txtVersion);
        TextView developed = (TextView) aboutUs.findViewById(R.id.txtDevelopedBy);
        TextView mail = (TextView) aboutUs.findViewById(R.id.txtMail);
        TextView web = (TextView) aboutUs.findViewById(R.id.txtWeb);
        TextView title = (TextView) aboutUs.findViewById(R.id.txtDialogTitle); //dialog title
        title.setText(getResources().getString(R.string.abt_us)); //set dialog title
        aboutUsBuilder.setView(aboutUs); //build dialog

        //get version
        PackageManager manager = getPackageManager(); //get package manager object

        String packageName = getPackageName(); //get package name

        try {
            PackageInfo info = manager.getPackageInfo(packageName, 0); //get package info
            // On success the label reads the fixed prefix plus versionName; if the package is not
            // found, the label keeps its layout text.
            version.setText("ACME - " + info.versionName); //finally set version
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();                    //if no version found, keep blank
        }

        developed.setText("ACME");
        mail.setText("sales@acme.example");
        web.setText("http://acme.example/");

        aboutUsBuilder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //close dialog. we dont need the i parameter, so keep it blank
                dialogInterface.dismiss();
            }
        });

        aboutUsBuilder.create().show(); //finally create dialog.
    }

    private void performLogout() {
        // The stored login is blanked first. The tables are cleared and the login screen opened
        // only when saving returns true; otherwise the user stays here.
        if (DeviceUtil.saveLoginState(MainDashboardActivity.this, "", "", "", false)) {
            dbHelper.open();
            // With the users table empty and the login flag cleared, checkSession would send the
            // user to login on the next resume.
            dbHelper.clearUsers(); // clear old user from database
            dbHelper.clearServices();
            dbHelper.close();

            goToLogin();
        }
    }

    // asks for confirmation before logging out
    private void confirmLogout() {
        final AlertDialog.Builder logOutBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        logOutBuilder.setCancelable(false);

        View dialogView = LayoutInflater.from(this).inflate(R.layout.logout_dialog, null);
        Button confirm = (Button) dialogView.findViewById(R.id.btnConfirm);
        Button cancel = (Button) dialogView.findViewById(R.id.btnCancel);

        logOutBuilder.setTitle(getResources().getString(R.string.logout));
        logOutBuilder.setMessage(getResources().getString(R.string.logout_msg));
        logOutBuilder.setView(dialogView);

        // The builder's own buttons are not used. The two buttons from the inflated layout dismiss
        // this dialog instance, which is why it is created before their listeners are set.
        final AlertDialog dialog = logOutBuilder.create();

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // performLogout runs before dismiss; if it succeeds, the activity is already
                // finishing when the dialog closes.
                performLogout();
                dialog.dismiss();

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onFundSelected(Fund fundResponse) {
        // Id "1" is the gateway; any other id, such as the voucher's "2", opens the fund request
        // screen.
        if (fundResponse.getId().equalsIgnoreCase("1")) openAddFund(); // Payment gateway call
        else openFundRequest(); // fund request
    }
}
