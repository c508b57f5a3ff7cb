/*
 * Drives a send screen for one operator-based service, passed in the intent under "SERV". onCreate
 * reads that service, sets up the type radios and the number suggestions from the local database,
 * and starts a loader that fetches the country list. Picking a country runs OperatorTask, which
 * fills the operator spinner. The send button or the keyboard's done action validates the number
 * and amount, then shows either a PIN dialog or a plain confirmation. Both lead to
 * sendTransaction, which builds an encoded request and runs SendTask, and a VALID reply stores the
 * number in the database. The service, domainUrl, hasTypeOptions, transactionDb and both spinners
 * are shared by all these steps.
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
import android.os.PersistableBundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorrania.adapter.BankSpinnerAdapter;
import com.lorrania.adapter.OptionSpinnerAdapter;
import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.loader.CountryLoader;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Country;
import com.lorrania.model.Operator;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dynamic Requeset Intiator Class for Operator Based Services
 **/
public class GlobalActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<Country>>, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Filled by onLoadFinished with Country items. Its selection starts the operator request
     * through countryListener and supplies the dial code and country id that sendTransaction
     * sends.
     */
    private Spinner countrySpinner;
    /**
     * Filled by OperatorTask with Operator items. It is disabled whenever an operator load fails
     * or the chosen country has the id "-1".
     */
    private Spinner operatorSpinner;
    /**
     * Holds the number without the country code, because sendTransaction puts the selected dial
     * code in front of it.
     */
    private AutoCompleteTextView phoneInput;
    private EditText amountInput;
    private RadioGroup typeGroup;
    private RadioButton prepaidButton;
    private RadioButton postpaidButton;
    private Button sendButton;
    /**
     * Only shows "+" plus the selected dial code. sendTransaction takes the code from the country
     * spinner, not from this field.
     */
    private EditText phoneCodeInput;
    private Button pickButton;
    /**
     * Opened in onCreate, then closed and set to null in onDestroy. SendTask checks it for null
     * because its reply can arrive after the screen is gone.
     */
    private DatabaseAccess transactionDb;
    /**
     * The suggestion cursor is kept here so that onDestroy can close it before the database it
     * came from.
     */
    private Cursor cursor;
    /**
     * The endpoint for all three requests: countries, operators and the send itself.
     */
    private String domainUrl;
    private MainApplication app;
    /**
     * Its uri picks the type options and is sent as the request action. Its requiredPin picks the
     * dialog, and its minimum and maximum bound the amount.
     */
    private Service service;
    /**
     * Belongs to the country load: loadCountries shows it and onLoadFinished clears it. SendTask
     * and OperatorTask each keep a dialog of their own.
     */
    private ProgressDialog progressDialog;
    /**
     * Set by configureTypeOptions. showPinDialog reads it to choose the type label, and
     * sendTransaction reads it to choose the type code.
     */
    private boolean hasTypeOptions = false;

    /**
     * The service is read before setTitle and configureTypeOptions, since both dereference it.
     * domainUrl is set before loadCountries, because onCreateLoader builds its request from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.global_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //initializing application
        app = (MainApplication) getApplicationContext();

        //initializing and opening database
        transactionDb = new DatabaseAccess(this);
        // Must be open before setupPhoneSuggestions queries it further down.
        transactionDb.open();

        //getting domain name or url
        if (ServerConfig.getDomainName(GlobalActivity.this) != null)
            domainUrl = ServerConfig.getDomainName(GlobalActivity.this) + "/" + CryptoLib.getController();
        else
            domainUrl = "/" + CryptoLib.getController();

        // The intent must carry this extra: the next line and configureTypeOptions call methods on
        // it.
        service = (Service) getIntent().getSerializableExtra("SERV");
        getSupportActionBar().setTitle(service.getTitle());

        //---initializing ui components and input fields
        countrySpinner = (Spinner) findViewById(R.id.spCountry);
        // The listener is attached while the spinner has no adapter. When onLoadFinished later
        // sets one, the spinner selects its first row, which reaches countryListener and starts
        // the operator load.
        countrySpinner.setOnItemSelectedListener(countryListener);
        operatorSpinner = (Spinner) findViewById(R.id.spOperator);
        phoneInput = (AutoCompleteTextView) findViewById(R.id.etNumber);
        // A tapped suggestion is handled by this activity's onItemClick, which copies the number
        // into the field.
        phoneInput.setOnItemClickListener(this);
        amountInput = (EditText) findViewById(R.id.etAmount);
        phoneCodeInput = (EditText) findViewById(R.id.etPhoneCode);
        typeGroup = (RadioGroup) findViewById(R.id.rdGroup);
        prepaidButton = (RadioButton) findViewById(R.id.rdPrepaid);
        postpaidButton = (RadioButton) findViewById(R.id.rdPostpaid);
        sendButton = (Button) findViewById(R.id.btnSendNow);
        pickButton = (Button) findViewById(R.id.btnPickNumber);
        //Sets listener for UI compnents and view elements
        sendButton.setOnClickListener(GlobalActivity.this);
        pickButton.setOnClickListener(GlobalActivity.this);
        //Configuring the type of call to be done with request based on type
        configureTypeOptions();

        //-------setting listener for keyboard "done" action
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Repeats the check that onClick does for btnSendNow, so the keyboard's done
                // action and the button take the same path.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (isPhoneValid() && isAmountInRange()) {
                        // A requiredPin of 1 asks for a PIN. Any other value only asks for
                        // confirmation.
                        if (service.getRequiredPin() == 1) {
                            showPinDialog();
                        } else {
                            showSendConfirm();
                        }
                    }
                    // Returning true marks the done action as handled even when validation fails.
                    return true;
                }
                return false;
            }
        });

        //------- initlializing phone suggestions with previous used phone numbers ------
        setupPhoneSuggestions();
        //-------initializing country loader task to fetch country list from server and show on ui--------
        loadCountries();
    }

    /**
     * Runs on the usual save path. Only "DOMAIN" and "SER" are read back, by the single-Bundle
     * onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This uses the same key as the intent extra. onCreate still reads service from the
        // intent, not from this bundle. The single-Bundle onRestoreInstanceState reads "DOMAIN"
        // and "SER".
        outState.putSerializable("SERV", service);
        outState.putString("DOMAIN", domainUrl);
        outState.putSerializable("SER", service);
    }

    /**
     * The platform calls this persistable overload only for activities that persist across
     * reboots. Otherwise the single-Bundle version below runs.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        if (savedInstanceState != null) {
            service = (Service) savedInstanceState.getSerializable("SERV");
        }
    }

    /*
     * Starts API call to get all Countries list
     */
    private void loadCountries() {
        // Without a connection no loader starts. The country spinner then stays empty, and
        // sendTransaction's check on the selected items stops any send.
        if (NetworkUtil.isConnected(GlobalActivity.this)) {
            progressDialog = ProgressDialog.show(GlobalActivity.this, "", getResources().getString(R.string.opt_loading));
            // forceLoad starts the fetch every time this runs, even when initLoader returns a
            // loader with id 0 that already exists.
            getSupportLoaderManager().initLoader(0, null, this).forceLoad();
        } else {
            Toast.makeText(GlobalActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loader id 0 is the one loadCountries creates.
     */
    public void onPause() {
        //cancel loaders when leaving for good; a paused screen gets its countries when it resumes
        if (isFinishing()) getSupportLoaderManager().destroyLoader(0);
        super.onPause();
    }

    /*
     * Intialize auto complete phone suggestion using cursor adapter and database
     */
    private void setupPhoneSuggestions() {
        //---set phone suggestion from previous entry
        cursor = transactionDb.searchRequests("");

        // The adapter gets the open transactionDb as well as the first cursor, which holds every
        // row that searchRequests("") returns.
        RequestSuggestionAdapter suggestionAdapter = new RequestSuggestionAdapter(
                GlobalActivity.this,
                cursor,
                0,
                transactionDb);

        // Tapping one of these suggestions goes to onItemClick, which expects column 1 of the row
        // to hold the number.
        phoneInput.setAdapter(suggestionAdapter);
        //-------- now we will show suggestion when user types at least one character  --------------
        phoneInput.setThreshold(1);
    }

    /**
     * The cursor is closed before its database. Setting transactionDb to null tells a SendTask
     * that is still running to open a database of its own.
     */
    @Override
    protected void onDestroy() {
        //----- checking if cursor is previously created closing it and setting to null
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (transactionDb != null) {
            transactionDb.close();
            transactionDb = null;
        }
        super.onDestroy();
    }

    /**
     * Called only in persistable mode. The keys are written before super so that they are saved in
     * that call.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState, PersistableBundle outPersistentState) {
        //store app domain url since it will be needed to send request to server
        savedInstanceState.putString("DOMAIN", domainUrl);
        savedInstanceState.putSerializable("SER", service);
        super.onSaveInstanceState(savedInstanceState, outPersistentState);
    }

    /**
     * This runs after onCreate, so the restored domain and service replace the values that
     * onCreate took from ServerConfig and the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            domainUrl = savedInstanceState.getString("DOMAIN");
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    /*
     * Shows a confirmation dialog for services that dont need pin validation or
     * which need only confirmation for doing transaction.
     */
    private void showSendConfirm() {
        // Used when requiredPin is not 1. Answering yes sends with no PIN.
        AlertDialog.Builder builder = new AlertDialog.Builder(GlobalActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(service.getTitle());
        builder.setMessage(getResources().getString(R.string.send_title));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null PIN is never sent: with requiredPin other than 1, sendTransaction puts ""
                // under the PIN key.
                sendTransaction(null);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
    Shows a custom dialog with transaction details and pin number input
     */
    private void showPinDialog() {
        // Shows the type, number and amount for review, then sends with the entered PIN when it is
        // confirmed.
        AlertDialog.Builder builder = new AlertDialog.Builder(GlobalActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_pin_dialog, null);
        //--- updating dialog Service name, type , number and amount on upper text view ------
        TextView typeText = (TextView) dialogView.findViewById(R.id.txtType);
        TextView numberText = (TextView) dialogView.findViewById(R.id.txtNumber);
        TextView amtText = (TextView) dialogView.findViewById(R.id.txtAmount);
        //---initializing and getting references of dialog elements and input field-------
        final EditText pinInput = (EditText) dialogView.findViewById(R.id.etPinNumber);
        TextView txtTitle = (TextView) dialogView.findViewById(R.id.txtDialogTitle);
        txtTitle.setText(getResources().getString(R.string.pinconfm));
        // This local refers to the dialog's confirm button, not to the activity's sendButton
        // field.
        final Button sendButton = (Button) dialogView.findViewById(R.id.btnConfirm);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        sendButton.setText(getResources().getString(R.string.conf));
        cancelButton.setText(getResources().getString(R.string.cancel));
        builder.setView(dialogView);
        // The dialog is created before the click handlers, so they can dismiss it through this
        // final reference.
        final AlertDialog dialog = builder.create();

        //if hastype OPtion is available like prepayd and postpaid then set type accordingly
        if (hasTypeOptions) {

            // Shows the label of whichever radio is checked, as configureTypeOptions set it, e.g.
            // "Cash In" for bkash.
            if (prepaidButton.isChecked()) {
                typeText.setText(prepaidButton.getText().toString());
            } else {
                typeText.setText(postpaidButton.getText().toString());
            }

        } else {

            //since it is not mobile top up based service show a generic transaction label
            typeText.setText(getResources().getString(R.string.trns));
        }
        numberText.setText(phoneInput.getText().toString().trim());
        amtText.setText(amountInput.getText().toString().trim());

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(pinInput, GlobalActivity.this);
                // If the PIN fails validation, the dialog just closes without sending. The user
                // has to start again from the send button.
                if (isInputValid(pinInput)) {
                    String pin = pinInput.getText().toString();
                    sendTransaction(pin);
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
            public void afterTextChanged(Editable s) {
                // Enables confirm only when the trimmed PIN is not empty. The button's state first
                // changes on the first edit; until then it keeps its layout default.
                if (pinInput.getText().toString().trim().length() > 0) {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
            }
        });

        // With both touch-outside and back blocked, the dialog closes only through its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /*
     * Configuring type options based on service uri. Some request might need only amount and operator field for top up
     * where others need user options like prepaid and postpaid along with amount and operator field.
     * It might be custom for each services that are only handled by this activity
     */
    private void configureTypeOptions() {
        // A String switch compares with equals, so the uri must match exactly. "flexiload" and
        // "intopup" show Prepaid/Postpaid, and "bkash" shows Cash In/Cash Out. Any other uri hides
        // the group, and sendTransaction then sends an empty type.
        switch (service.getUri()) {
            case "flexiload":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            case "intopup":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            case "bkash":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Cash In");
                postpaidButton.setText("Cash Out");
                break;
            default:
                hasTypeOptions = false;
                typeGroup.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow and the back key both finish with the same slide animation.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming the back key means the default back handling never runs for this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * ----- Methods to check if user input in field is valid in this class context -------------
     **/
    private boolean isInputValid(EditText input) {
        // Only checks that the field is filled; the PIN dialog uses it for the PIN.
        return InputValidator.validateRequired(input);
    }

    /**
     * Checks that both the number and the amount fields are filled. Both validators run before
     * either result is used, so both fields are checked even when the number fails.
     */
    private boolean isPhoneValid() {
        boolean isNumValid, isAmountValid;

        //checking if user input is valid for number and amount both
        isNumValid = InputValidator.validateRequired(phoneInput);
        isAmountValid = InputValidator.validateRequired(amountInput);

        if (!isAmountValid) {
            return false;
        }
        return isNumValid;
    }

    public boolean isAmountInRange() {
        // The bounds come from the service. Every path to sendTransaction passes this check first,
        // and sendTransaction checks it again.
        return InputValidator.validateAmountRange(amountInput, service.getMinimum(), service.getMaximum());
    }

    //--- Listener for send and pick number buttons-----
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendNow:

                //showing pin dialog if number and amount is valid and service mode is 1, otherwise a confirmation
                if (isPhoneValid() && isAmountInRange()) {
                    // requiredPin 1 shows the PIN dialog; any other value, such as 0, only asks
                    // for confirmation.
                    if (service.getRequiredPin() == 1) {
                        showPinDialog();
                    } else {
                        showSendConfirm();
                    }
                }
                break;
            case R.id.btnPickNumber:
                // Picks from phone data rows, so the returned URI points at one phone number. The
                // request code 1202 is matched in onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1202);
                break;

            default:
                break;
        }
    }

    /**
     * Builds a request in two layers. An inner map holds the number, amount, type, PIN, country id
     * and operator code, and is turned into JSON. An outer map holds the action, the user token
     * and that JSON, and the whole outer map is encrypted into one request parameter.
     */
    private void sendTransaction(String pin) {

        KeyboardUtils.hideKeyboard(amountInput, this);
        // the country or operator list may not have loaded: nothing is selected to send
        if (countrySpinner.getSelectedItem() == null || operatorSpinner.getSelectedItem() == null) {
            Toast.makeText(GlobalActivity.this, getResources().getString(R.string.opt_sel), Toast.LENGTH_LONG).show();
            return;
        }

        // Repeats checks that the callers already passed. If either fails, nothing is sent.
        if (isPhoneValid()) {
            if (isAmountInRange()) {
                //on valid input send top up request dialog sending request
                String countryDialCode = ((Country) countrySpinner.getSelectedItem()).getDialCode();
                String numberWithoutCode = phoneInput.getText().toString().trim();
                Map<String, String> data = new HashMap<>();
                data.put(CryptoLib.getAction(), service.getUri().trim());
                data.put(CryptoLib.getToken(), DeviceUtil.getUserToken(GlobalActivity.this));

                Map<String, String> params = new HashMap<>();
                // The dial code and number are joined without "+". For example, "91" and
                // "9876543210" become "919876543210".
                params.put(ApiKeys.RECHARGE_KEYS[0], countryDialCode + numberWithoutCode);
                params.put(ApiKeys.RECHARGE_KEYS[1], amountInput.getText().toString().trim());
                // The first radio sends "1" (Prepaid or Cash In) and the second sends "2".
                // Services without options send "".
                if (hasTypeOptions) {
                    if (prepaidButton.isChecked()) {
                        params.put(ApiKeys.RECHARGE_KEYS[2], "1");
                    } else {
                        params.put(ApiKeys.RECHARGE_KEYS[2], "2");
                    }
                } else {
                    params.put(ApiKeys.RECHARGE_KEYS[2], "");
                }

                // The same rule as the dialog choice: the PIN is sent only when requiredPin is 1;
                // otherwise the key is present with "".
                if (service.getRequiredPin() == 1) {
                    params.put(ApiKeys.getPinKey(), pin);
                } else {
                    params.put(ApiKeys.getPinKey(), "");
                }

                // The country id and operator code come from the current spinner selections, which
                // the null check above ensures exist.
                params.put(ApiKeys.RECHARGE_KEYS[3], ((Country) countrySpinner.getSelectedItem()).getId());
                params.put(ApiKeys.RECHARGE_KEYS[4], ((Operator) operatorSpinner.getSelectedItem()).getCode());

                // The inner parameters go in as a JSON string under the parameter key. Then the
                // whole outer map, action and token included, is encrypted.
                data.put(CryptoLib.getParameter(), RequestEncoder.toJson(params));
                String finalRequest = RequestEncoder.encryptMap(data);

                HttpRequest request = new HttpRequest();
                request.setUrl(domainUrl);
                request.setMethod(CryptoLib.getMethod());
                request.addParam(CryptoLib.getDefaultAction(), finalRequest);

                // The request is built before the connection check. Without a connection it is
                // dropped and only a toast appears.
                if (NetworkUtil.isConnected(GlobalActivity.this)) {
                    new SendTask(GlobalActivity.this, request).execute();
                } else {
                    Toast.makeText(GlobalActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A cursor-backed adapter's getItem moves its cursor to the tapped row and returns that
        // cursor.
        Cursor requestCursor = (Cursor) parent.getAdapter().getItem(position);
        //Since Adapter will loads request cursor only so directly accessing column number 1 from this cursor
        phoneInput.setText(requestCursor.getString(1));
        // the row's cursor is the suggestion adapter's own, kept open for the next suggestions
    }

    /**
     * Handles the contact picked through request code 1202. The number is cut down to its national
     * part, because sendTransaction adds the country code itself.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1202) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The URI points at one phone row, so the first row is the picked number.
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                c.moveToFirst();
                String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                try {
                    // a number without "+" is read in the selected country's region, e.g. "IN" for 91
                    String region = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(((Country)countrySpinner.getSelectedItem()).getDialCode()));
                    // A number with "+" keeps its own country code. For example, "+91 98765 43210"
                    // parses to the national number 9876543210.
                    Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, region);
                    // getNationalNumber returns a long, so appending "" makes it text.
                    phoneInput.setText(phoneNumber.getNationalNumber() + "");
                } catch (NumberParseException | NumberFormatException e) {
                    Logger.log(e.getMessage() + "");
                    // When parsing fails, the trimmed number is used as picked, spaces or "+"
                    // included.
                    phoneInput.setText(number);
                }
                c.close();
            }
        }
    }

    @Override
    public Loader<ArrayList<Country>> onCreateLoader(int id, Bundle args) {

        // Uses the same encryption as sendTransaction. The country request carries only an action
        // and a token, with no inner parameter JSON.
        Map<String,String> data = new HashMap<>();
        // RECHARGE_KEYS[5] is the action for the country list. The reply is parsed by CountryLoader.
        data.put(CryptoLib.getAction(),ApiKeys.RECHARGE_KEYS[5]);
        data.put(CryptoLib.getToken(),DeviceUtil.getUserToken(GlobalActivity.this));

        final String finalRequest = RequestEncoder.encryptMap(data);
        HttpRequest request = new HttpRequest();
        request.setUrl(domainUrl);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(),finalRequest);

        // CountryLoader sends the request and turns the reply into the list given to
        // onLoadFinished.
        return new CountryLoader(GlobalActivity.this, request);
    }

    /**
     * A null or empty list clears the adapter. No country is then selected, countryListener never
     * fires, and sendTransaction shows opt_sel.
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Country>> loader, ArrayList<Country> data) {
        //----set countries in spinner-----
        if (data != null && data.size() > 0) {
            OptionSpinnerAdapter adapter = new OptionSpinnerAdapter(this, data);
            countrySpinner.setAdapter(adapter);
        } else {
            countrySpinner.setAdapter(null);
        }
        try {
            // Dismissal is wrapped so that a dialog whose window is already gone is only logged.
            // The field is set to null either way.
            if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        } catch (final IllegalArgumentException e) {
            Logger.log(e.getMessage() + " ");
        } catch (final Exception e) {
            Logger.log(e.getMessage() + " ");
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Nothing here refers to the loader's list except the spinner adapter, so nothing is released.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Country>> loader) {

    }

    /*
        Handling transaction processing by doing background sending request after getting all input from user
     */
    private class SendTask extends AsyncTask<Void,Void,String>{

        /**
         * SendTask sends the built request off the main thread and turns the reply into a result
         * dialog, saving the number on success.
         */
        private HttpRequest request;
        /**
         * Separate from the activity's own progressDialog field, so the country load and a send
         * can each show and dismiss their own dialog.
         */
        private ProgressDialog progressDialog;
        /**
         * The activity itself. It is used for strings, the result dialog, and a fresh
         * DatabaseAccess when the activity's one is closed.
         */
        private Context context;

        public SendTask(Context context,HttpRequest request){
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the dialog is up for the whole
            // request.
            progressDialog = ProgressDialog.show(GlobalActivity.this,"",getResources().getString(R.string.sending));
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetch(params);
        }

        protected String fetch(Void ... params){

            // Runs on the background thread. A null result makes handleResponse only dismiss the
            // dialog, with no message shown.
            return HttpClient.execute(request);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * Expects a JSON object with a "response" string and a "data" string that holds JSON with
         * "msg". "data" is parsed before "response" is checked, so a reply whose data is not JSON
         * text shows serv_error, even when the response is VALID.
         */
        protected void handleResponse(String result){

            try {
                if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
            } catch (final IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }
            if(result!=null){
                Logger.log(result);
                try{
                    JSONObject object = new JSONObject(result.trim());
                    JSONObject jsonData = new JSONObject(object.getString("data"));
                    // The comparison ignores case, so "valid" also counts as success.
                    if(object.getString("response").equalsIgnoreCase("VALID")){
                        //---if request success store it in local database then show request result dialog with success
                        Transaction transaction = new Transaction();
                        // The number and amount are read from the fields when the reply arrives,
                        // not when the request was sent.
                        transaction.setNumber(phoneInput.getText().toString().trim());
                        transaction.setAmount(Double.parseDouble(amountInput.getText().toString().trim()));
                        transaction.setService(service.getUri());

                        //---- checking if Request is already available in db if not storing it into db----
                        //---- (a screen destroyed meanwhile has closed its db: one is opened for it) ----
                        DatabaseAccess store = transactionDb != null ? transactionDb : new DatabaseAccess(context);
                        store.open();
                        // A number that is already stored is updated rather than inserted a second
                        // time.
                        if(store.hasRequest(phoneInput.getText().toString().trim())){
                            store.updateRequest(transaction);
                        }else{
                            store.insertRequest(transaction);
                        }
                        // Closes only a database it opened itself; the activity's own one stays
                        // open until onDestroy.
                        if (store != transactionDb) store.close();
                        //show result dialog with success message
                        showResultDialog(context,"Success",jsonData.getString("msg"),true);
                    }else{
                        showResultDialog(context,"Error",jsonData.getString("msg"),false);
                    }
                }catch(JSONException e){
                    Logger.log(e.getMessage()+"");
                    showResultDialog(context,"Error",context.getResources().getString(R.string.serv_error),false);
                }
            }
        }
    }

    /**
     * canClear is true only on success, so a failed send keeps the number and amount for another
     * try.
     */
    private void showResultDialog(Context context,String title,String msg,final boolean canClear){
        AlertDialog.Builder builder = new AlertDialog.Builder(GlobalActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(canClear) {
                    clearInputs();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void clearInputs() {
        // Only the number and amount are cleared. The country, operator and type selections stay
        // for the next send.
        phoneInput.setText("");
        amountInput.setText("");
    }

    /**
     * --------Task for showing operators based on country listener handled bt this globalActivity class-------
     **/
    private class OperatorTask extends AsyncTask<Void, Void, String> {

        /**
         * OperatorTask fetches the operators of one country off the main thread and fills the
         * operator spinner with them.
         */
        private HttpRequest request;
        private Context context;
        /**
         * Its own dialog, shown in onPreExecute and cleared in parseOperators.
         */
        private ProgressDialog progressDialog;

        public OperatorTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(GlobalActivity.this, "", getResources().getString(R.string.amt_loading));
        }

        @Override
        protected String doInBackground(Void... params) {
            return fetch(params);
        }

        protected String fetch(Void... params) {

            // Runs on the background thread. A null reply leads parseOperators to disable the
            // operator spinner.
            return HttpClient.execute(request);
        }

        @Override
        protected void onPostExecute(String result) {
            parseOperators(result);
        }

        /**
         * Expects "response" and a "data" string holding an "operators" array. Each entry holds
         * code, name and length as strings; for example, a length of "11" becomes the int 11.
         */
        protected void parseOperators(String result) {

            try {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (final IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (final Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }
            if (result != null) {
                Logger.log(result);
                try {
                    JSONObject object = new JSONObject(result.trim());
                    if (object.getString("response").equalsIgnoreCase("VALID")) {

                        ArrayList<Operator> operatorList = new ArrayList<Operator>();
                        JSONObject dataObject = new JSONObject(object.getString("data"));
                        JSONArray operatorArray = dataObject.getJSONArray("operators");
                        for (int i = 0; i < operatorArray.length(); i++) {
                            JSONObject optObject = operatorArray.getJSONObject(i);

                            Operator operator = new Operator();
                            operator.setCode(optObject.getString("code"));
                            operator.setName(optObject.getString("name"));
                            operator.setLength(Integer.parseInt(optObject.getString("length")));
                            operatorList.add(operator);
                        }
                        BankSpinnerAdapter adapter = new BankSpinnerAdapter(context, operatorList);
                        // The new adapter replaces the old list, so operators from the previous
                        // country are not kept.
                        operatorSpinner.setAdapter(adapter);
                        // an earlier failed load or placeholder country disabled the spinner
                        operatorSpinner.setEnabled(true);
                    } else {
                        // A reply that is not VALID leaves no usable choice, so the operator
                        // spinner is disabled.
                        operatorSpinner.setEnabled(false);
                    }

                } catch (JSONException e) {
                    Logger.log(e.getMessage()+"");
                    // A reply that is not valid JSON, or lacks one of these keys, also disables
                    // the spinner.
                    operatorSpinner.setEnabled(false);
                }
            } else {
                operatorSpinner.setEnabled(false);
            }
        }
    }

    //--------listener for country item selected on spinner---------
    private AdapterView.OnItemSelectedListener countryListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Each country pick, including the first automatic one after the adapter is set,
            // starts a new operator request.
            Country c = (Country)countrySpinner.getSelectedItem();
            // An id of "-1" is not sent to the server; the operator spinner is disabled instead.
            if(!c.getId().equals("-1")){
                phoneCodeInput.setText("+"+c.getDialCode());

                Map<String,String> data = new HashMap<>();
                data.put(CryptoLib.getAction(), ApiKeys.getOperatorsAction());
                data.put(CryptoLib.getToken(),DeviceUtil.getUserToken(GlobalActivity.this));

                Map<String,String> params = new HashMap<>();
                // The country id goes inside the inner JSON, with the same nesting and encryption
                // that sendTransaction uses.
                params.put(ApiKeys.getCountryIdKey(),c.getId());
                data.put(CryptoLib.getParameter(),RequestEncoder.toJson(params));
                String finalRequest = RequestEncoder.encryptMap(data);

                HttpRequest request = new HttpRequest();
                request.setUrl(domainUrl);
                request.setMethod(CryptoLib.getMethod());
                request.addParam(CryptoLib.getDefaultAction(),finalRequest);

                // With no connection, no request is made and the spinner is disabled, so an old
                // operator list cannot be paired with the new country.
                if(NetworkUtil.isConnected(GlobalActivity.this)){
                    new OperatorTask(GlobalActivity.this,request).execute();
                }else{
                    Toast.makeText(GlobalActivity.this,getResources().getString(R.string.no_internet),Toast.LENGTH_SHORT).show();
                    operatorSpinner.setEnabled(false);
                }
            }else{
                operatorSpinner.setEnabled(false);
            }

        }

        // The operator list and phone code stay as they were when the selection is lost.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

}
