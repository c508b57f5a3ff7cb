/*
 * Verifies the code off the main thread. It builds the same two-layer request the app uses
 * elsewhere: an outer map with action and token, and an inner JSON map with the code. The outer
 * map is encrypted into one form field and posted. The reply's status decides the result, and only
 * VALID and BLOCK count as a clean answer. A BLOCK also wipes the saved sign-in state before the
 * result is broadcast.
 */
package com.lorrania.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrania.CryptoLib;
import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.ApiKeys;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.Logger;
import com.lorrania.util.RequestEncoder;
import com.lorrania.util.ServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the verification code passed under "VPC" off the main thread and broadcasts the result,
 * within the app only, to PhoneVarificationActivity: extra_msg "success" or "block", or has_error true.
 */
public class SMSService extends IntentService {

    public SMSService() {
        super("SMSService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The outer map holds action and token. Its encrypted form is the only thing posted.
        Map<String, String> params = new HashMap<String, String>();
        params.put(CryptoLib.getAction(), ApiKeys.getVerifyAction());
        params.put(CryptoLib.getToken(), DeviceUtil.getUserToken(this));

        // The inner map holds just the code and is nested as JSON under the parameter key.
        Map<String, String> req_data = new HashMap<String, String>();
        req_data.put(ApiKeys.getCodeKey(), intent.getStringExtra("VPC"));
        params.put(CryptoLib.getParameter(), RequestEncoder.toJson(req_data));

        HttpRequest request = new HttpRequest();
        // Posted to the configured domain plus the controller path.
        request.setUrl(ServerConfig.getDomainName(this) + "/" + CryptoLib.getController());
        request.setMethod(CryptoLib.getMethod());
        // One form field carries the whole request, the same shape ApiService.call sends.
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(params));

        // This action name must match the filter the verification screen listens for, or the
        // result is never received.
        Intent result = new Intent("ezzeload.com.ezzeload.intent.action.MESSAGE_RESP");
        // Starts as an error. Only VALID and BLOCK clear it, so no reply, bad JSON or another
        // status such as INVALID all report has_error true.
        boolean hasError = true;
        // Safe to block here: IntentService runs onHandleIntent on its worker thread, one intent
        // after another.
        String serverResponse = HttpClient.execute(request);
        if (serverResponse != null) {
            Logger.log(serverResponse);
            try {
                // A reply without a response key throws and is only logged, which leaves hasError
                // true.
                String status = new JSONObject(serverResponse.trim()).getString("response");
                if (status.equalsIgnoreCase("VALID")) {
                    result.putExtra("extra_msg", "success");
                    hasError = false;
                } else if (status.equalsIgnoreCase("BLOCK")) {
                    // The tries are used up: sign-in must start again.
                    DeviceUtil.saveLoginState(this, "", "", "", false);
                    result.putExtra("extra_msg", "block");
                    hasError = false;
                }
            } catch (JSONException e) {
                Logger.log(e.getMessage() + "");
            }
        }
        // Set on every path, so the receiver always finds has_error. extra_msg is present only for
        // VALID or BLOCK.
        result.putExtra("has_error", hasError);
        // LocalBroadcastManager delivers only to receivers inside this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
