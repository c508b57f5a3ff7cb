/*
 * Runs a bill payment screen. onActivityCreated builds baseUrl, fills account-number suggestions
 * from the local database and starts loader 0; onCreateLoader builds the provider request and
 * onLoadFinished puts the returned list into the spinner and closes the loading dialog. A send
 * press checks the five text fields, then the provider, then asks for a PIN or a plain
 * confirmation according to service.getRequiredPin(). sendPayment wraps the form in an encoded
 * request and hands it to a PaymentTask, which saves a Transaction on a VALID reply and shows a
 * result dialog.
 */
package com.lorrania.history;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.CryptoLib;
import com.lorrania.R;
import com.lorrania.adapter.CardTypeSpinnerAdapter;
import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.loader.ProviderLoader;
import com.lorrania.model.Card;
import com.lorrania.model.Transaction;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.Service;
import com.lorrania.api.HttpClient;
import com.lorrania.api.NetworkUtil;
import com.lorrania.api.HttpRequest;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bill payment form. The user picks a provider loaded from the server, enters account details,
 * optionally gives a PIN, and the payment is posted. Successful payments are saved to the local
 * database. The provider list arrives through the loader callbacks below.
 */
public class BillPayFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Card>>, View.OnClickListener, AdapterView.OnItemClickListener {
    private Spinner providerSpinner;
    private AutoCompleteTextView accountNumberInput;
    private EditText accountNameInput, areaInput, amountInput, descriptionInput;
    private Button sendButton;

    /**
     * Loading dialog for the provider list only; each PaymentTask keeps its own dialog in its own
     * field of the same name.
     */
    private ProgressDialog progressDialog;

    /**
     * Restored in onCreate from the saved state under key "SER"; putSerializable accepting it
     * means Service is Serializable.
     */
    private Service service;

    /**
     * Set in onActivityCreated and read by both the provider request and every payment post, so
     * neither may run before it is set.
     */
    private String baseUrl;

    /**
     * Opened in onAttach and closed and nulled in onDetach; while it is null, PaymentTask opens
     * its own instance instead.
     */
    private DatabaseAccess database;

    /**
     * Cursor behind the suggestion adapter; it is replaced on each loadAccountSuggestions call and
     * closed in onDetach before the database.
     */
    private Cursor cursor;

