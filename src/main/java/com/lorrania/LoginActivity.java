/*
 * Shows the signed-in dashboard: a header with the stored user's name, initial, email and balance,
 * and a grid of active services read from the local database. Each resume checks the session,
 * reloads the profile and rebuilds the grid. The balance comes from a background request to
 * baseUrl when the network is up, and from the stored row otherwise. A tap on the grid sends the
 * service to a screen chosen by its uri and type. The menu and the add-fund link open payment,
 * history, profile, password, PIN, about and logout flows, and the change-PIN item depends on the
 * stored verification type.
 */
package com.lorrania;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorrania.adapter.ServiceGridAdapter;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.dialogs.FundListDialogFragment;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Fund;
import com.lorrania.model.Service;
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
 * Receives grid taps as the item click listener, and the payment choice from the fund dialog
 * through FundListener.
 */
public class LoginActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, FundListDialogFragment.FundListener{
    private ServiceGridView serviceGrid;
    private ServiceGridAdapter serviceAdapter;
    private DatabaseAccess dbHelper;
    /**
     * Filled by loadServices and passed to the adapter, so a grid position in onItemClick picks
     * the matching Service from this same list.
     */
    private ArrayList<Service> services;
    private FrameLayout upButtonLayout,downButtonLayout;
    private TextView profileSymbol,userName,userEmail,amountText,addFundText;
    /**
     * Built once in onCreate and read later by the balance request on a background thread.
     */
    private String baseUrl;
    /**
     * Set only from the stored row when offline. Otherwise it stays 0.0, and that is the value
     * shown when a server reply is invalid or cannot be parsed.
     */
    private double balance=0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_layout);
        if(!TextUtils.isEmpty(ServerConfig.getBrandName(this))){
            getSupportActionBar().setTitle(ServerConfig.getBrandName(this));
        }else{
            getSupportActionBar().setTitle("SAMPLEAPP");
        }

        serviceGrid=(ServiceGridView)findViewById(R.id.gridView);
        serviceGrid.setDrawSelectorOnTop(false);
        serviceGrid.setOnItemClickListener(this);

        dbHelper=new DatabaseAccess(this);
        upButtonLayout=(FrameLayout)findViewById(R.id.imgUp);
        downButtonLayout=(FrameLayout)findViewById(R.id.imgDown);
        profileSymbol=(TextView)findViewById(R.id.txtProfileSymbol);
        userName=(TextView)findViewById(R.id.txtUserName);
        userEmail=(TextView)findViewById(R.id.txtUserEmail);
        amountText=(TextView)findViewById(R.id.txtAmount);
        addFundText=(TextView)findViewById(R.id.txtAddFound);

        addFundText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               showPaymentOptions();
            }
        });

        // Without a domain the URL is only a path, starting with "/".
        if(ServerConfig.getDomainName(this)!=null){
            baseUrl =ServerConfig.getDomainName(this)+"/"+CryptoLib.getController();
        }else{
            baseUrl ="/"+CryptoLib.getController();
        }

        // The notice is checked once per creation, not on each resume, and showNotice itself skips
        // blank messages.
        if(DeviceUtil.isNoticeShown(this)){
            showNotice();
        }

        // The arrow layouts swap. Scrolling up reveals the down control and hides the up one, and
        // scrolling down does the reverse.
        serviceGrid.setOnDetectScrollListener(new ScrollDirectionListener() {
            @Override
            public void onScrollUp() {
                downButtonLayout.setVisibility(View.VISIBLE);
                upButtonLayout.setVisibility(View.GONE);
            }

            @Override
            public void onScrollDown() {
                upButtonLayout.setVisibility(View.VISIBLE);
                downButtonLayout.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Runs on every return to this screen, so the header and grid reflect the database as it
        // stands at each resume. If checkSession starts MainActivity and finishes this activity,
        // the two loads below still run in that call.
        checkSession();
        loadProfile();
        loadServices();
        DeviceUtil.setIsOn(this, true);
    }

    @Override
    protected void onDestroy(){

        // The adapter's database is opened in loadServices right after the adapter is built. Here
        // it is closed before teardown.
        if(serviceAdapter!=null){
            serviceAdapter.closeDatabase();
        }
        DeviceUtil.setIsOn(this, false);
        super.onDestroy();
    }

    private void showNotice(){
        String msg=DeviceUtil.getNoticeMessage(this);
        // A null, empty or whitespace-only message shows nothing.
        if(msg !=null && msg.trim().length()>0){
            AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
            // Not cancelable, so only the OK button closes it.
            builder.setCancelable(false);
            builder.setTitle(getResources().getString(R.string.notice));
            builder.setMessage(msg);

            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

        }
    }

    /**
     * Sends the user to the login screen only when the device is not marked logged in and the
     * users table is also empty; either condition alone keeps the dashboard. Any exception, such
     * as a database failure, is logged and the user stays here.
     */
    private void checkSession(){
        try{
            dbHelper.open();
            boolean users=dbHelper.hasUsers();
            dbHelper.close();
            if(!DeviceUtil.isLoggedIn(this) && !users){
                goToLogin();
            }
        }catch(Exception e){
            Logger.log(e.getMessage()+" ");
        }

    }

    /**
     * Finishing this activity keeps it off the back stack, so Back from the login screen does not
     * return to the dashboard.
     */
    private void goToLogin(){
        startActivity(new Intent(this,MainActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }


    /**
     * Runs the request off the main thread and applies the reply on it. The reply touches only
     * amountText, so it does not need the cursor that loadProfile has already closed.
     */
    private void fetchBalance(){
        new AsyncTask<Void, Void, String>() {


            @Override
            protected String doInBackground(Void... params) {
                return requestBalance(params);
            }

            @Override
            protected void onPostExecute(String result) {
              handleBalanceResponse(result);
            }

            protected String requestBalance(Void... voids) {
                // Action and token are encrypted together into one string, which is sent as the
                // only parameter under the default action key.
                Map<String,String> params=new HashMap<String, String>();
                params.put(CryptoLib.getAction(), ApiKeys.getBalanceAction());
                params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(LoginActivity.this));
                String data=RequestEncoder.encryptMap(params);


                HttpRequest request=new HttpRequest();
                request.setUrl(baseUrl);
                request.setMethod(CryptoLib.getMethod());
                request.addParam(CryptoLib.getDefaultAction(),data);

                return HttpClient.execute(request);
            }

            protected void handleBalanceResponse(String result) {
                // A null result, such as no reply, leaves the amount text as it was.
                if(result!=null){
                    Logger.log(result);
                    try{
                        JSONObject object=new JSONObject(result.trim());
                        // Only a case-insensitive VALID response reads the balance, and data is
                        // parsed again from its string value. Any other response shows the
                        // fallback field.
                        if(object.getString("response").equalsIgnoreCase("VALID")){
                            JSONObject object1=new JSONObject(object.getString("data"));
                            // For example, a balance of "125.5 BDT" becomes 125.5 and is shown as
                            // "125.50". %.2f uses the default locale, so the decimal mark can
                            // differ.
                            amountText.setText(String.format("%.2f",parseBalance(object1.getString("balance"))));
                        }else{
                            amountText.setText(String.format("%.2f",balance));
                        }
                    }catch(JSONException e){
                        Logger.log(e.getMessage()+"");
                        amountText.setText(String.format("%.2f",balance));
                    }
                }
            }
        }.execute();
    }


    /**
     * When the text contains BDT, the " BDT" suffix is removed and the rest is parsed, so "80 BDT"
     * gives 80.0. Text with BDT but no space before it, or any other unparsable text, throws
     * inside the try, is logged and yields 0.0.
     */
    private Double parseBalance(String statement){
        try{
            if(statement.contains("BDT")){
                return Double.parseDouble(statement.replace(" BDT",""));
            }else{
                return Double.parseDouble(statement);
            }
        }catch(Exception e){
            Logger.log(e.getMessage()+" ");
        }
        return 0.0;
    }

    /**
     * Reads the logged-in user's row by column position. Column 1 gives the name when not empty,
     * else column 0; column 3 gives the email when not empty, else column 2; column 5 holds the
     * stored balance. The initial is the first character of the chosen name, upper-cased. With no
     * row, the header keeps its previous text and no balance is fetched.
     */
    private void loadProfile(){
        dbHelper.open();
        Cursor cursor=dbHelper.getLoggedInUser();
        if(cursor.getCount()>0){
            cursor.moveToFirst();
            if(!TextUtils.isEmpty(cursor.getString(1))){
                profileSymbol.setText(Character.toString(cursor.getString(1).charAt(0)).toUpperCase());
                userName.setText(cursor.getString(1));
            }else{
                profileSymbol.setText(Character.toString(cursor.getString(0).charAt(0)).toUpperCase());
                userName.setText(cursor.getString(0));
            }

            if(!TextUtils.isEmpty(cursor.getString(3))){
                userEmail.setText(cursor.getString(3));
            }else{
                userEmail.setText(cursor.getString(2));
            }

            // Online, the balance comes from the server. Offline, the stored one is shown.
            if(NetworkUtil.isConnected(this)){
                fetchBalance();
            }else{
                // The stored value also becomes the fallback that a later failed server reply
                // would display.
                balance=cursor.getDouble(5);
                amountText.setText(String.format("%.2f",balance));
            }

        }
        // Cursor and database are closed whether or not a row was found.
        cursor.close();
        dbHelper.close();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // PIN and NONE show the change-PIN item; OTP and any other value hide it.
        String vertype=DeviceUtil.getUserVertype(this);

        if(vertype.equalsIgnoreCase("PIN")){
            menu.findItem(R.id.action_changepin).setVisible(true);
        }else if(vertype.equalsIgnoreCase("OTP")){
            menu.findItem(R.id.action_changepin).setVisible(false);
        }else if(vertype.equalsIgnoreCase("NONE")){
            menu.findItem(R.id.action_changepin).setVisible(true);
        }else{
            menu.findItem(R.id.action_changepin).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true to consume the selection, and unknown ids go to the
        // superclass.
        int id = item.getItemId();

        switch(id){
            case R.id.action_addfund:
                 showPaymentOptions();
                return true;
            case R.id.action_paymenthistory:
                startActivity(new Intent(this, PayHistoryActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return true;
            case R.id.action_profile:
                startActivity(new Intent(this, MyProfileActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return true;
            case R.id.action_changepassword:
                startActivity(new Intent(this, ChangePasswordActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return true;
            case R.id.action_changepin:
                startActivity(new Intent(this, ChangePinActivity.class));
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                return true;
            case R.id.action_aboutus:
                showAboutDialog();
                return true;
            case R.id.action_logout:
                confirmLogout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openAddFund(){
        startActivity(new Intent(this, AddFundActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    private void openFundRequest(){
        startActivity(new Intent(this, FundRequestActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The voucher entry (id "2") is always listed first, and the gateway entry (id "1") is added
     * after it only when SSL is enabled. These ids must match onFundSelected, which opens
     * AddFundActivity for "1" and FundRequestActivity for anything else.
     */
    private void showPaymentOptions(){
        ArrayList<Fund> funds=new ArrayList<>();

        Fund gateway=new Fund();
        gateway.setId("1");
        gateway.setTitle("Payment Gateway");

        Fund voucher=new Fund();
        voucher.setId("2");
        voucher.setTitle("ePin Voucher");

        funds.add(voucher);

        if(DeviceUtil.isSslEnabled(this)){
            funds.add(gateway);
        }

        FundListDialogFragment fundListDialog=new FundListDialogFragment();
        fundListDialog.setFunds(funds);
        fundListDialog.setCancelable(false);
        // Registering this activity routes the user's choice to onFundSelected.
        fundListDialog.attachListener(this);

        fundListDialog.show(getSupportFragmentManager(),"opt");
    }

    private void showAboutDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        LayoutInflater inflater=getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.about_us_dialog, null);
        TextView versionText=(TextView)dialogView.findViewById(R.id.txtVersion);
        TextView devText=(TextView)dialogView.findViewById(R.id.txtDevelopedBy);
        TextView mailText=(TextView)dialogView.findViewById(R.id.txtMail);
        TextView webText=(TextView)dialogView.findViewById(R.id.txtWeb);
        TextView titleText=(TextView)dialogView.findViewById(R.id.txtDialogTitle);

        titleText.setText(getResources().getString(R.string.abt_us));
        builder.setView(dialogView);

        // If the package lookup fails, the stack trace is printed and the version line keeps its
        // layout text.
        PackageManager pm=getPackageManager();
        String packageName=getPackageName();
        try {
            PackageInfo info=pm.getPackageInfo(packageName,0);
            versionText.setText("SAMPLE"+" - "+info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        devText.setText("SAMPLEAPP");
        mailText.setText("sales@sampleapp.example");
        webText.setText("http://sampleapp.example/");
        builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears users and services and goes to login only when saving the empty login state succeeds.
     * If saving fails nothing else happens, and confirmLogout still dismisses the dialog.
     */
    private void logoutUser(){

        if (DeviceUtil.saveLoginState(this, "", "", "", false)) {
            dbHelper.open();
            dbHelper.clearUsers();
            dbHelper.clearServices();
            dbHelper.close();
            goToLogin();
        }

    }

    /**
     * The buttons sit in the custom view, so their listeners are attached after create() and can
     * refer to the built dialog. Back, outside taps and cancel are all disabled, so only one of
     * the two buttons closes it.
     */
    private void confirmLogout(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.logout_dialog, null);
        Button btnConfirm = (Button) dialogView
                .findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) dialogView
                .findViewById(R.id.btnCancel);

        builder.setTitle(getResources().getString(R.string.logout));
        builder.setMessage(getResources().getString(R.string.logout_msg));

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logoutUser();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Rebuilds the list and the adapter from the active services on each call, and column 4 is
     * never read. After the count check, moveToNext starts from before the first row, so each row
     * is visited once. Any exception is logged, and the grid keeps whatever adapter it had.
     */
    private void loadServices(){
        Service service;

        try{
            services = new ArrayList<Service>();
            dbHelper.open();
            Cursor cursor=dbHelper.getActiveServices();
            if(cursor.getCount()>0){
                while(cursor.moveToNext()){
                    service=new Service();
                    service.setId(cursor.getString(0));
                    service.setTitle(cursor.getString(1));
                    service.setUri(cursor.getString(2));
                    service.setType(cursor.getInt(3));
                    service.setRequiredPin(cursor.getInt(5));
                    service.setMinimum(cursor.getDouble(6));
                    service.setMaximum(cursor.getDouble(7));
                    service.setMinLength(cursor.getInt(8));
                    service.setMaxLength(cursor.getInt(9));
                    service.setRiskAmount(cursor.getDouble(10));
                    service.setShorting(cursor.getInt(11));
                    services.add(service);

                }
            }
            cursor.close();
            dbHelper.close();
            serviceAdapter=new ServiceGridAdapter(this,services);
            // Opened straight away and closed in onDestroy.
            serviceAdapter.openDatabase();
            serviceGrid.setAdapter(serviceAdapter);
        }catch(Exception e){
            Logger.log(e.getMessage() + " ");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The switch on a String throws NullPointerException if the uri is null. Every branch
        // passes the whole service as the "SERV" extra.
        Service selected=services.get(position);
            switch(selected.getUri()){
                case "sms":
                    Intent smsIntent=new Intent(this,SMSActivity.class);
                    smsIntent.putExtra("SERV",selected);
                    startActivity(smsIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;
                case "billpay":
                    Intent billIntent=new Intent(this,BillPayActivity.class);
                    billIntent.putExtra("SERV",selected);
                    startActivity(billIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    break;
                case "prepaidcard":
                    Intent prepIntent=new Intent(this,PrepaidActivity.class);
                    prepIntent.putExtra("SERV",selected);
                    startActivity(prepIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                case "report":
                    Intent repIntent=new Intent(this,ReportActivity.class);
                    repIntent.putExtra("SERV",selected);
                    startActivity(repIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                case "support":
                    Intent suppIntent=new Intent(this,SupportActivity.class);
                    suppIntent.putExtra("SERV",selected);
                    startActivity(suppIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        break;
                case "history":
                    Intent historyIntent=new Intent(this,HistoryActivity.class);
                    historyIntent.putExtra("SERV",selected);
                    startActivity(historyIntent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                    break;
             default:
                 // Uris not listed above go to GlobalActivity for type 512 and to
                 // RequestActivity for any other type.
                 if(selected.getType()==512) {
                     Intent reqIntent = new Intent(this,GlobalActivity.class);
                     reqIntent.putExtra("SERV",selected);
                     startActivity(reqIntent);
                     overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

                 }else{
                     Intent reqIntent = new Intent(this,RequestActivity.class);
                     reqIntent.putExtra("SERV",selected);
                     startActivity(reqIntent);
                     overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                 }
                    break;
            }

    }

    /**
     * Ids are compared case-insensitively. "1" is the gateway entry built in showPaymentOptions,
     * and the voucher's "2" falls to the else branch.
     */
    @Override
    public void onFundSelected(Fund fund) {
        if(fund.getId().equalsIgnoreCase("1")){
            openAddFund();
        }else{
           openFundRequest();
        }
    }
}
