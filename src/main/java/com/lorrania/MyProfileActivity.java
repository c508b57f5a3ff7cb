/*
 * Shows the signed-in user's profile in a striped table. On creation it builds the service URL,
 * binds the views and, when the device is online, sends a profile request through LoadProfileTask,
 * whose onPostExecute fills the text views from the JSON reply. The refresh menu item asks for
 * confirmation before repeating the same load, and the update button opens NewSupportActivity. Up
 * navigation and the back key both finish with a slide-out animation. The background task writes
 * to the views bound in onCreate, so onCreate must bind them before any load.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrania.model.ApiKeys;
import com.lorrania.api.HttpRequest;
import com.lorrania.api.HttpClient;
import com.lorrania.api.NetworkUtil;
import com.lorrania.util.ServerConfig;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.DeviceUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity implements View.OnClickListener {

	private TextView fullNameView;
	private TextView emailView;
	private TextView mobileView;
	private TextView smsView;
	private TextView limitView;
	private TextView passExpireView;
	private TextView pinExpireView;
	private TextView createdView;
	private TextView lastLoginView;
	private TableLayout profileTable;
    /**
     * Built once in onCreate from the configured domain plus the controller path, and reused by
     * every profile request.
     */
    private String serviceUrl;
	private Button updateButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.my_profile_layout);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // When no domain is configured, the URL is just a slash followed by whatever
        // CryptoLib.getController returns, so the request carries no host.
        if (ServerConfig.getDomainName(this) != null) {
            this.serviceUrl = ServerConfig.getDomainName(this) + "/" + CryptoLib.getController();
        } else {
            this.serviceUrl = "/" + CryptoLib.getController();
        }

        profileTable = (TableLayout) findViewById(R.id.tblProfile);

        // Runs only once here, so rows added to the table later would not be striped.
        alternateRowColors();

        fullNameView = (TextView) findViewById(R.id.txtFullName);
		emailView = (TextView) findViewById(R.id.txtEmail);
		mobileView = (TextView) findViewById(R.id.txtMobile);
		smsView = (TextView) findViewById(R.id.txtSMS);
		limitView = (TextView) findViewById(R.id.txtLimit);
		passExpireView = (TextView) findViewById(R.id.txtPassExpire);
		pinExpireView = (TextView) findViewById(R.id.txtPinExpire);
		createdView = (TextView) findViewById(R.id.txtCreated);
		lastLoginView = (TextView) findViewById(R.id.txtLastLogin);
		updateButton = (Button) findViewById(R.id.btnUpdate);
		updateButton.setOnClickListener(this);


        // Loading last ensures that every text view the task writes to is already bound.
        loadProfileIfOnline();

   }

    /**
     * Colours rows by child index, not by row count: children 0, 2 and 4 get row_one, and 1, 3 and
     * 5 get row_two. A non-TableRow child is skipped but still uses up its index, so with children
     * TableRow, View, TableRow both rows get row_one.
     */
    private void alternateRowColors() {
        for(int i = 0; i< profileTable.getChildCount(); i++){
            View tableRowView = profileTable.getChildAt(i);
            if( tableRowView instanceof TableRow){
                if (i % 2 == 0){
                    tableRowView.setBackgroundResource(R.color.row_one);
                } else {
                    tableRowView.setBackgroundResource(R.color.row_two);
                }
            }
        }
    }

    /**
     * Shared by onCreate and the refresh dialog. When offline it only shows a long toast and
     * leaves the views as they were.
     */
    private void loadProfileIfOnline() {
        if (NetworkUtil.isConnected(this)) {
            requestProfile();
        } else {
            Toast.makeText(this, this.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The home (Up) button closes the screen with the same slide animation used for the back
		// key.
		if(item.getItemId()==android.R.id.home){
			finish();
	        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

			return true;
		} 
		
		else if (item.getItemId() == R.id.action_refresh) {
			showRefreshDialog();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick YES or NO. YES re-runs the full online
	 * check and request, and NO just closes the dialog.
	 */
	private void showRefreshDialog(){
		AlertDialog.Builder alert= new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
		alert.setCancelable(false);
		alert.setTitle("Profile Information");
		alert.setMessage("Are you sure to want to refresh?");
		alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
                loadProfileIfOnline();
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.create().show();

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		
		// Consuming the back key here replaces the default back handling, so the slide-out
		// animation is applied.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
	        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a request whose only HTTP parameter is the map of action and user token passed
	 * through RequestEncoder.encryptMap. Both the encoded value and the built query are logged
	 * before sending.
	 */
	private void requestProfile(){
		
		Map<String, String> params = new HashMap<String, String>();
		params.put(CryptoLib.getAction(), ApiKeys.getProfileAction());
		params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));
		
		String requestEncodedData = RequestEncoder.encryptMap(params);
		Logger.log(requestEncodedData);
		
		HttpRequest request = new HttpRequest();
		request.setUrl(serviceUrl);
		request.setMethod(CryptoLib.getMethod());
		request.addParam(CryptoLib.getDefaultAction(), requestEncodedData);

		
		Logger.log(request.buildQuery() + " " + request.getUrl());
		
		// The task starts only when connected; otherwise the same no-internet toast as in
		// loadProfileIfOnline is shown.
		if (NetworkUtil.isConnected(this)) {
			new LoadProfileTask(this, request).execute();
		}else{
			Toast.makeText(this, this.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
		}
		
	}

	/**
	 * The update button is the only view registered with this listener, so any click opens the
	 * support form.
	 */
	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, NewSupportActivity.class));
		overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
	}
	
	
	
	// Loads the user's profile and fills in the views
	private class LoadProfileTask extends AsyncTask<Void, Void, String> {

		/**
		 * The activity is held as the Context for the progress dialog and alerts, and the task
		 * also writes directly into the enclosing activity's views.
		 */
		private Context context;
		private HttpRequest request;
		private ProgressDialog progressDialog;

		public LoadProfileTask(Context context, HttpRequest request){
			this.context = context;
			this.request = request;
			
		}
		@Override
		protected void onPreExecute() {
			// Shown before the request starts and dismissed in onPostExecute whatever the outcome.
			progressDialog = ProgressDialog.show(context, "", MyProfileActivity.this.getResources().getString(R.string.wait_msg));
		}

		@Override
		protected String doInBackground(Void... urls) {
			// Runs off the main thread, and its string, which may be null, goes straight to
			// onPostExecute.
			return HttpClient.execute(request);
		}

		@Override
		protected void onPostExecute(String response) {
			
			
		 // Dismissal is guarded because it can throw if the dialog's window is no longer attached.
		 // The reference is cleared in finally either way.
		 if(progressDialog != null){
	            try {
	                if (progressDialog.isShowing()) {
	                	progressDialog.dismiss();
	                }
	            } catch (IllegalArgumentException e) {
	                Logger.log(e.getMessage() + " ");
	            } catch (final Exception e) {
	                Logger.log(e.getMessage() + " ");
	            } finally {
	                progressDialog = null;
	            }
	        }
			
			
			// A null response leaves the views untouched and shows no alert.
			if (response != null) {
				Logger.log(response);
				try {

					JSONObject jObject = new JSONObject(response.trim());
					// data is parsed before response is checked, so a reply without a parseable
					// data field ends in the catch and shows the server error alert whatever
					// response says.
					JSONObject data = new JSONObject(jObject.getString("data"));
					// response is compared case-insensitively, so valid or Valid also count. Any
					// other value shows the server error alert.
					if (jObject.getString("response").equalsIgnoreCase("VALID")){

						JSONObject jInfo = data.getJSONObject("profile");

						fullNameView.setText(jInfo.getString("Fullname"));
						emailView.setText(jInfo.getString("Email Address"));
						mobileView.setText(jInfo.getString("Mobile Number"));
						smsView.setText(jInfo.getString("SMS Masking"));

						// Daily Limit and PIN Expire may be JSON null, in which case they show Not
						// Available. Every other key must be present, or getString throws and the
						// catch shows the error alert, with the fields already set left filled.
						if(!jInfo.isNull("Daily Limit")){
							limitView.setText(jInfo.getString("Daily Limit"));
						}else{
							limitView.setText("Not Available");
						}

						passExpireView.setText(jInfo.getString("Password Expire"));

						if(!jInfo.isNull("PIN Expire")){
							pinExpireView.setText(jInfo.getString("PIN Expire"));
						}else{
							pinExpireView.setText("Not Available");
						}

						createdView.setText(jInfo.getString("Created"));
						lastLoginView.setText(jInfo.getString("Last Login"));
						
					}else{
						showAlert(context, "Error", context.getResources().getString(R.string.serv_error), false);
					}
				

				} catch (JSONException e) {
					Logger.log(e.getMessage() + "");
					showAlert(context, "Error", context.getResources().getString(R.string.serv_error), false);
				}
			}
		}

		
	}
	
	/**
	 * Builds a dialog that cannot be cancelled and has a single OK button, which only dismisses
	 * it, so the profile screen stays open afterwards.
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
