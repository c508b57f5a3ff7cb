/*
 * Runs a phone top-up purchase form: operators fetched from the server, an amount list fetched for
 * each operator, a prepaid or postpaid choice, and a number field with suggestions from local
 * history. onActivityCreated builds the base URL and then starts the operator loader and binds the
 * suggestion cursor. Choosing an operator clears the amounts and runs LoadAmountsTask, which
 * refills them from a VALID reply. The send button checks the form and goes through a PIN dialog
 * or a yes/no confirmation into sendRecharge. Its SendPaymentTask records the number in history
 * and shows the returned card or the server's message. The three requests are each an encrypted
 * map posted as one parameter to baseUrl.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.CryptoLib;
import com.lorrania.R;
import com.lorrania.adapter.BankSpinnerAdapter;
import com.lorrania.adapter.BillerSpinnerAdapter;
import com.lorrania.adapter.RequestSuggestionAdapter;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.Amount;
import com.lorrania.model.ApiKeys;
import com.lorrania.model.CardDetails;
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
import com.lorrania.loader.RequestLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for the operator loader and as the click listener for both buttons. The
 * loader callbacks, the listeners and the onPostExecute methods of both tasks all run on the main
 * thread, so they share the view fields without locking.
 */
public class PrepaidFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Operator>>, View.OnClickListener {

   /**
    * Supplies the dialog title, requiredPin, id and type. It stays null until setService is called
    * or onCreate restores it, and onClick reads it on every send.
    */
   private Service service;
   /**
    * Set in onActivityCreated and read by onCreateLoader, the operator listener and sendRecharge,
    * so every request has to be built after that point.
    */
   private String baseUrl;

   /**
    * Covers only the operator load; each AsyncTask keeps its own dialog in a field of the same
    * name.
    */
   private ProgressDialog progressDialog;
   private Spinner operatorSpinner, amountSpinner;
   private RadioButton prepaidRadio, postpaidRadio;
   private AutoCompleteTextView numberInput;
   private Button pickNumberButton, sendButton;
   /**
    * The suggestion cursor belongs to this fragment: it is closed when loadSuggestions replaces it
    * and in onDetach.
    */
   private Cursor cursor;
   /**
    * Open from onAttach until onDetach, then null; SendPaymentTask checks for null to see whether
    * the fragment has detached in the meantime.
    */
   private DatabaseAccess dbHelper;

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      // Opening the database on attach means it is already open when onActivityCreated later calls
      // loadSuggestions.
      dbHelper = new DatabaseAccess(getActivity());
      dbHelper.open();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      // The cursor comes from this database, so it is closed before the helper.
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
    * The framework recreates fragments through this no-argument constructor. A recreated fragment
    * then gets its service only from the saved state read in onCreate.
    */
   public PrepaidFragment() {
   }

