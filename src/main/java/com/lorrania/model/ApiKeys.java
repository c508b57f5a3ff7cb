/*
 * Holds the strings that screens put into requests. An action name goes into the outer map under
 * CryptoLib's action key, and parameter keys go into the inner map that is sent as JSON. Some keys
 * are grouped in arrays that callers read by index, and others come from static getters that
 * return literals. One string can fill several roles, for example "opt" as both an operator key
 * and a support sub-command key, so screens depend on index positions. Reordering or inserting
 * into an array therefore changes what each screen sends.
 */
package com.lorrania.model;

/**
 * Action names and parameter keys of the request protocol. A key has one name at every screen
 * that sends it; "" marks an array index that no caller reads.
 */
public class ApiKeys {

    // Top-up fields: number, amount, type ("1", "2" or ""), country, operator; index 5 is
    // GlobalActivity's country list action.
    public static final String[] RECHARGE_KEYS = {"number", "amount", "type", "country", "opt", "countries"};

    // Data package operators action, packages action, operator key.
    public static final String[] DATA_PACKAGE_KEYS = {"package_operators", "packages", "opt"};

    // History action, service key, its value for every service, offset key.
    public static final String[] HISTORY_KEYS = {"history", "service", "all", "offset"};

    /**
     * The history search text. The history test expects it to be sent as an empty string after a
     * pull to refresh, even when a search was submitted earlier.
     */
    public static final String[] QUERY_KEYS = {"query"};

    // New ticket: sub-command key and its value, title key, message key.
    public static final String[] SUPPORT_PARAMS = {"opt", "new", "title", "message"};

    /*
     * Read by PrepaidFragment and by the support screens:
     * 0 "opt": operator key (prepaid card) and support sub-command key,
     * 1 "amount": amount key (prepaid card, the amount's id),
     * 2 "prepaid", 3 "message": card type values; 3 is also the support message key,
     * 4 "list": card amounts action and support sub-command (ticket list),
     * 5 "number": number key (prepaid card) and support sub-command (a ticket's messages),
     * 6 "ticket": ticket id key, 7 "reply": support sub-command (reply to a ticket).
     */
    public static final String[] params = {"opt", "amount", "prepaid", "message", "list", "number", "ticket", "reply"};

    // 2: card type key (prepaid card), 3: offset key (support ticket list, payment history).
    public static final String[] fields = {"", "", "type", "offset"};

    // Bill pay: provider code, account name, area, account number, description; 5 is the providers action.
    public static final String[] billKeys = {"provider", "account_name", "area", "account", "description", "bill_providers"};

    /**
     * In the gateway test the typed 100 arrives under this index-1 key as the string "100".
     */
    public static final String[] amountKeys = {"", "amount"};

    public static String getBalanceAction() {
        return "balance";
    }

    public static String getSyncAction() {
        return "sync";
    }

    public static String getProfileAction() {
        return "profile";
    }

    public static String getReportAction() {
        return "report";
    }

    // Support tickets: a new one, the list, a ticket's messages and a reply, told apart by the
    // "opt" sub-command.
    public static String getSupportAction() {
        return "support";
    }

    public static String getPaymentHistoryAction() {
        return "payment_history";
    }

    // Operators of one country (GlobalActivity).
    public static String getOperatorsAction() {
        return "operators";
    }

    public static String getBuyCardAction() {
        return "buy_card";
    }

    public static String getPayBillAction() {
        return "pay_bill";
    }

    public static String getCountryIdKey() {
        return "country";
    }

    /**
     * The same key carries a service request's PIN and, when changing the PIN, the current one.
     * The action is what tells the two apart.
     */
    public static String getPinKey() {
        return "pin";
    }

    public static String getLoginAction() {
        return "login";
    }

    // The verification code check (SMSService).
    public static String getVerifyAction() {
        return "verify";
    }

    public static String getChangePasswordAction() {
        return "change_password";
    }

    public static String getChangePinAction() {
        return "change_pin";
    }

    // Payment gateway fund request; its amount goes under amountKeys[1].
    public static String getAddFundAction() {
        return "add_fund";
    }

    /**
     * Sent together with the password and device keys in the sign-in request.
     */
    public static String getUserIdKey() {
        return "username";
    }

    // The password at sign-in, and the current password when changing it.
    public static String getPasswordKey() {
        return "password";
    }

    public static String getNewPasswordKey() {
        return "new_password";
    }

    // The new PIN; the current PIN goes under getPinKey.
    public static String getNewPinKey() {
        return "new_pin";
    }

    // The verification code.
    public static String getCodeKey() {
        return "code";
    }

    // The device id (DeviceInfo.getDeviceId) at sign-in.
    public static String getDeviceKey() {
        return "device";
    }
}
