/*
 * Checks the trimmed text of an EditText against one rule (required, regex, web URL, length,
 * numeric range or matching pair) and returns whether it passes. On failure it sets an error
 * message on the field. Most checks clear the field's error first, so the last check run on a
 * field decides what shows; validateMaxLength alone keeps an earlier error.
 */
package com.lorrania.util;

import android.util.Patterns;
import android.widget.EditText;

import java.util.regex.Pattern;

public class InputValidator {

	public static boolean validateEmail(EditText editText, boolean isRequired){
		return validateRegex(editText, "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", "invalid email", isRequired);
	}
	
	/**
	 * Domains are checked with Android's Patterns.WEB_URL.
	 */
	public static boolean validateDomain(EditText editText, boolean isRequired){
		return validateWebUrl(editText, isRequired);
	}
	
	public static boolean validateRegex(EditText editText, String pattern, String error, boolean isRequired){
		String val = editText.getText().toString().trim();
		
		editText.setError(null);
		
		// validateRequired sets its own "required" message, so no pattern message follows an empty
		// required field.
		if (isRequired && !validateRequired(editText)) {
			return false;
		}
		
		// An optional field left empty passes without matching the pattern.
		if ((isRequired || val.length() > 0) && !Pattern.matches(pattern, val)) {
			editText.setError(error);
			return false;
		}
		
		return true;
	}
	
	public static boolean validateWebUrl(EditText editText, boolean isRequired){
		String val = editText.getText().toString().trim();
		
		editText.setError(null);
		
		if (isRequired && !validateRequired(editText)) {
			return false;
		}
		
		if ((isRequired || val.length() > 0) && !Patterns.WEB_URL.matcher(val).matches()) {
			editText.setError("inavlid domain");
			return false;
		}
		
		return true;
	}
	
	
	public static boolean validateRequired(EditText editText) {
		String val = editText.getText().toString().trim();
		
		editText.setError(null);
		
		if (val.length() == 0) {
			editText.setError("required");
			return false;
		}
		
		return true;
	}
	
	public static boolean validateMinLength(EditText editText, String field, int min_length) {
		String val = editText.getText().toString().trim();
		
		editText.setError(null);
		
		// Length counts chars after trimming, so surrounding spaces never count toward the
		// minimum.
		if (val.length() < min_length) {
			editText.setError("The " + field + " field must be at least " + min_length + " characters in length");
			return false;
		}
		
		return true;
	}
	
	public static boolean validateMaxLength(EditText editText, String field, int max_length) {
		String val = editText.getText().toString().trim();
		
		if (val.length() > max_length) {
			editText.setError("The " + field + " field must be at most " + max_length + " characters in length");
			return false;
		}
		
		return true;
	}
	
	public static boolean validateAmountRange(EditText editText, double min_amount, double max_amount) {
		// Text that does not parse counts as 0, so "abc" passes whenever min is at most 0 and max
		// at least 0.
		double val = parseDoubleOrZero(editText.getText().toString().trim());
		
		editText.setError(null);
		
		if (val < min_amount || val > max_amount) {
			editText.setError("Amount should be " + min_amount + " to " + max_amount);
			return false;
		}
		
		return true;
	}
	
	private static Double parseDoubleOrZero(String num){
		try {
			return Double.parseDouble(num);
		} catch (NumberFormatException e) {
			return 0D;
		}
	}
	
	public static boolean validatePasswordMatch(EditText fron_password, EditText to_password) {
		String front_val = fron_password.getText().toString().trim();
		String to_val = to_password.getText().toString().trim();
		
		to_password.setError(null);
		
		// The comparison is case-sensitive and done after trimming; only the second field gets the
		// error.
		if (!to_val.equals(front_val)) {
			to_password.setError("The New Password field does not match the Confirm Password field");
			return false;
		}
		
		return true;
	}
	
	public static boolean validatePinMatch(EditText fron_pin, EditText to_pin) {
		String to_val = to_pin.getText().toString().trim();
		String front_val = fron_pin.getText().toString().trim();
		
		to_pin.setError(null);
		
		if (!to_val.equals(front_val)) {
			to_pin.setError("The New PIN field does not match the Confirm PIN field");
			return false;
		}
		
		return true;
	}
	
}