   /**
    * The service is kept in a plain field rather than in the fragment arguments, so
    * onSaveInstanceState is what carries it across recreation.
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
      // Saved under "SER", the same key that onCreate reads back.
      outState.putSerializable("SER", service);
      super.onSaveInstanceState(outState);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      // The attach flag is false because the fragment manager adds the returned view to the
      // container itself.
      View root = inflater.inflate(R.layout.buy_prepaid_layout, container, false);
      operatorSpinner = (Spinner) root.findViewById(R.id.spOperator);
      // When an adapter that holds items is set, the spinner reports its first selection through
      // this listener, so the amounts for the first operator load without a tap.
      operatorSpinner.setOnItemSelectedListener(operatorListener);
      amountSpinner = (Spinner) root.findViewById(R.id.spAmount);
      prepaidRadio = (RadioButton) root.findViewById(R.id.rdPrepaid);
      postpaidRadio = (RadioButton) root.findViewById(R.id.rdPostpaid);
      numberInput = (AutoCompleteTextView) root.findViewById(R.id.etNumber);
      sendButton = (Button) root.findViewById(R.id.btnSendNow);
      pickNumberButton = (Button) root.findViewById(R.id.btnPickNumber);

      sendButton.setOnClickListener(this);
      pickNumberButton.setOnClickListener(this);

      return root;
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      if (ServerConfig.getDomainName(getActivity()) != null) {
         baseUrl = ServerConfig.getDomainName(getActivity()) + "/" + CryptoLib.getController();
      } else {
         baseUrl = "/" + CryptoLib.getController();
      }

      // Must come after baseUrl is assigned, because onCreateLoader builds the operator request
      // from it.
      fetchOperators();
      loadSuggestions();
   }

   private void loadSuggestions() {
      if (cursor != null) cursor.close(); // the cursor of a view made before this one
      cursor = dbHelper.searchRequests("");
      RequestSuggestionAdapter adapter = new RequestSuggestionAdapter(getActivity(), cursor, 0, dbHelper);
      numberInput.setAdapter(adapter);
      // A threshold of 1 shows suggestions as soon as one character has been typed.
      numberInput.setThreshold(1);
   }

   private void fetchOperators() {

      // When offline, only a toast appears and no loader starts, so the operator spinner stays
      // empty until the view is built again.
      if (NetworkUtil.isConnected(getActivity())) {
         progressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.opt_loading));
         // initLoader reuses a loader with id 0 if one exists, for example after rotation, and
         // only otherwise calls onCreateLoader; forceLoad then starts a fresh request either way,
         // and the result arrives in onLoadFinished.
         getLoaderManager().initLoader(0, null, this).forceLoad();
      } else {
         Toast.makeText(getActivity(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
      }
   }

   @Override
   public void onPause() {
      // a screen that only pauses keeps its loader, which delivers the operators on resume
      if (getActivity().isFinishing()) getLoaderManager().destroyLoader(0);
      super.onPause();
   }

   @Override
   public Loader<ArrayList<Operator>> onCreateLoader(int id, Bundle args) {

      HashMap<String, String> contentMap = new HashMap<String, String>();
      // The operator request carries only an action and the user token; the helper calls supply
      // the map keys.
      contentMap.put(CryptoLib.getAction(), "card_opt");
      contentMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(getActivity()));

      // The whole map becomes one encoded string, which is sent below under the default action
      // key.
      String postData = RequestEncoder.encryptMap(contentMap);

      HttpRequest request = new HttpRequest();
      request.setUrl(baseUrl);
      request.setMethod(CryptoLib.getMethod());
      request.addParam(CryptoLib.getDefaultAction(), postData);

      // The loader's result, a list of operators, comes back through onLoadFinished.
      return new RequestLoader(getActivity(), request);
   }

   @Override
   public void onLoadFinished(Loader<ArrayList<Operator>> loader, ArrayList<Operator> arrayList) {
      // On a null or empty result the adapter is cleared. The spinner then has no selected item,
      // and onClick's null check blocks a send.
      if (arrayList != null && arrayList.size() > 0) {
         BankSpinnerAdapter adapter = new BankSpinnerAdapter(getActivity(), arrayList);
         operatorSpinner.setAdapter(adapter);
      } else {
         operatorSpinner.setAdapter(null);
      }
      try {
         // Dismissing can throw if the dialog's window is already gone; the exception is only
         // logged. The field is cleared in finally, so a later load never dismisses a stale
         // dialog.
         if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
      } catch (IllegalArgumentException e) {
         Logger.log(e.getMessage() + " ");
      } catch (Exception e) {
         Logger.log(e.getMessage() + " ");
      } finally {
         progressDialog = null;
      }
   }

   /**
    * Nothing holds the loader's data except the adapter, so there is nothing to release.
    */
   @Override
   public void onLoaderReset(Loader<ArrayList<Operator>> loader) {
   }

   /**
    * Created together with the fragment, but it reads operatorSpinner and amountSpinner, which
    * exist only after onCreateView; the spinner calls it only after that.
    */
   private AdapterView.OnItemSelectedListener operatorListener = new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

         // Reads the item from the spinner rather than from the position argument; both give the
         // same entry.
         Operator opt = (Operator) operatorSpinner.getSelectedItem();
         // The earlier operator's amounts go, so that none of them is sent with this operator;
         // only a VALID amounts reply fills the list again.
         amountSpinner.setAdapter(null);
         // An id of "-1" marks the placeholder operator entry. It disables the amount spinner
         // without sending a request, and callers still check for "-1" before sending.
         if (opt.getId().equals("-1")) {
            amountSpinner.setEnabled(false);
         } else {

            // The amounts request sends the action from ApiKeys.params[4] and the token, plus a
            // JSON parameter that holds the operator id under ApiKeys.params[0].
            HashMap<String, String> contentMap = new HashMap<String, String>();
            contentMap.put(CryptoLib.getAction(), ApiKeys.params[4]);
            contentMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(getActivity()));

            HashMap<String, String> jsonMap = new HashMap<String, String>();
            jsonMap.put(ApiKeys.params[0], opt.getId());

