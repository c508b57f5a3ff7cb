/*
 * Lets the user send an SMS through a remote service and records the destination number in a local
 * history database. The form takes a number, a sender name and a message, and shows a live SMS
 * part count as the message is typed. Pressing send runs validateInputs, then opens either a PIN
 * dialog or a yes/no dialog; both lead to sendSms, which builds a nested JSON request and hands it
 * to SendSmsTask. SendSmsTask posts the request off the UI thread, then parses the reply, records
 * the number, and shows a result dialog. dbHelper is opened in onAttach and closed in onDetach,
 * and it feeds both the number suggestions and the history update; service must be set through
 * setService before sending can work.
 */
package com.lorrania.history;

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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.CryptoLib;
import com.lorrania.R;
import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.api.ApiParams;
import com.lorrania.model.Transaction;
import com.lorrania.model.Service;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.NetworkUtil;
import com.lorrania.api.HttpClient;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsFragment extends Fragment implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private AutoCompleteTextView numberInput;
    private EditText nameInput, messageInput;
    private Button sendButton;
    private Button pickButton;
    /**
     * Supplies the PIN requirement, the number length bounds and the dialog titles; it is restored
     * from the saved state bundle when the system recreates the fragment.
     */
    private Service service;
    /**
     * Built in onActivityCreated and read by sendSms as the request URL.
     */
    private String actionUrl;
    /**
     * Opened in onAttach and closed and nulled in onDetach, so it is only usable while the
     * fragment is attached.
     */
    private DatabaseAccess dbHelper;
    private TextView smsCountView;
    private TextView smsLeftView;
    public void setService(Service service) {
        this.service = service;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a fragment that the system recreates (e.g. on rotation) is given no service: it keeps its own
        if (savedInstanceState != null) service = (Service) savedInstanceState.getSerializable("SER");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup
            container, Bundle savedInstanceState) {
        // Views are looked up here and reused by every later step, so nothing that reads
        // numberInput or messageInput may run before onCreateView.
        View root = inflater.inflate(R.layout.new_sms_fragment_layout,
                container, false);
        numberInput = (AutoCompleteTextView) root.findViewById(R.id.etNumber);
        numberInput.setOnItemClickListener(this);
        nameInput = (EditText) root.findViewById(R.id.etYourName);
        messageInput = (EditText) root.findViewById(R.id.etMessage);
        // Every edit of the message updates the SMS count and the characters left.
        messageInput.addTextChangedListener(messageWatcher);
        sendButton = (Button) root.findViewById(R.id.btnSendNow);
        pickButton = (Button) root.findViewById(R.id.btnPickNumber);
        sendButton.setOnClickListener(this);
        pickButton.setOnClickListener(this);
        smsCountView = (TextView) root.findViewById(R.id.txtSMSCount);
        smsLeftView = (TextView) root.findViewById(R.id.txtSMsLeft);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a domain the URL is only a path, "/" plus the controller.
        if (ServerConfig.getDomainName(getActivity()) != null) {
            actionUrl = ServerConfig.getDomainName(getActivity()) + "/" +
                    CryptoLib.getController();
        } else {
            actionUrl = "/" +
                    CryptoLib.getController();
        }
        // Runs after onAttach has opened dbHelper and onCreateView has set numberInput, both of
        // which loadContacts needs.
        loadContacts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Opened here, before onCreateView and onActivityCreated, because loadContacts queries it
        // when the view is ready.
        dbHelper = new DatabaseAccess(getActivity());
        dbHelper.open();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The suggestion cursor is closed before the database it reads from.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    /**
     * Cursor behind the number suggestions; it is replaced on each loadContacts call and closed in
     * onDetach.
     */
    private Cursor cursor;
    private void  loadContacts () {
        if (cursor != null) cursor.close(); // the cursor of a view made before this one
        // Searches with an empty string; the adapter receives dbHelper as well as the cursor.
        cursor = dbHelper.searchRequests("");
        RequestSuggestionAdapter adapter = new RequestSuggestionAdapter(
                getActivity(),
                cursor,
                0,
                dbHelper
        );
        numberInput.setAdapter(adapter);
        // Suggestions appear after the first typed character.
        numberInput.setThreshold(1);
    }
    TextWatcher messageWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSmsCounter();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Returns true when every character can be encoded in US-ASCII; this picks between the 160 and
     * 70 character part sizes.
     */
    private boolean isAscii(String v) {
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        return asciiEncoder.canEncode(v);
    }

    private void updateSmsCounter() {
        String message = messageInput.getText().toString();
        // One part holds 160 ASCII or 70 Unicode chars; multipart messages lose room to the part header
        int partSize = isAscii(message) ? 160 : 70;
        // Once the text overflows one part, each part shrinks to 153 ASCII or 67 Unicode
        // characters.
        if (message.length() > partSize) {
            partSize = isAscii(message) ? (partSize - 7) : (partSize - 3);
        }
        // Example: 200 ASCII characters give partSize 153, remaining 47, left 106 and smsCount
        // (200 - 47) / 153 + 1 = 2.
        int remaining = message.length() % partSize;
        int left = partSize - remaining;
        int smsCount = (message.length() - remaining) / partSize + 1;
        // An exact multiple fills its last part completely. For 306 ASCII characters, smsCount is
        // 306 / 153 + 1 - 1 = 2 with 0 left. An empty message shows SMS [0] and Left [0].
        if (remaining == 0) {
            left = 0;
            smsCount -= 1;
        }
        smsCountView.setText("SMS [" + smsCount + "]");
        smsLeftView.setText("Left [" + left + "]");
    }

    /**
     * Every check runs even after an earlier one fails, and the result is true only when all of
     * them pass.
     */
    private boolean validateInputs () {
        boolean isValid = true;
        // Check number
        if (!InputValidator.validateRequired(numberInput)) {
            isValid = false;
        }
        // Check your name
        if (!InputValidator.validateRequired(nameInput)) {
            isValid = false;
        }
        // Check your SMS
        if (!InputValidator.validateRequired(messageInput)) {
            isValid = false;
        }
        // Check number length
        if (!InputValidator.validateMinLength(numberInput, "Number", service != null ? service.getMinLength() : 0)) {
            isValid = false;
        }

        if (!InputValidator.validateMaxLength(numberInput, "Number", service != null ? service.getMaxLength() : 0)) {
            isValid = false;
        }

        return isValid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSendNow:
                // With no service the send button does nothing. setService must be called before
                // the user can send.
                if (service != null && validateInputs()) {
                    // A getRequiredPin value of exactly 1 selects the PIN flow; any other value
                    // selects the plain yes/no confirmation.
                    if (service.getRequiredPin() == 1) {
                        showPinDialog();
                    } else {
                        showConfirmDialog();
                    }
                }
                break;
            case R.id.btnPickNumber:
                Intent pick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                // The picked contact comes back to onActivityResult under the same request code
                // 1202.
                startActivityForResult(pick, 1202);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1202) {
            if (resultCode == Activity.RESULT_OK) {
                // The result URI points at a phone data row; its "data1" column is the phone
                // number column of the contacts provider.
                Uri contactData = data.getData();
                Cursor cursor =  getActivity().getContentResolver().query(contactData, null, null, null, null);
                cursor.moveToFirst();
                // Every non-digit character is removed, so spaces, "+" and dashes are already gone
                // here.
                String number = cursor.getString(cursor.getColumnIndex("data1")).trim().replaceAll("[\\D]", "");

                if (number.contains("-")) {
                    number = number.replace("-", "");
                }
                // Strip country and international prefixes only at the start
                if (number.startsWith("880")) {
                    number = "0" + number.substring(3);
                }
                // The prefix checks run in order on the already shortened number. For example,
                // "+880 1712-345678" becomes "8801712345678" and then "01712345678".
                if (number.startsWith("0088")) {
                    number = number.substring(4);
                }

                // Example: "0044123" becomes "44123".
                if (number.startsWith("00")) {
                    number = number.substring(2);
                }

                // Fills the number field; the user can still edit it before sending.
                numberInput.setText(number);
                cursor.close();
            }
        }
    }

    /**
     * Confirmation step used when no PIN is required; "yes" calls sendSms with a null PIN.
     */
    private void showConfirmDialog () {
        String message = getResources().getString(R.string.send_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(service.getTitle());
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSms(null);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * PIN step: it shows the number and the typed name for review, and sends only when the PIN
     * field passes the required check.
     */
    private void showPinDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View pinDialogLayout = inflater.inflate(R.layout.sms_pin_dialog, null);
        TextView txtType = (TextView) pinDialogLayout.findViewById(R.id.txtType);
        TextView txtNumber = (TextView) pinDialogLayout.findViewById(R.id.txtNumber);
        TextView txtAmount = (TextView) pinDialogLayout.findViewById(R.id.txtAmount);
        TextView txtTitle = (TextView) pinDialogLayout.findViewById(R.id.txtDialogTitle);
        txtTitle.setText(getResources().getString(R.string.pinconfm));
        final EditText pinInput = (EditText) pinDialogLayout.findViewById(R.id.etPinNumber);
        final Button confirm = (Button) pinDialogLayout.findViewById(R.id.btnConfirm);
        Button cancel = (Button) pinDialogLayout.findViewById(R.id.btnCancel);
        confirm.setText(getActivity().getResources().getString(R.string.conf));
        cancel.setText(getResources().getString(R.string.cancel));
        builder.setView(pinDialogLayout);
        final AlertDialog dialog = builder.create();

        /* Set value to show in dialog */
        txtType.setText(getResources().getString(R.string.sms));
        // The number and the name are trimmed the same way sendSms trims them before sending.
        txtNumber.setText(numberInput.getText().toString().trim());
        txtAmount.setText(nameInput.getText().toString().trim());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(pinInput, getActivity());
                // An empty PIN closes the dialog without sending, and the user must press send
                // again.
                if (isFieldValid(pinInput)) {
                    SmsFragment.this.sendSms(pinInput.getText().toString());
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Confirm is enabled only while the PIN has a non-blank character; the state changes only
        // after the first edit.
        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pinInput .getText().toString().trim().length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }
        });


        /* Dialog Parameter */
        dialog.setCanceledOnTouchOutside(false);
        // The dialog can only be closed through its confirm or cancel buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean isFieldValid(EditText editText) {
        return InputValidator.validateRequired(editText);
    }

    /**
     * Re-validates before building the request, because the form may have changed while a dialog
     * was open.
     */
    private void sendSms (String pin) {
        KeyboardUtils.hideKeyboard(messageInput, getActivity());
        // An invalid form sends nothing, and no further message is shown from here.
        if (validateInputs()) {
            Map<String, String> postDataSet = new HashMap<>();
            postDataSet.put(
                    CryptoLib.getAction(),
                    ApiParams.getSmsAction()
            );
            postDataSet.put(
                    CryptoLib.getToken(),
                    DeviceUtil.getUserToken(getActivity())
            );

            // The inner parameters carry the number, the name and the message; the name and the
            // message go under the first and second smsKeys.
            Map<String, String> postParameter = new HashMap<>();
            postParameter.put(
                    ApiParams.numberKeys[0],
                    numberInput.getText().toString().trim()
            );
            postParameter.put(
                    ApiParams.smsKeys[0],
                    nameInput.getText().toString().trim()
            );
            postParameter.put(
                    ApiParams.smsKeys[1],
                    messageInput.getText().toString().trim()
            );
            // The PIN key is always present; it holds an empty string when no PIN is required.
            if (service.getRequiredPin() == 1) {
                postParameter.put(
                        ApiParams.getPinKey(),
                        pin
                );
            } else {
                postParameter.put(
                        ApiParams.getPinKey(),
                        ""
                );
            }

            // The inner map is encoded to JSON text and stored as a single string value of the
            // outer map, so the request nests JSON inside JSON.
            postDataSet.put(
                    CryptoLib.getParameter(),
                    RequestEncoder.toJson(postParameter)
            );

            // The whole outer map travels as one request parameter under the default action key.
            String jsonData = RequestEncoder.toJson(postDataSet);
            HttpRequest httpRequest = new HttpRequest();
            httpRequest.setUrl(actionUrl);
            httpRequest.setMethod(CryptoLib.getMethod());
            httpRequest.addParam(CryptoLib.getDefaultAction(), jsonData);

            // Offline, the request is dropped and only a toast is shown; nothing is queued for
            // later.
            if (NetworkUtil.isConnected(getActivity())) {
                new SendSmsTask(getActivity(), httpRequest).execute();
            } else {
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.no_internet),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter item is its cursor moved to the clicked row, and column 1 of that row holds
        // the number.
        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        numberInput.setText(cursor.getString(1));
        // the row's cursor is the suggestion adapter's own, kept open for the next suggestions
    }

    /**
     * The OK text comes from the passed context, while the dialog is built on getActivity(). The
     * form is cleared only when clearAfter is true, which happens on success.
     */
    private void showResultDialog (Context context, String title, String message, final boolean clearAfter) {
        if (getActivity() == null) return; // detached: no screen to show it on
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (clearAfter) {
                    clearForm();
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clearing the message also triggers messageWatcher, which resets the counter.
     */
    private void clearForm () {
        numberInput.setText("");
        nameInput.setText("");
        messageInput.setText("");
    }

    /**
     * Shows a progress dialog, performs the HTTP call on a background thread, then handles the
     * reply on the UI thread, where it reads the fragment's views and fields.
     */
    private class SendSmsTask extends AsyncTask<Void, Void, String> {
        private Context context;
        private ProgressDialog progressDialog;
        private HttpRequest request;

        public SendSmsTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "",
                    getResources().getString(R.string.sending));
        }

        @Override
        protected String doInBackground(Void... params) {
            // doInBackground only returns the raw reply; all UI work waits for onPostExecute.
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String s) {
            handleResponse(s);
        }

        /**
         * A null reply from HttpClient is passed through as null; the URL is logged only when a
         * reply arrived.
         */
        protected String sendRequest (Void... params) {
            String result = HttpClient.execute(request);
            if (result != null) {
                Logger.log(request.getUrl());
                return result;
            } else {
                return null;
            }
        }

        /**
         * The progress dialog is dismissed first so it closes even when no result dialog follows.
         */
        protected void handleResponse (String responseString) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A null reply ends here silently, with no result dialog.
            if (responseString != null) {
                Logger.log(responseString);
                try {
                    JSONObject response = new JSONObject(responseString.trim());
                    // The reply must have a "data" field holding JSON text with a "msg" entry. It
                    // is parsed before the status is read, so a reply without it ends in the
                    // generic invalid dialog whatever its status.
                    JSONObject meta = new JSONObject(response.getString("data"));
                    String responseStatus = response.getString("response");

                    // Any status other than "VALID" (case ignored) shows the server's message as
                    // an error and keeps the form filled.
                    if (responseStatus.equalsIgnoreCase("VALID")) {
                        Transaction transaction = new Transaction();
                        transaction.setNumber(numberInput.getText().toString().trim());
                        // SMS history entries store an amount of 0.0 and the service title as the
                        // service name.
                        transaction.setAmount(0.0);
                        transaction.setService(service.getTitle());

                        // A number already in history is updated rather than inserted a second
                        // time.
                        // A fragment detached meanwhile has closed its database: one is opened for
                        // it.
                        DatabaseAccess store = dbHelper != null ? dbHelper : new DatabaseAccess(context);
                        store.open();
                        if (store.hasRequest(numberInput.getText().toString().trim())) {
                            store.updateRequest(transaction);
                        } else {
                            store.insertRequest(transaction);
                        }
                        if (store != dbHelper) store.close();
                        // On success, the form is cleared when the user presses OK.
                        showResultDialog(context, "Success", meta.getString("msg"), true);
                    } else {
                        showResultDialog(context, "Error", meta.getString("msg"), false);
                    }
                } catch (JSONException jex) {
                    Logger.log(jex.getMessage() + "");
                    showResultDialog(context, "Error", context.getResources().getString(R.string.invalid), false);
                }
            }
        }
    }
}