    /**
     * Must be set before the user can send. onClick, sendPayment and the response handling all
     * read service without a null check.
     */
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
        // Written under the same "SER" key that onCreate reads back, so a recreated fragment gets
        // back the service it was given before.
        outState.putSerializable("SER", service);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.billpay_fragment, container, false);

        providerSpinner = (Spinner) view.findViewById(R.id.spProvider);
        accountNumberInput = (AutoCompleteTextView)view.findViewById(R.id.etAccountNumber);
        // Picking a suggestion lands in onItemClick, which copies column 1 of the chosen row into
        // this field.
        accountNumberInput.setOnItemClickListener(this);
        accountNameInput = (EditText) view.findViewById(R.id.etAccountName);
        areaInput = (EditText) view.findViewById(R.id.etAreaName);
        amountInput = (EditText) view.findViewById(R.id.etAmount);
        descriptionInput = (EditText) view.findViewById(R.id.etDescription);

        sendButton = (Button)view.findViewById(R.id.btnSendNow);
        // The fragment itself handles the press in onClick.
        sendButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The stored domain is read twice. With a domain d the URL is d, a slash and the
        // controller part; with none it starts at the slash.
        if(ServerConfig.getDomainName(getActivity())!=null){
            baseUrl = ServerConfig.getDomainName(getActivity())+"/"+ CryptoLib.getController();
        }
        else{
            baseUrl = "/"+CryptoLib.getController();
        }

        // baseUrl must be set before loadProviders runs, because the provider request built in
        // onCreateLoader reads it.
        loadAccountSuggestions();

        loadProviders();
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Opened here, before onCreateView and onActivityCreated run, so loadAccountSuggestions
        // can query it while the view is being set up.
        database = new DatabaseAccess(getActivity());
        database.open();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // The cursor is closed first because it was produced by the database closed just after it.
        if(cursor!=null){
            cursor.close();
            cursor = null;
        }

        if(database!=null){
            database.close();
            database = null;
        }
    }

    /**
     * Binds the cursor from searchRequests("") to the account-number field. setThreshold(1) makes
     * suggestions appear after one typed character, and the adapter also receives the database.
     */
    private void loadAccountSuggestions() {
        if (cursor != null) cursor.close(); // the cursor of a view made before this one
        cursor = database.searchRequests("");
        RequestSuggestionAdapter adapter = new RequestSuggestionAdapter(getActivity(), cursor, 0, database);
        accountNumberInput.setAdapter(adapter);
        accountNumberInput.setThreshold(1);
    }

    /**
     * All five checks run without short-circuiting. valid stays true only if
     * InputValidator.validateRequired returns true for every field.
     */
    private boolean validateInputs(){
        boolean valid = true;

        // Example: a blank account name makes this false, and the four later lines leave it false
        // even when their fields are filled.
        valid = !InputValidator.validateRequired(accountNameInput)? false : valid;
        valid = !InputValidator.validateRequired(accountNumberInput)? false : valid;
        valid = !InputValidator.validateRequired(areaInput)? false : valid;
        valid = !InputValidator.validateRequired(amountInput)? false : valid;
        valid = !InputValidator.validateRequired(descriptionInput)? false : valid;

        return valid;
    }

    /**
     * Returns false and shows the provider toast when the spinner has no selection or the selected
     * Card's code is "-1"; otherwise returns true.
     */
    private boolean validateProvider(){
        Card provider = (Card) providerSpinner.getSelectedItem();

        // with no provider list loaded (e.g. offline at start) nothing is selected
        if(provider == null || provider.getCode().equals("-1")){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.provider), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        // Fields are checked before the provider, so the provider toast appears only once the
        // fields pass. A requiredPin of 1 asks for a PIN. Any other value asks a yes/no question
        // and sends without a PIN.
        if(validateInputs()){
            if(validateProvider()){
                if (service.getRequiredPin() == 1) {
                    showPinDialog();
                } else {
                    showConfirmDialog();
                }
            }
        }
    }

    /**
     * Builds a dialog that the back button cannot close, titled with the service title. Yes sends
     * without a PIN; No only closes it.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(service.getTitle());
        alertDialogBuilder.setMessage(getActivity().getResources().getString(R.string.send_title));
        alertDialogBuilder.setPositiveButton(getActivity().getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        // A null PIN is passed here. sendPayment replaces it with an empty string
                        // for services that require no PIN.
                        sendPayment(null);
                        dialog.dismiss();
                    }
                });
        alertDialogBuilder.setNegativeButton(getActivity().getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }


    /**
     * Builds a custom dialog from bill_pay_dialog that repeats the provider name and the entered
     * fields, then sends with the typed PIN when Confirm is pressed.
     */
    private void showPinDialog(){

        final View view;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        view = this.getActivity().getLayoutInflater().inflate(R.layout.bill_pay_dialog, null);


        TextView provider = (TextView)view.findViewById(R.id.txtProvider);
        TextView area = (TextView)view.findViewById(R.id.txtArea);
        TextView accountName = (TextView)view.findViewById(R.id.txtAccTitle);
        TextView accountNo = (TextView)view.findViewById(R.id.txtAccNo);
        TextView amount = (TextView)view.findViewById(R.id.txtAmount);
        TextView description = (TextView)view.findViewById(R.id.txtDescription);
        TextView cost = (TextView)view.findViewById(R.id.txtCost);
        TextView titleText = (TextView)view.findViewById(R.id.txtDialogTitle);
        // Declared final so the TextWatcher below can enable and disable it.
        final Button confirm = (Button)view.findViewById(R.id.btnConfirm);

        Button cancel = (Button)view.findViewById(R.id.btnCancel);

        confirm.setText(getActivity().getResources().getString(R.string.conf));
        cancel.setText(getResources().getString(R.string.cancel));

        titleText.setText(getActivity().getResources().getString(R.string.pinconfm));

        // Declared final because both the Confirm listener and the TextWatcher read it.
        final EditText pinInput = (EditText)view.findViewById(R.id.etPinNumber);

        alertDialogBuilder.setView(view);

        final AlertDialog dialog = alertDialogBuilder.create();

        // The cast and getName need a selected item. onClick reaches this only after
        // validateProvider has found one.
        provider.setText( ((Card) providerSpinner.getSelectedItem()).getName());
        accountName.setText(accountNameInput.getText().toString().trim());
        accountNo.setText(accountNumberInput.getText().toString().trim());
        area.setText(areaInput.getText().toString().trim());
        amount.setText(amountInput.getText().toString().trim());
        description.setText(descriptionInput.getText().toString());
        // The cost line shows the same trimmed amount text as the amount line; nothing is added to
        // it here.
        cost.setText(amountInput.getText().toString().trim());

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyboardUtils.hideKeyboard(pinInput,getActivity());
                // A blank PIN closes the dialog without sending, so the user has to press send
                // again.
                if (isFieldValid(pinInput)) {
                    sendPayment(pinInput.getText().toString());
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

        pinInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Confirm changes state only after the first edit. Until then it keeps whatever
                // state the layout gives it, and afterwards it is enabled only while the trimmed
                // PIN is non-empty.
                if (pinInput.getText().toString().trim().length() > 0) {
                    confirm.setEnabled(true);
                } else {
                    confirm.setEnabled(false);
                }
            }
        });

        // Neither a touch outside nor the back button closes the dialog; only Confirm or Cancel
        // does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean isFieldValid(EditText textInput)
    {
        return InputValidator.validateRequired(textInput);
    }

    /**
     * Builds a two-level request. The form fields go into params, which is encoded with
     * RequestEncoder.encryptMap and stored in postData under CryptoLib.getParameter() next to the
     * action and the user token. postData is then encoded again and sent as the single parameter
     * named by CryptoLib.getDefaultAction().
     */
    private void sendPayment(String pin){
        KeyboardUtils.hideKeyboard(descriptionInput,getActivity());
        Card provider = (Card) providerSpinner.getSelectedItem();

        // Repeats validateProvider's "-1" check because this runs later, from a dialog button.
        if(!provider.getCode().equals("-1")) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put(CryptoLib.getAction(), ApiKeys.getPayBillAction());
            postData.put(CryptoLib.getToken(), DeviceUtil.getUserToken(getActivity()));

            Map<String, String> params = new HashMap<String, String>();
            // Reads the spinner again instead of using provider; both give the same item within
            // this call.
            params.put(ApiKeys.billKeys[0], ((Card) providerSpinner.getSelectedItem()).getCode());
            params.put(ApiKeys.billKeys[1], accountNameInput.getText().toString().trim());
            params.put(ApiKeys.billKeys[2], areaInput.getText().toString().trim());
            params.put(ApiKeys.billKeys[3], accountNumberInput.getText().toString().trim());
            // The amount uses amountKeys[1], not a billKeys slot. billKeys[5] is the provider-list
            // action used in onCreateLoader.
            params.put(ApiKeys.amountKeys[1], amountInput.getText().toString().trim());
            params.put(ApiKeys.billKeys[4], descriptionInput.getText().toString().trim());

            // The PIN key is always sent. For services that require no PIN its value is empty.
            if(service.getRequiredPin()== 1){
                params.put(ApiKeys.getPinKey(),pin);
            }
            else{
                params.put(ApiKeys.getPinKey(),"");
            }

            // params must be complete before this line, because puts made afterwards would not
            // reach the encoded string.
            postData.put(CryptoLib.getParameter(), RequestEncoder.encryptMap(params));

            String encodedData = RequestEncoder.encryptMap(postData);

            HttpRequest request = new HttpRequest();
            request.setUrl(baseUrl);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), encodedData);

            // Connectivity is checked only after the request is built. When offline nothing is
            // sent and the form keeps its contents.
            if (NetworkUtil.isConnected(getActivity())) {
                new PaymentTask(getActivity(), request).execute();
            } else {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }

        }
        else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.provider), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One task per send. onPostExecute reads the fragment's fields, service and database directly.
     * The saved transaction therefore uses the account number and amount as they are when the
     * response arrives, not as they were sent.
     */
    private class PaymentTask extends AsyncTask<Void, Void, String> {
        private HttpRequest request;
        /**
         * Separate from the fragment's provider-loading progressDialog field.
         */
        private ProgressDialog progressDialog;
        /**
         * The activity captured at send time. It supplies dialogs and resources even if the
         * fragment detaches before the reply arrives.
         */
        private Context context;

        public PaymentTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before doInBackground starts, and dismissed first thing in
            // onPostExecute.
            progressDialog = ProgressDialog.show(context, "",
                    context.getResources().getString(R.string.sending));
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs off the UI thread. A null result makes onPostExecute do nothing beyond closing
            // the dialog.
            return HttpClient.execute(request);
        }

        @Override
        protected void onPostExecute(String result) {
            // Errors from dismissal are logged and not rethrown, and the finally block clears the
            // field either way.
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                Logger.log(e.getMessage() + " ");
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }

            if (result != null) {
                Logger.log(result);
                try {
                    // The reply is expected to hold a "response" string and a "data" string that
                    // is itself JSON with "msg". Because data is parsed before response is
                    // checked, a reply without data ends in the JSONException branch.
                    JSONObject jsonObject = new JSONObject(result.trim());
                    JSONObject data = new JSONObject(jsonObject.getString("data"));

                    // Any response other than VALID, compared ignoring case, shows data's msg as
                    // an error and saves nothing.
                    if (jsonObject.getString("response").equalsIgnoreCase("VALID")) {
                        Transaction transaction = new Transaction();
                        transaction.setNumber(accountNumberInput.getText().toString().trim());
                        // The trimmed amount text is parsed as a double, so "250" is stored as
                        // 250.0.
                        transaction.setAmount(Double.parseDouble(amountInput.getText().toString().trim()));
                        transaction.setService(service.getTitle());
                        // a fragment detached meanwhile has closed its database: one is opened for it
                        DatabaseAccess store = database != null ? database : new DatabaseAccess(context);
                        store.open();
                        store.insertRequest(transaction);
                        // Only the fallback instance is closed here; the fragment's own database
                        // stays open until onDetach closes it.
                        if (store != database) store.close();
                        // If the fragment has lost its activity, showResultDialog returns without
                        // a dialog, but the transaction has already been saved.
                        showResultDialog(context,"Success", data.getString("msg"),true);
                    } else {
                        showResultDialog(context,"Error", data.getString("msg"),false);
                    }
                } catch (JSONException e) {
                    Logger.log("" + e.getMessage());
                    // Malformed JSON shows the generic server-error text instead of a message from
                    // the server.
                    showResultDialog(context,"Error", context.getResources().getString(R.string.serv_error),false);
                }
            }
        }
    }

    /**
     * Called only from onActivityCreated. When offline there, no loader is created and the spinner
     * has no adapter, so validateProvider rejects every send until onActivityCreated runs again.
     */
    private void loadProviders(){
        if(NetworkUtil.isConnected(getActivity())) {
            // This blocking dialog is dismissed in onLoadFinished once the provider list arrives.
            this.progressDialog = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.provider_loading));
            // initLoader reuses loader 0 if it already exists, and forceLoad makes it fetch again
            // in either case.
            getLoaderManager().initLoader(0, null, this).forceLoad();
        }
        else{
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPause() {
        // a screen that only pauses keeps its loader, which delivers the providers on resume
        if (getActivity().isFinishing()) getLoaderManager().destroyLoader(0);
        super.onPause();
    }

    @Override
    public Loader<ArrayList<Card>> onCreateLoader(int i, Bundle bundle) {
        Map<String, String> postData = new HashMap<String, String>();
        postData.put(CryptoLib.getAction(), ApiKeys.billKeys[5]);
        postData.put(CryptoLib.getToken(), DeviceUtil.getUserToken(getActivity()));

        String params = RequestEncoder.encryptMap(postData);
        HttpRequest request = new HttpRequest();
        request.setUrl(this.baseUrl);
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), params);

        return new ProviderLoader(getActivity(), request);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Card>> listLoader, ArrayList<Card> cardsList) {
        // A null or empty list removes the spinner's adapter, which leaves validateProvider with
        // no selection.
        if (cardsList != null && cardsList.size() > 0) {
            CardTypeSpinnerAdapter providerAdapter = new CardTypeSpinnerAdapter(
                    getActivity(), cardsList);
            providerSpinner.setAdapter(providerAdapter);
        } else {
            providerSpinner.setAdapter(null);
        }

        try {
            // The same guarded dismissal as in PaymentTask, applied here to the provider-loading
            // dialog.
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        } catch (IllegalArgumentException e) {
            Logger.log(e.getMessage() + " ");
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Left empty, so the spinner keeps its current adapter and list.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Card>> listLoader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
        // The suggestion adapter's items are Cursors positioned on the clicked row, and column 1
        // holds the text copied into the field.
        Cursor item = (Cursor) parent.getAdapter().getItem(position);
        accountNumberInput.setText(item.getString(1));
        // the row's cursor is the suggestion adapter's own, kept open for the next suggestions
    }

    /**
     * Shows a dialog that the back button cannot close, with one OK button. OK clears the form
     * only when clearForm is true, which PaymentTask passes only for VALID replies.
     */
    private void showResultDialog(Context context,String title,String message,final boolean clearForm) {
        if (getActivity() == null) return; // detached: no screen to show it on
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                        if(clearForm){
                            clearForm();
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();
    }

    /**
     * Resets the spinner to its first entry and empties all five text fields; service and the
     * suggestion list are left as they are.
     */
    private void clearForm(){
        providerSpinner.setSelection(0,true);
        accountNameInput.setText("");
        accountNumberInput.setText("");
        areaInput.setText("");
        amountInput.setText("");
        descriptionInput.setText("");
    }
}