            contentMap.put(CryptoLib.getParameter(), RequestEncoder.toJson(jsonMap));
            String postData = RequestEncoder.encryptMap(contentMap);

            HttpRequest request = new HttpRequest();
            request.setUrl(baseUrl);
            request.setMethod(CryptoLib.getMethod());
            request.addParam(CryptoLib.getDefaultAction(), postData);

            // The request is built before the connectivity check. When offline it is dropped, and
            // the spinner, already cleared, is also disabled.
            if (NetworkUtil.isConnected(getActivity())) {
               new LoadAmountsTask(getActivity(), request).execute();
            } else {
               Toast.makeText(getActivity(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
               amountSpinner.setEnabled(false);
            }

         }

      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
   };

   @Override
   public void onClick(View v) {

      switch (v.getId()) {
         case R.id.btnPickNumber:
            // Picking from phone data rows means the returned URI points at a row that has the
            // NUMBER column that onActivityResult reads.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            // The request code 1202 is the one onActivityResult checks.
            startActivityForResult(intent, 1202);
            break;
         case R.id.btnSendNow:
            // Checks run in this order: the number, then that an operator is selected, then that
            // it is not the "-1" placeholder, then that an amount is selected. Only a requiredPin
            // of 1 asks for the PIN; any other value goes to the plain yes/no confirmation.
            if (isNumberValid()) {

               if (operatorSpinner == null || operatorSpinner.getSelectedItem() == null) {
                  Toast.makeText(getActivity(), getResources().getString(R.string.opt_sel), Toast.LENGTH_LONG).show();
                  return;
               }

               if (((Operator) operatorSpinner.getSelectedItem()).getId().equals("-1")) {
                  Toast.makeText(getActivity(), getResources().getString(R.string.opt_sel), Toast.LENGTH_LONG).show();
                  return;
               }

               if (amountSpinner == null || amountSpinner.getSelectedItem() == null) {
                  Toast.makeText(getActivity(), getResources().getString(R.string.amount_title), Toast.LENGTH_LONG).show();
                  return;
               }
               if (service.getRequiredPin() == 1)
                  showPinDialog();
               else
                  confirmSend();
            }
            break;
      }

   }

   @Override
   public void onActivityResult(int reqCode, int resultCode, Intent data) {
      // Other request codes are ignored, and a cancelled pick leaves the number field unchanged.
      if (reqCode == 1202) {
         if (resultCode == Activity.RESULT_OK) {
            Uri contactData = data.getData();
            // With no projection, every column is returned; the first row is read as the picked
            // number.
            Cursor c = getActivity().getContentResolver().query(contactData, null, null, null, null);
            c.moveToFirst();
            // Worked trace: "+880 1711-000000" becomes "8801711000000" after the digit filter, and
            // the first prefix rule turns it into "01711000000". "0088017..." skips that rule and
            // loses "0088". "00441..." only loses its leading "00".
            String contactNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            contactNumber = contactNumber.trim();
            // Removes every non-digit, including the plus sign, spaces, dashes and brackets.
            contactNumber = contactNumber.replaceAll("[\\D]", "");
            if (contactNumber.contains("-"))
               contactNumber = contactNumber.replace("-", "");

            // Strip the country prefix to get the local number
            if (contactNumber.startsWith("880"))
               contactNumber = contactNumber.replaceFirst("880", "0");

            if (contactNumber.startsWith("0088"))
               contactNumber = contactNumber.replaceFirst("0088", "");

            if (contactNumber.startsWith("00"))
               contactNumber = contactNumber.replaceFirst("00", "");

            numberInput.setText(contactNumber);
            // The contact cursor is closed once its single value has been read.
            c.close();
         }
      }
   }

