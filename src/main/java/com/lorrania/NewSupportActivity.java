/*
 * Lets the user write a support message with a title and body, checks that both are filled, and
 * sends them with the action and user token. SubmitSupportTask performs the request off the main
 * thread. On a VALID reply it reads the new message id and hands it, with the typed title, to
 * SupportMessageActivity, then finishes this screen. Failures show an alert and keep the form open
 * with its text intact.
 */
package com.lorrania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lorrania.model.ApiKeys;
import com.lorrania.model.SupportMessage;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.HttpClient;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.KeyboardUtils;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.InputValidator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewSupportActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Built in onCreate from the configured domain, or from just a slash plus the controller path
	 * when no domain is set.
	 */
	private String serviceUrl;
	private EditText msgTitle;
	private EditText message;
	private Button submitBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.new_support_layout);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		if (ServerConfig.getDomainName(this) != null) {
			this.serviceUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
		} else {
			this.serviceUrl = "/" + CryptoLib.getController();
		}
		
		msgTitle = (EditText) findViewById(R.id.etTitle);
		message =  (EditText) findViewById(R.id.etMessage);
		submitBtn = (Button) findViewById(R.id.btnSubmit);
		submitBtn.setOnClickListener(this);
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if(item.getItemId()==android.R.id.home){
			finish();
	        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode==KeyEvent.KEYCODE_BACK){
			
			finish();
	        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Both fields are checked even when the first fails, so InputValidator.validateRequired runs
	 * on each and can flag both at once. The result is true only when both pass.
	 */
	private boolean validateForm() {

		boolean validate = InputValidator.validateRequired(msgTitle);

		if(!InputValidator.validateRequired(message)) {
			validate = false;
		}

		return validate;

	}
	
	@Override
	public void onClick(View v) {
		if(validateForm()) {
			submitRequest();
		}
	}

	private void submitRequest(){

		// Hides the keyboard before the progress dialog appears.
		KeyboardUtils.hideKeyboard(message, this);

		Map<String, String> params = new HashMap<String, String>();
		params.put(CryptoLib.getAction(), ApiKeys.getSupportAction());
		params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

		// Inner parameter map: SUPPORT_PARAMS entry 0 maps to the fixed entry 1, and entries 2 and
		// 3 take the trimmed title and message.
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put(ApiKeys.SUPPORT_PARAMS[0], ApiKeys.SUPPORT_PARAMS[1]);
		parameter.put(ApiKeys.SUPPORT_PARAMS[2], msgTitle.getText().toString().trim());
		parameter.put(ApiKeys.SUPPORT_PARAMS[3], message.getText().toString().trim());
		
		// The inner map goes in as JSON text under the parameter key. The whole outer map is then
		// passed through RequestEncoder.encryptMap into the single HTTP parameter.
		params.put(CryptoLib.getParameter(), RequestEncoder.toJson(parameter));
		
		String requestEncodedData = RequestEncoder.encryptMap(params);
		
		HttpRequest request = new HttpRequest();
		request.setUrl(serviceUrl);
		request.setMethod(CryptoLib.getMethod());
		request.addParam(CryptoLib.getDefaultAction(), requestEncodedData);
		
		Logger.log(request.buildQuery() + " " + request.getUrl());
		
			// Validation and request building happen before the connectivity check, so an offline
			// click still hides the keyboard and only then shows the toast.
			if (NetworkUtil.isConnected(this)) {
				new SubmitSupportTask(this, request).execute();
			}else{
				Toast.makeText(this, this.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
			}

	}
	
	//This Async Task executed a request to submit support message
	private class SubmitSupportTask extends AsyncTask<Void, Void, String> {

		private Context context;
		private HttpRequest request;
		private ProgressDialog progressDialog;
		
		public SubmitSupportTask(Context context, HttpRequest request){
			this.context = context;
			this.request = request;
			
		}
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(context, "", NewSupportActivity.this.getResources().getString(R.string.wait_msg));
		}
		
		@Override
		protected String doInBackground(Void... param) {
			return HttpClient.execute(request);
		}

		@Override
		protected void onPostExecute(String response) {
			// Dismissed before the reply is handled. A null response then ends silently with the
			// form unchanged.
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			
			if (response != null) {
				Logger.log(response);
				try {
					
					JSONObject jObject = new JSONObject(response.trim());
					
					// data is parsed only on a case-insensitive VALID, from a string field holding
					// JSON, to get the id. A missing id falls into the catch and shows the same
					// alert as a rejected reply.
					if (jObject.getString("response").equalsIgnoreCase("VALID")){
		
						JSONObject jData = new JSONObject(jObject.getString("data"));
						String messageId = jData.getString("id");
						openSupportMessage(messageId);
						
					}else {
						showAlert(context, "Error", "Could not send your message", false);
					}
					
				} catch (JSONException e) {
					Logger.log(e.getMessage() + "");
					showAlert(context, "Error", "Could not send your message", false);
				}
			}
		}
		
	}

	/**
	 * The title passed on is the untrimmed text, while the request sent it trimmed. Finishing
	 * after startActivity removes this form from the back stack, so pressing back on the message
	 * screen skips it.
	 */
	private void openSupportMessage(String messageId) {
		SupportMessage msg = new SupportMessage();
		msg.setId(messageId);
		msg.setTitle(msgTitle.getText().toString());
		Intent intent = new Intent(this, SupportMessageActivity.class);
		intent.putExtra("SPP", msg);
		startActivity(intent);
		finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	
	/**
	 * Builds a dialog that cannot be cancelled and has a single OK button. Dismissing it leaves
	 * the form and its text as they were.
	 */
	private void showAlert(Context context, String title, String message, final boolean finish) {

		final AlertDialog.Builder alert= new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		alert.setCancelable(false);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();
	
	}
}
