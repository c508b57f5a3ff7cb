/*
 * A form for submitting a number and an amount for the service passed under "SERV". The Send
 * button or the Done key validates both fields against the service's limits. It then opens a PIN
 * dialog when getRequiredPin is 1, otherwise a yes/no confirmation, and both lead to
 * submitRequest. submitRequest nests a JSON map of the field values inside an outer map holding
 * the service uri and device token, encrypts it, and posts it through SendRequestTask off the UI
 * thread. On a "VALID" reply the number is saved in the local database. That database also feeds
 * the autocomplete suggestions through a cursor opened in onCreate and closed in onDestroy. A
 * contact picker can fill the number field.
 */
package com.lorrania;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Service;
import com.lorrania.model.Transaction;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private Service service;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private RadioGroup typeGroup;
    private RadioButton prepaidButton;
    private RadioButton postpaidButton;
    private Button pickButton;
    private Button sendButton;
    private MainApplication app;
    private String baseUrl;
    /**
     * Opened in onCreate and used by the suggestion adapter and by the response handler. onDestroy
     * closes it and sets it to null, which the handler checks.
     */
    private DatabaseAccess db;
    /**
     * Cursor behind the suggestion adapter. It stays open for the activity's life and is closed
     * before the database in onDestroy.
     */
    private Cursor cursor;
    /**
     * True only for the service uris that show the type radio group. It decides what type value
     * the request carries.
     */
    private boolean typeEnabled = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.request_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        app = (MainApplication) this.getApplicationContext();
        db = new DatabaseAccess(this);
        db.open();
        // Same URL rule as the report screen: without a configured domain only "/" plus the
        // controller is used.
        if (ServerConfig.getDomainName(this) != null) {
            baseUrl = ServerConfig.getDomainName(this) + "/" +  CryptoLib.getController();
        } else {
            baseUrl = "/" +  CryptoLib.getController();
        }
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());
        numberInput = (AutoCompleteTextView) findViewById(R.id.etNumber);
        numberInput.setOnItemClickListener(this);
        amountInput = (EditText) findViewById(R.id.etAmount);
        typeGroup = (RadioGroup) findViewById(R.id.rdGroup);
        prepaidButton = (RadioButton) findViewById(R.id.rdPrepaid);
        postpaidButton = (RadioButton) findViewById(R.id.rdPostpaid);
        pickButton = (Button) findViewById(R.id.btnPickNumber);
        sendButton = (Button) findViewById(R.id.btnSendNow);
        sendButton.setOnClickListener(this);
        pickButton.setOnClickListener(this);
        // Must run after the radio views are found, because it sets their labels and the group's
        // visibility.
        setupServiceType();

        // The Done key on the amount field follows the same path as the Send button, without the
        // button's null check on service.
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateInputs() && isAmountValid()) {
                        if(service.getRequiredPin() == 1){
                            // require pin
                            showPinDialog();
                        }else {
                            showConfirmDialog();
                        }
                    }
                    // Returning true marks Done as handled even when validation fails, so the
                    // keyboard's default Done action does not run.
                    return true;
                }
                return false;
            }
        });
        // Called after db.open, since the adapter's cursor comes from the open database.
        loadSuggestions();
    }
    private void loadSuggestions(){
        cursor = db.searchRequests("");
        RequestSuggestionAdapter suggestionAdapter = new RequestSuggestionAdapter(this, cursor, 0, db);
        numberInput.setAdapter(suggestionAdapter);
        // A threshold of 1 shows suggestions after the first typed character.
        numberInput.setThreshold(1);
    }
    @Override
    protected void onDestroy() {
        // The cursor is closed before the database that produced it.
        if(cursor != null){
            cursor.close();
            cursor = null;
        }
        if(db != null){
            db.close();
            db = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // baseUrl is saved too, so a restore uses the saved value instead of the one computed in
        // onCreate.
        outState.putString("DOMAIN", baseUrl);
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            baseUrl = savedInstanceState.getString("DOMAIN");
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder =  new AlertDialog.Builder(RequestActivity.this, R.style.AppCompatAlertDialogStyle);
        // Only Yes or No can close this dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(service.getTitle());
        alertDialogBuilder.setMessage(getResources().getString(R.string.send_title));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes no PIN. This path is only reached when no PIN is required, and
                        // then submitRequest sends an empty PIN anyway.
                        submitRequest(null);
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Shows the type, number and amount about to be sent, and collects the PIN. Confirm sends the
     * request only when the PIN field passes the required check.
     */
    private void showPinDialog(){
        final AlertDialog.Builder builder = new AlertDialog.Builder(RequestActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogLayout = inflater.inflate(R.layout.custom_pin_dialog, null);
        final TextView typeText = (TextView) dialogLayout.findViewById(R.id.txtType);
        final TextView numText = (TextView) dialogLayout.findViewById(R.id.txtNumber);
        final TextView amountText = (TextView) dialogLayout.findViewById(R.id.txtAmount);
        final EditText pinInput = (EditText) dialogLayout.findViewById(R.id.etPinNumber);
        TextView title = (TextView) dialogLayout.findViewById(R.id.txtDialogTitle);
        title.setText( getResources().getString(R.string.pinconfm));
        final Button confirmButton = (Button) dialogLayout.findViewById(R.id.btnConfirm);
        final Button cancelButton = (Button) dialogLayout.findViewById(R.id.btnCancel);
        confirmButton.setText(getResources().getString(R.string.conf));
        cancelButton.setText(getResources().getString(R.string.cancel));
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // The type line shows the checked radio's label when the type group is in use, with the
        // first radio checked first. Otherwise it shows a fixed transaction label.
        if(typeEnabled){
            if(prepaidButton.isChecked()){
                typeText.setText(prepaidButton.getText().toString());
            }else {
                typeText.setText(postpaidButton.getText().toString());
            }
        }else {
            typeText.setText(getResources().getString(R.string.trns));
        }
        numText.setText(numberInput.getText().toString().trim());
        amountText.setText(amountInput.getText().toString().trim());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                KeyboardUtils.hideKeyboard(pinInput, RequestActivity.this);
                // If the PIN is empty the dialog still closes and nothing is sent; the user has to
                // press Send again.
                if(validateField(pinInput)){
                    submitRequest(pinInput.getText().toString());
                    dialog.dismiss();
                }else {
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dialog.dismiss();
            }
        });
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Confirm is enabled only while the trimmed PIN is non-empty, so a PIN of only
                // spaces keeps it disabled.
                if(pinInput.getText().toString().trim().length() > 0){
                    confirmButton.setEnabled(true);
                }else {
                    confirmButton.setEnabled(false);
                }
            }
        });
        // With both cancellation routes turned off, only the Confirm and Cancel buttons close the
        // dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }
    private void setupServiceType(){
        // Only the two listed uris show the type group, each with its own labels for the two
        // radios. Any other uri hides the group, and the request then sends an empty type.
        switch (service.getUri()){
            case "bkash":
                typeEnabled = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Cash In");
                postpaidButton.setText("Cash Out");
                break;
            case "flexiload":
                typeEnabled = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            default:
                typeEnabled = false;
                typeGroup.setVisibility(View.GONE);
                break;
        }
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private boolean validateField(EditText field){
        return InputValidator.validateRequired(field);
    }
    /**
     * All four checks run even after one fails, so each validator is called on its field. With a
     * null service both length limits are passed as 0.
     */
    private boolean validateInputs(){
        boolean isValid = true;
        if(!InputValidator.validateRequired(numberInput)){
            isValid = false;
        }
        if(!InputValidator.validateRequired(amountInput)){
            isValid = false;
        }
        if(!InputValidator.validateMinLength(numberInput, "Number", service != null ? service.getMinLength() : 0)){
            isValid = false;
        }
        if(!InputValidator.validateMaxLength(numberInput, "Number", service != null ? service.getMaxLength() : 0)){
            isValid = false;
        }
        return isValid;
    }
    /**
     * Checks the amount against the service's minimum and maximum. Unlike validateInputs, it reads
     * service without a null check.
     */
    public boolean isAmountValid(){
        return InputValidator.validateAmountRange(amountInput, service.getMinimum(), service.getMaximum());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnPickNumber:
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // Request code 1202 is the one onActivityResult matches to read the picked
                // contact.
                startActivityForResult(intent, 1202);
                break;
            case R.id.btnSendNow:
                // Without a service, Send does nothing.
                if(service != null){
                    if(validateInputs() && isAmountValid()){
                        if(service.getRequiredPin() == 1){
                            // require pin
                            showPinDialog();
                        }else {
                            showConfirmDialog();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case (1202) :
                if (resultCode == Activity.RESULT_OK) {
                    // Only the first row of the picked contact is read.
                    Uri contactData = data.getData();
                    Cursor c =  getContentResolver().query(contactData, null, null, null, null);
                    c.moveToFirst();
                    int phoneColmunIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String contactNumber = c.getString(phoneColmunIndex).trim();
                    // All non-digits are removed before the prefix checks. For example, "+880
                    // 1234-5678" becomes "88012345678", and the 880 rule below turns it into
                    // "012345678".
                    contactNumber = contactNumber.replaceAll("[\\D]","");
                    if(contactNumber.contains("-")){
                        contactNumber = contactNumber.replace("-", "");
                    }
                    // strip country and international prefixes to get the local number
                    if(contactNumber.startsWith("880")){
                        contactNumber = "0" + contactNumber.substring(3);
                    }
                    // These checks run in order on the already changed number. "0088…" loses four
                    // digits, and a remainder still starting with "00" would lose two more below.
                    if(contactNumber.startsWith("0088")){
                        contactNumber = contactNumber.substring(4);
                    }
                    if(contactNumber.startsWith("00")){
                        contactNumber = contactNumber.substring(2);
                    }
                    numberInput.setText(contactNumber);
                    c.close();
                }
                break;
        }
    }
    private void submitRequest(String pin){
        KeyboardUtils.hideKeyboard(amountInput, this);
        // Checks the fields again at send time, before anything is built.
        if(validateInputs() && isAmountValid()){
            String data;
            Map<String, String> params = new HashMap<String, String>();

            // The service uri serves as the action, and the outer map also carries the device
            // token.
            params.put( CryptoLib.getAction(), service.getUri().trim());
            params.put( CryptoLib.getToken(), DeviceUtil.getUserToken(this));

            Map<String, String> iparams = new HashMap<String, String>();
            // Slots 0 to 4 of RECHARGE_KEYS carry the number, the amount, the type, and two fields
            // fixed at "-1".
            iparams.put(ApiKeys.RECHARGE_KEYS[0], numberInput.getText().toString().trim());
            iparams.put(ApiKeys.RECHARGE_KEYS[1], amountInput.getText().toString().trim());
            if(typeEnabled){
                if(prepaidButton.isChecked()){
                    // The type is "1" when the first radio is checked and "2" in every other case,
                    // including when neither radio is checked.
                    iparams.put(ApiKeys.RECHARGE_KEYS[2], "1");
                }else {
                    iparams.put(ApiKeys.RECHARGE_KEYS[2], "2");
                }
            }else {
                iparams.put(ApiKeys.RECHARGE_KEYS[2], "");
            }

            // pin holds the PIN typed in the PIN dialog. Services without a PIN always send an
            // empty string.
            if(service.getRequiredPin() == 1){
                iparams.put(ApiKeys.getPinKey(), pin);
            }else {
                iparams.put(ApiKeys.getPinKey(), "");
            }
            iparams.put(ApiKeys.RECHARGE_KEYS[3], "-1");
            iparams.put(ApiKeys.RECHARGE_KEYS[4], "-1");

            // The inner map becomes a JSON string placed as one value in the outer map. The whole
            // outer map is then encrypted into the single request value.
            data = RequestEncoder.toJson(iparams);

            params.put( CryptoLib.getParameter(), data);
            data = RequestEncoder.encryptMap(params);
            Logger.log(data);
            HttpRequest serverRequest = buildServerRequest(data);
            // Connectivity is checked only after the request is built. Offline the inputs stay as
            // they are and only a toast appears.
            if (NetworkUtil.isConnected(this)) {
                new SendRequestTask(this, serverRequest).execute();
            } else {
                Toast.makeText(this,
                        getResources().getString(R.string.no_internet),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Shows a progress dialog on the UI thread, runs HttpClient.execute on a background thread,
     * then parses the reply and shows the result dialog back on the UI thread.
     */
    private class SendRequestTask extends AsyncTask<Void, Void, String> {
        private ProgressDialog pDialog;
        /**
         * The activity passed in by submitRequest. It is used for resources and for opening a
         * database when db is gone.
         */
        private Context context;
        private HttpRequest request;

        public SendRequestTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            pDialog = ProgressDialog.show(RequestActivity.this,
                    "",
                    RequestActivity.this.getResources().getString(R.string.sending));
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendHttp(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }
        protected String sendHttp(Void... params) {
            return HttpClient.execute(this.request);
        }
        protected void handleResponse(String result) {
            try {
                // Dismissing is guarded, and any exception is only logged. pDialog is cleared in
                // finally, so the response is still handled afterwards.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                pDialog = null;
            }
            if (result != null) {
                Logger.log(result);
                try {
                    JSONObject json;
                    // The reply must be JSON with a "response" field and a "data" string that is
                    // itself JSON holding "msg". A missing key or bad JSON ends in the generic
                    // server error dialog.
                    json = new JSONObject(result.trim());
                    // "data" is parsed before "response" is checked, so a reply without valid data
                    // JSON counts as an error even if it says VALID.
                    JSONObject data = new JSONObject(json.getString("data"));
                    if (json.getString("response").equalsIgnoreCase("VALID")) {
                        Transaction trns = new Transaction();
                        // The number and amount are read from the fields when the reply arrives,
                        // not when the request was sent.
                        trns.setNumber(numberInput.getText().toString().trim());
                        trns.setAmount(Double.parseDouble(amountInput.getText().toString().trim()));
                        trns.setService(service.getUri());
                        // Keeps one row per number: an existing entry is updated, otherwise a new
                        // one is inserted. A screen destroyed meanwhile has closed its database, so
                        // the number is then stored through one opened for it.
                        DatabaseAccess store = db != null ? db : new DatabaseAccess(context);
                        store.open();
                        if(store.hasRequest(numberInput.getText().toString().trim())){
                            store.updateRequest(trns);
                        }else {
                            store.insertRequest(trns);
                        }
                        // Only a database opened here is closed; the activity's own one stays open
                        // for the suggestions.
                        if (store != db) store.close();
                        // A success result clears both fields once OK is pressed; error results
                        // keep them.
                        showResultDialog(context, "Success", data.getString("msg"), true);
                    }else {
                        showResultDialog(context, "Error", data.getString("msg"), false);
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage()+ "");
                    showResultDialog(context, "Error",  context.getResources().getString(R.string.serv_error), false);
                }

            } else {
                // A null result from HttpClient gets the same generic error as a reply that cannot
                // be parsed.
                showResultDialog(context, "Error",  context.getResources().getString(R.string.serv_error), false);
            }
        }
    }
    /**
     * Same request shape as on the report screen: the encrypted string goes under the default
     * action key, sent with CryptoLib's method to baseUrl.
     */
    private HttpRequest buildServerRequest(String data) {
        HttpRequest request = new HttpRequest();
        request.setUrl(baseUrl);
        request.setMethod( CryptoLib.getMethod());
        request.addParam( CryptoLib.getDefaultAction(), data);
        return request;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View container, int pos, long id) {
        // The clicked suggestion row's column 1 is copied into the number field.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(pos);
        numberInput.setText(cursor.getString(1));
        // the row's cursor is the suggestion adapter's own, kept open for the next suggestions
    }
    /**
     * Cannot be dismissed except by OK; success decides whether OK also clears the inputs.
     */
    private void showResultDialog(Context context, String title, String message, final boolean success) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                RequestActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(
                context.getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (success) {
                            clearInputs();
                        }
                        dialog.dismiss();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only the two text fields are cleared; the radio selection and type group stay as they were.
     */
    private void clearInputs(){
        numberInput.setText("");
        amountInput.setText("");
    }
}