   /**
    * The path for services whose requiredPin is not 1. The dialog cannot be cancelled, so only Yes
    * or No closes it.
    */
   private void confirmSend() {

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
      builder.setCancelable(false);
      builder.setTitle(service.getTitle());
      builder.setMessage(getResources().getString(R.string.send_title));
      builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            // A null PIN is only passed along when requiredPin is not 1, because sendRecharge
            // then sends an empty string instead.
            sendRecharge(null);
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

   /**
    * Shows the chosen type, operator and amount beside a PIN field. Confirm sends the typed PIN
    * and Cancel sends nothing.
    */
   private void showPinDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
      builder.setCancelable(false);

      View v = getActivity().getLayoutInflater().inflate(R.layout.prepaid_dailog_layout, null);

      TextView type = (TextView) v.findViewById(R.id.txtType);
      TextView operator = (TextView) v.findViewById(R.id.txtOperator);
      TextView amount = (TextView) v.findViewById(R.id.txtAmount);
      TextView title = (TextView) v.findViewById(R.id.txtDialogTitle);
      Button confirmBtn = (Button) v.findViewById(R.id.btnConfirm);
      Button cancelBtn = (Button) v.findViewById(R.id.btnCancel);
      confirmBtn.setText(getActivity().getResources().getString(R.string.conf));
      cancelBtn.setText(getResources().getString(R.string.cancel));
      title.setText(getResources().getString(R.string.pinconfm));

      final EditText pinNumber = (EditText) v.findViewById(R.id.etPinNumber);

      builder.setView(v);
      final AlertDialog dialog = builder.create();

      // The type label follows the prepaid radio alone: anything not prepaid is shown as
      // "PostPaid".
      if (prepaidRadio.isChecked())
         type.setText("Prepaid");
      else
         type.setText("PostPaid");
      // onClick has already checked that both spinners have a selection, so these casts get
      // non-null items.
      operator.setText(((Operator) operatorSpinner.getSelectedItem()).getName());
      amount.setText(((Amount) amountSpinner.getSelectedItem()).getAmount());

      confirmBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            KeyboardUtils.hideKeyboard(pinNumber, getActivity());

            // Both branches close the dialog. With an empty PIN nothing is sent, and the user
            // starts again from the send button.
            if (isPinValid(pinNumber)) {
               sendRecharge(pinNumber.getText().toString());
               dialog.dismiss();
            } else
               dialog.dismiss();

         }
      });

      cancelBtn.setOnClickListener(new View.OnClickListener() {

         @Override
         public void onClick(View v) {
            dialog.dismiss();

         }
      });

      // After every edit, the confirm button is enabled only while the trimmed PIN has at least
      // one character. Before the first edit it keeps the state the layout gives it.
      pinNumber.addTextChangedListener(new TextWatcher() {

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count,
                                       int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            if (pinNumber.getText().toString().trim().length() > 0)
               confirmBtn.setEnabled(true);
            else
               confirmBtn.setEnabled(false);

         }
      });
      // Both flags are false, so a back press or a touch outside cannot close the dialog; only its
      // two buttons can.
      dialog.setCanceledOnTouchOutside(false);
      dialog.setCancelable(false);

      dialog.show();
   }

   private boolean isPinValid(EditText pinNumber) {
      // Returns the validator's verdict on the PIN field; the dialog logic above relies only on
      // this boolean.
      return InputValidator.validateRequired(pinNumber);
   }

   private boolean isNumberValid() {
      return InputValidator.validateRequired(numberInput);
   }

   /**
    * Checks the operator and the amount again, since the dialogs run after onClick's checks. It
    * then builds JSON with the operator id, amount id, trimmed number, type value and PIN key, and
    * posts it as the buy-card action.
    */
   private void sendRecharge(String pin) {

      if (((Operator) operatorSpinner.getSelectedItem()).getId().equals("-1")) {
         Toast.makeText(getActivity(), getResources().getString(R.string.opt_sel), Toast.LENGTH_LONG).show();
         return;
      }
      if (amountSpinner.getSelectedItem() == null) {
         Toast.makeText(getActivity(), getResources().getString(R.string.amount_title), Toast.LENGTH_LONG).show();
         return;
      }
      HashMap<String, String> contentMap = new HashMap<String, String>();
      contentMap.put(CryptoLib.getAction(), ApiKeys.getBuyCardAction());
      contentMap.put(CryptoLib.getToken(), DeviceUtil.getUserToken(getActivity()));

      HashMap<String, String> jsonMap = new HashMap<String, String>();
      jsonMap.put(ApiKeys.params[0], ((Operator) operatorSpinner.getSelectedItem()).getId());
      jsonMap.put(ApiKeys.params[1], ((Amount) amountSpinner.getSelectedItem()).getId());
      jsonMap.put(ApiKeys.params[5], numberInput.getText().toString().trim());

      // Only the prepaid radio is read: when it is unchecked, ApiKeys.params[3] is sent, whatever
      // state postpaidRadio is in.
      if (prepaidRadio.isChecked()) {
         jsonMap.put(ApiKeys.fields[2], ApiKeys.params[2]);

      } else
         jsonMap.put(ApiKeys.fields[2], ApiKeys.params[3]);

      // The PIN is only non-null when it comes from the PIN dialog. Services with any other value
      // send an empty string under the same key, so the key is always present.
      if (service.getRequiredPin() == 1)
         jsonMap.put(ApiKeys.getPinKey(), pin);
      else
         jsonMap.put(ApiKeys.getPinKey(), "");
      contentMap.put(CryptoLib.getParameter(), RequestEncoder.toJson(jsonMap));
      String postData = RequestEncoder.encryptMap(contentMap);

      HttpRequest request = new HttpRequest();
      request.setUrl(baseUrl);
      request.setMethod(CryptoLib.getMethod());
      request.addParam(CryptoLib.getDefaultAction(), postData);

      // When offline, the request is dropped after a toast and the form keeps its values, so
      // tapping send again retries it.
      if (NetworkUtil.isConnected(getActivity())) {
         new SendPaymentTask(getActivity(), request).execute();
      } else {
         Toast.makeText(getActivity(), getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * One task runs for each operator selection, and each shows its own progress dialog while the
    * amounts load.
    */
   private class LoadAmountsTask extends AsyncTask<Void, Void, String> {
      private Context context;
      private HttpRequest request;
      private ProgressDialog progressDialog;

      public LoadAmountsTask(Context context, HttpRequest request) {
         this.context = context;
         this.request = request;
      }

      @Override
      protected void onPreExecute() {
         // Shown on the context passed in, which the listener sets to the activity.
         progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.amt_loading));
      }

      @Override
      protected String doInBackground(Void... params) {
         // onPostExecute treats a null result as having nothing to apply.
         return HttpClient.execute(request);
      }

      @Override
      protected void onPostExecute(String result) {
         try {
            if (progressDialog != null && progressDialog.isShowing())
               progressDialog.dismiss();
         } catch (IllegalArgumentException e) {
            Logger.log(e.getMessage() + " ");
         } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
         } finally {
            progressDialog = null;
         }

         // A null result leaves the amount spinner as the listener left it: cleared, and still
         // enabled if it was enabled before.
         if (result != null) {
            Logger.log(result);
            ArrayList<Amount> dataList = new ArrayList<Amount>();
            try {
               JSONObject mainObject = new JSONObject(result.trim());
               String status = mainObject.getString("response");
               if (status.equalsIgnoreCase("VALID")) {
                  // Reading data with getString and parsing it again accepts data either as a
                  // nested object or as a string that holds JSON.
                  JSONObject object = new JSONObject(mainObject.getString("data"));
                  JSONArray array = object.getJSONArray("amounts");
                  for (int i = 0; i < array.length(); i++) {
                     JSONObject innerData = array.getJSONObject(i);
                     Amount data = new Amount();
                     data.setId(innerData.getString("id"));
                     data.setAmount(innerData.getString("amount"));

                     dataList.add(data);
                  }

                  // An empty amounts array still enables the spinner, with no items; onClick's
                  // null-selection check then blocks a send.
                  amountSpinner.setEnabled(true);
                  BillerSpinnerAdapter adapter = new BillerSpinnerAdapter(getActivity(), dataList);
                  amountSpinner.setAdapter(adapter);

               } else {
                  // A status other than VALID, or a reply that fails to parse, leaves the spinner
                  // disabled with no items.
                  amountSpinner.setEnabled(false);
               }
            } catch (JSONException e) {
               Logger.log(e.getMessage() + "");
               amountSpinner.setEnabled(false);
            }
         }
      }
   }

   /**
    * Sends the purchase and, on a VALID reply, records the number and shows the card. Otherwise it
    * shows the server's message or a generic error.
    */
   private class SendPaymentTask extends AsyncTask<Void, Void, String> {
      private Context context;
      private ProgressDialog progressDialog;

      private HttpRequest request;

      public SendPaymentTask(Context context, HttpRequest request) {
         this.context = context;
         this.request = request;
      }

      @Override
      protected void onPreExecute() {
         progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.sending));
      }

      @Override
      protected String doInBackground(Void... params) {
         String result = HttpClient.execute(request);
         if (result != null) {
            // The built query is logged only when a reply arrived.
            Logger.log(request.buildQuery());
            return result;
         } else
            return null;
      }

      @Override
      protected void onPostExecute(String result) {
         try {
            if (progressDialog != null && progressDialog.isShowing())
               progressDialog.dismiss();
         } catch (IllegalArgumentException e) {
            Logger.log(e.getMessage() + " ");
         } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
         } finally {
            progressDialog = null;
         }

         if (result != null) {
            try {

               JSONObject mainObject = new JSONObject(result.trim());
               // data is parsed before the status is checked. A reply without a data field
               // therefore ends in the JSONException branch and shows the generic error, whatever
               // its status.
               JSONObject data = new JSONObject(mainObject.getString("data"));
               String status = mainObject.getString("response");
               if (status.equalsIgnoreCase("VALID")) {
                  Transaction transaction = new Transaction();
                  transaction.setNumber(numberInput.getText().toString().trim());
                  transaction.setAmount(0.0);
                  transaction.setService(service.getId());
                  transaction.setType(service.getType());
                  // A successful purchase stores the number in local history for the suggestion
                  // list: an existing number is updated, a new one inserted. The amount is always
                  // stored as 0.0, not the purchased amount.
                  // A fragment detached meanwhile has closed its database: one is opened for it.
                  DatabaseAccess store = dbHelper != null ? dbHelper : new DatabaseAccess(context);
                  store.open();
                  if (store.hasRequest(numberInput.getText().toString().trim()))
                     store.updateRequest(transaction);
                  else
                     store.insertRequest(transaction);
                  if (store != dbHelper) store.close();
                  // The card arrives as a string that parseCardDetails parses again; the history
                  // record has already been written by this point.
                  parseCardDetails(data.getString("card"));
               } else {
                  // Shows the server's msg with doAction false, so the form keeps the user's
                  // values.
                  showMessage(context, "Error", data.getString("msg"), false);
               }
            } catch (JSONException e) {
               Logger.log("" + e.getMessage());
               showMessage(context, "Error", context.getResources().getString(R.string.invalid), false);
            }
         }
      }

   }

   /**
    * If any of the five card fields is missing, parsing fails, only the stack trace is printed,
    * and no dialog appears.
    */
   private void parseCardDetails(String data) {
      if (data != null) {

         try {
            JSONObject object = new JSONObject(data);
            CardDetails card = new CardDetails();

            card.setOperator(object.getString("operator"));
            card.setType(object.getString("type"));
            card.setAmount(object.getString("amount"));
            card.setSerial(object.getString("serial"));
            card.setPin(object.getString("pin"));
            showCardDetails(card);

         } catch (JSONException e) {
            e.printStackTrace();

         }


      }
   }

   /**
    * Fills a custom dialog with the operator, type, amount, serial and PIN. Back cannot cancel it,
    * so only its Close button closes it.
    */
   private void showCardDetails(CardDetails card) {
      if (getActivity() == null) return; // detached: no screen to show it on; the card is in the history

      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
      builder.setCancelable(false);

      View v = getActivity().getLayoutInflater().inflate(R.layout.card_details_dialog, null);
      TextView operator = (TextView) v.findViewById(R.id.txtOperator);
      TextView type = (TextView) v.findViewById(R.id.txtType);
      TextView amount = (TextView) v.findViewById(R.id.txtAmount);
      TextView serial = (TextView) v.findViewById(R.id.txtSerial);
      TextView pin = (TextView) v.findViewById(R.id.txtPIN);
      TextView title = (TextView) v.findViewById(R.id.txtDialogTitle);
      title.setText(getResources().getString(R.string.crd_details));
      builder.setView(v);
      operator.setText(card.getOperator());
      type.setText(card.getType());
      amount.setText(card.getAmount());
      serial.setText(card.getSerial());
      pin.setText(card.getPin());

      builder.setPositiveButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

         }
      });

      AlertDialog dialog = builder.create();
      dialog.show();

   }

   // alert dialogue for show message
   private void showMessage(final Context context, String title,
                            String message, final boolean doAction) {
      if (getActivity() == null) return; // detached: no screen to show it on
      // doAction set to true would reset the form when OK is pressed; both callers in this class
      // pass false.
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
         R.style.AppCompatAlertDialogStyle);
      builder.setCancelable(false);
      builder.setTitle(title);
      builder.setMessage(message);
      // The label comes from the context parameter, but the dialog itself is built on
      // getActivity().
      builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

         @Override
         public void onClick(DialogInterface dialog, int which) {
            if (doAction)
               resetForm();
            dialog.dismiss();

         }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
   }

   /**
    * Moving the operator spinner to position 0 goes through operatorListener when it changes the
    * selection, which clears or reloads the amounts.
    */
   private void resetForm() {
      operatorSpinner.setSelection(0, true);
      numberInput.setText("");

   }
}
