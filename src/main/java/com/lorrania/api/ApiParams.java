/*
 * Holds constant key arrays and action-name getters that screens use to fill the outer and inner
 * request maps. Arrays are indexed by position, so a screen's index picks the key.
 */
package com.lorrania.api;

/**
 * Action names and parameter keys of the request protocol read by the domain, forgot password,
 * voucher and SMS screens; the others are in model.ApiKeys, with the same name for the same key.
 */
public class ApiParams {

	// Device id key (in the outer map), email key, mobile key.
	public static final String[] forgotPasswordKeys = {"device", "email", "mobile"};

	/**
	 * Single key for a number value, read as numberKeys[0].
	 */
	public static final String[] numberKeys = {"number"};

	// The sender's name, the message text.
	public static final String[] smsKeys = {"name", "message"};

	// Voucher number, its PIN.
	public static final String[] voucherKeys = {"voucher", "pin"};

	// Server address check.
	public static String domainAction() {
		return "domain";
	}

	public static String forgotPasswordAction() {
		return "forgot_password";
	}

	// ePin voucher.
	public static String redeemVoucherAction() {
		return "redeem_voucher";
	}

	public static String getSmsAction() {
		return "send_sms";
	}

	public static String getPinKey() {
		// Same string as voucherKeys[1].
		return "pin";
	}
}
