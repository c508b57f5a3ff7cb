/*
 * Reuses ChangePasswordActivity's whole flow for the PIN. setUpForm overwrites the inherited
 * dialog text, action and keys and binds the PIN layout, newValuesMatch uses the PIN match rule,
 * and an empty onChanged means a successful change stores nothing on the device.
 */
package com.lorrania;

import android.widget.Button;
import android.widget.EditText;

import com.lorrania.model.ApiKeys;
import com.lorrania.util.InputValidator;

/** Changes the PIN through ChangePasswordActivity's steps; the PIN is not stored here. */
public class ChangePinActivity extends ChangePasswordActivity {

    @Override
    protected void setUpForm() {
        // These replace the defaults the parent set at construction. setUpForm is called from the
        // parent's onCreate, before any request is built.
        confirmTitle = "Change PIN";
        confirmMessage = "Do you want to change your PIN?";
        action = ApiKeys.getChangePinAction();
        currentKey = ApiKeys.getPinKey();
        newKey = ApiKeys.getNewPinKey();
        setContentView(R.layout.change_pin_layout);
        currentInput = (EditText) findViewById(R.id.etCurrentPin);
        newInput = (EditText) findViewById(R.id.etNewPin);
        confirmInput = (EditText) findViewById(R.id.etConfirmPin);
        changeButton = (Button) findViewById(R.id.btnChangePin);
    }

    @Override
    protected boolean newValuesMatch() {
        return InputValidator.validatePinMatch(newInput, confirmInput);
    }

    @Override
    protected void onChanged(String newValue) {
    }
}
