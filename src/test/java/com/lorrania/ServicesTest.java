/*
 * Drives each service screen end to end against the stub reseller server: sign in, open the
 * service from the dashboard drawer, fill the fields, confirm with the PIN, then check both what
 * the server received and what the screen shows. Several tests turn the phone or pause the screen
 * while a request is in flight and check that the result still arrives, then read the history tab,
 * which lists from the server. open reads the dashboard that signIn sets, so signIn must run
 * first. The balance starts at 5000, and each successful send lowers it by its amount, which the
 * tests assert step by step.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.database.DatabaseAccess;
import com.lorrania.model.Amount;
import com.lorrania.model.Category;
import com.lorrania.model.Operator;
import com.lorrania.model.Service;
import com.lorrania.stub.ResellerServer;
import com.lorrania.util.DeviceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/** Mobile recharge, international recharge, data package, SMS, bill pay, prepaid card. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends AppTestBase {

    /**
     * Set by signIn and read by open; null until signIn has run.
     */
    private MainDashboardActivity dashboard;

    @Override
    protected Properties settings() {
        Properties p = new Properties();
        p.setProperty("user.vertype", "NONE");
        // one more top-up service whose uri asks for no type choice
        p.setProperty("services", "flexiload,bkash,intopup,datapack,sms,billpay,prepaidcard,topup");
        return p;
    }

    /** Signs in as a NONE user, lets the sync store the services, and opens the drawer dashboard. */
    private void signIn() throws Exception {
        saveDomain();
        final MainActivity signIn = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(signIn, R.id.etUserId, server.userId());
        type(signIn, R.id.etPassword, server.password());
        click(signIn, R.id.btnSignIn);
        // Sign-in is done once MainActivity starts its next activity, after the sync; the
        // dashboard is then built directly rather than followed from that intent.
        waitFor("the sync", () -> shadowOf(signIn).getNextStartedActivity() != null);
        dashboard = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        // A notice shown on opening would otherwise stay the latest dialog and mislead the helpers
        // that act on ShadowDialog.getLatestDialog().
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null) {
            notice.dismiss();
        }
    }

    /** Clicks the dashboard's menu entry of the service with this uri. */
    private <T extends Activity> T open(String uri, Class<T> type) throws Exception {
        // Entries come from the drawer list's adapter, so only services the sync stored can be
        // found.
        ListView menu = dashboard.findViewById(R.id.lvMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu items are Service models, matched on the same uri names that settings() lists.
            if (uri.equals(((Service) menu.getItemAtPosition(i)).getUri())) {
                shadowOf(menu).performItemClick(i);
                return next(dashboard, type);
            }
        }
        // Reached when the sync stored no service with this uri.
        throw new AssertionError("no menu entry " + uri);
    }

    private static void idle() {
        // Runs everything queued on the main looper, so click handlers, dialogs and listener
        // callbacks have taken effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the PIN into the PIN dialog and confirms it. */
    private static void enterPin(String pin) {
        // The PIN dialog must be the latest one shown, so this is called right after the click
        // that opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etPinNumber)).setText(pin);
        dialog.findViewById(R.id.btnConfirm).performClick();
        idle();
    }

    /** Presses the positive button (yes, OK) of the latest alert dialog. */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the reply's dialog, checks it shows the server's message and gives what the server got. */
    private ResellerServer.Received result(String action) throws Exception {
        String shown = dialogMessage();
        ResellerServer.Received sent = server.lastReceived(action);
        // sent is the last request of this action that the server recorded; its reply text must
        // appear unchanged in the dialog.
        assertEquals(sent.msg, shown);
        return sent;
    }

    private static void choose(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position, false);
        idle();
    }

    private void waitForRows(final Activity activity, final int spinnerId) throws Exception {
        waitFor("spinner rows", () -> ((Spinner) activity.findViewById(spinnerId)).getCount() > 0);
    }

    /** Waits until a turned screen has loaded its lists anew, and what they start has ended. */
    private void waitForLists(final FragmentActivity turned) throws Exception {
        // All three must hold at once: no running loader on the activity, none on any fragment,
        // and no progress dialog still showing, because a turned screen restarts its loaders and
        // shows progress while they run.
        waitFor("the lists loaded anew", () -> !turned.getSupportLoaderManager().hasRunningLoaders()
                && turned.getSupportFragmentManager().getFragments().stream()
                        .noneMatch(f -> f.getLoaderManager().hasRunningLoaders())
                && ShadowDialog.getShownDialogs().stream()
                        .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String error(Activity activity, int id) {
        CharSequence e = ((EditText) activity.findViewById(id)).getError();
        // null when the field has no error, which the refusal table compares against directly.
        return e == null ? null : e.toString();
    }

    /** The phone book the contact picker reads: one row holding the number set in {@link #number}. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; pick sets it before
         * each click.
         */
        static String number;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            cursor.addRow(new Object[]{number});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The picker flow uses only query; the other operations do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Presses the contacts button and picks a contact stored with this number. */
    private void pick(Activity activity, String contact) {
        Contacts.number = contact;
        click(activity, R.id.btnPickNumber);
        // The app must start the picker for a result with ACTION_PICK; the test then answers as a
        // contacts app would.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The returned uri points at phone row 1, but the provider answers every query with
        // number, so the row id does not matter.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        idle();
    }

    /** Selects the history tab and waits until its list holds this many rows. */
    private ListView historyTab(Activity activity, int tabsId, final int rows) throws Exception {
        ((TabLayout) activity.findViewById(tabsId)).getTabAt(1).select();
        // Tab index 1 is the history tab, and every service's history tab uses the lvSMSLogsList
        // id, so this helper serves SMS, bill pay and prepaid alike.
        final ListView list = activity.findViewById(R.id.lvSMSLogsList);
        // The count alone is not enough: the last wanted item must also be non-null, e.g. rows 3
        // needs getItem(2) present.
        waitFor(rows + " history rows", () -> list.getAdapter().getCount() >= rows
                && list.getAdapter().getItem(rows - 1) != null);
        return list;
    }

    /** Scrolls the list as a user's swipes do, until its last rows come into view. */
    private static void scrollToEnd(ListView list) {
        // Stops once the visible rows reach index count-1, or after 100 half-height scrolls, so a
        // list that cannot scroll further cannot loop forever.
        for (int i = 0; i < 100 && list.getFirstVisiblePosition() + list.getChildCount() < list.getAdapter().getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
        }
        idle();
    }

    private static String row(ListView list, int position, int id) {
        // Builds a fresh row view for this position, so rows scrolled out of view can still be
        // read.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Opens a history row's details and gives the dialog's view. */
    private static View details(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        // The item click must have made the details dialog the latest one shown.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Sends an SMS straight to the server as the app's SMS screen does, to fill the history. */
    private void sendSms(String number, String message) throws Exception {
        // The pin is empty here, and the outer object goes as plain JSON text without
        // RequestEncoder.
        JSONObject params = new JSONObject().put("number", number).put("name", "Demo").put("message", message)
                .put("pin", "");
        JSONObject outer = new JSONObject().put(CryptoLib.getAction(), "send_sms")
                .put(CryptoLib.getToken(), DeviceUtil.getUserToken(app)).put(CryptoLib.getParameter(), params.toString());
        HttpRequest request = new HttpRequest();
        request.setUrl(server.url() + "/" + CryptoLib.getController());
        request.setMethod(CryptoLib.getMethod());
        request.addParam(CryptoLib.getDefaultAction(), outer.toString());
        // Each call adds one row to the server's SMS history, which historyTab later pages
        // through.
        assertEquals("VALID", new JSONObject(HttpClient.execute(request)).getString("response"));
    }

    @Test
    public void mobileRechargeSendsWithPinClearsAndOffersTheNumberNextVisit() throws Exception {
        signIn();
        open("flexiload", RequestActivity.class);
        // rotate gives the recreated activity; everything below runs on it.
        RequestActivity recharge = rotate(); // the agent turns the phone: the screen keeps its service
        assertEquals(View.VISIBLE, recharge.findViewById(R.id.rdGroup).getVisibility());
        assertEquals("Prepaid", text(recharge, R.id.rdPrepaid));
        assertEquals("Postpaid", text(recharge, R.id.rdPostpaid));
        type(recharge, R.id.etNumber, "01712345678");
        type(recharge, R.id.etAmount, "50");
        ((RadioButton) recharge.findViewById(R.id.rdPostpaid)).setChecked(true);
        // Postpaid is sent as type 2, which the check below expects.
        click(recharge, R.id.btnSendNow);
        enterPin(server.pin());

        ResellerServer.Received sent = result("flexiload");
        assertEquals("VALID", sent.response);
        assertEquals("01712345678", sent.params.get("number"));
        assertEquals("2", sent.params.get("type"));
        // 5000 minus the 50 just sent.
        assertEquals(4950.0, server.balance(), 0.001);
        positive();
        // A successful send clears both fields once the result is acknowledged; the wrong-PIN test
        // shows that a failed one keeps them.
        assertEquals("", text(recharge, R.id.etNumber));
        assertEquals("", text(recharge, R.id.etAmount));

        recharge.finish();
        // A fresh screen, so the suggestion must come from the stored number, not from state left
        // on the old screen.
        RequestActivity again = open("flexiload", RequestActivity.class);
        final AutoCompleteTextView number = again.findViewById(R.id.etNumber);
        number.setText("0171");
        waitFor("the suggestion", () -> number.getAdapter().getCount() == 1);
        CursorAdapter suggestions = (CursorAdapter) number.getAdapter();
        // convertToString gives the text that would fill the field if the suggestion were chosen.
        assertEquals("01712345678", suggestions.convertToString((Cursor) suggestions.getItem(0)).toString());
        number.setText("0191");
        waitFor("no suggestion", () -> number.getAdapter().getCount() == 0);
    }

    @Test
    public void internationalRechargeLoadsCountriesAndOperatorsAndSendsTheDialCode() throws Exception {
        signIn();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // While this block holds the server object's monitor, any server code that synchronises on
        // it waits until the screen has opened and paused.
        synchronized (server) { // the agent leaves the screen while the countries are on their way
            open("intopup", GlobalActivity.class);
            screen.pause();
        }
        screen.resume();
        waitForRows(screen.get(), R.id.spOperator);
        final GlobalActivity global = rotate();
        waitForLists(global);
        // Five countries, with the first selected by default and showing +44.
        assertEquals(5, ((Spinner) global.findViewById(R.id.spCountry)).getCount());
        assertEquals("+44", text(global, R.id.etPhoneCode));
        final Spinner operators = global.findViewById(R.id.spOperator);
        // Offline, choosing another country loads no operators, and the operator spinner is left
        // disabled.
        online(false);
        choose(global, R.id.spCountry, 2);
        assertEquals(false, operators.isEnabled());
        online(true);
        choose(global, R.id.spCountry, 1);
        // The wait ends only once the operator list has been replaced by codes of the newly chosen
        // country.
        waitFor("India's operators", () -> ((Operator) operators.getSelectedItem()).getCode().startsWith("IN-"));
        assertEquals(true, operators.isEnabled());
        assertEquals("+91", text(global, R.id.etPhoneCode));
        choose(global, R.id.spOperator, 1);
        pick(global, "098765 43210");
        // Both contact forms come out as the same local digits: the leading 0 is dropped from the
        // first, the +91 dial code and separators from the second.
        assertEquals("9876543210", text(global, R.id.etNumber));
        pick(global, "+91 98765-43210");
        assertEquals("9876543210", text(global, R.id.etNumber));
        type(global, R.id.etAmount, "20");
        click(global, R.id.btnSendNow);
        enterPin(server.pin());

        ResellerServer.Received sent = result("intopup");
        assertEquals("VALID", sent.response);
        // The number sent is the dial code's digits followed by the local number: 91 plus
        // 9876543210.
        assertEquals("919876543210", sent.params.get("number"));
        assertEquals("2", sent.params.get("country"));
        assertEquals("IN-JI", sent.params.get("opt"));
        assertEquals("1", sent.params.get("type"));
        // 5000 minus 20.
        assertEquals(4980.0, server.balance(), 0.001);
        positive();

        online(false); // opened offline, the screen has no country and no operator to send with
        GlobalActivity empty = open("intopup", GlobalActivity.class);
        online(true);
        type(empty, R.id.etNumber, "9876543210");
        type(empty, R.id.etAmount, "20");
        click(empty, R.id.btnSendNow);
        enterPin(server.pin());
        // The send stops on this toast before reaching the server, so the history still holds only
        // the first top-up.
        assertEquals(app.getString(R.string.opt_sel), ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.history().size());
    }

    @Test
    public void dataPackageFillsTheAmountFromTheChosenPackage() throws Exception {
        signIn();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        DataPackageActivity pack = open("datapack", DataPackageActivity.class);
        // Package position 2 of the second operator fills the amount field with 99.
        choosePackage(pack, 2);
        assertEquals("99", text(pack, R.id.etAmount));
        pick(pack, "0088 01812-345678");
        // The 0088 prefix and the separators are removed, leaving the 11-digit local number.
        assertEquals("01812345678", text(pack, R.id.etNumber));
        click(pack, R.id.btnSendNow);
        // The screen turns while the server's monitor is held, so a reply from server code
        // synchronised on it cannot arrive before the turn.
        synchronized (server) { // the phone turns while the top-up is on its way
            enterPin(server.pin());
            pack = rotate();
        }
        // The number is stored only after a request is sent, so this shows the send completed
        // despite the turn.
        waitFor("the number stored", () -> stored("01812345678"));
        waitForLists(pack);
        assertEquals("99", server.lastReceived("datapack").params.get("amount"));
        // 5000 minus 99; the 49 package below brings it to 4852.
        assertEquals(4901.0, server.balance(), 0.001);

        choosePackage(pack, 1); // the turned screen sends too
        type(pack, R.id.etNumber, "01812345679");
        click(pack, R.id.btnSendNow);
        enterPin(server.pin());
        ResellerServer.Received sent = result("datapack");
        assertEquals("VALID", sent.response);
        assertEquals("49", sent.params.get("amount"));
        assertEquals("01812345679", sent.params.get("number"));
        assertEquals(4852.0, server.balance(), 0.001);
    }

    private void choosePackage(DataPackageActivity pack, int position) throws Exception {
        waitForRows(pack, R.id.spPackages);
        choose(pack, R.id.spOperator, 1);
        final Spinner packages = pack.findViewById(R.id.spPackages);
        // Item 1 is read because the title check on the second operator's name tells that the
        // previous operator's packages have been replaced.
        waitFor("Robi's packages", () -> ((Category) packages.getItemAtPosition(1)).getTitle().startsWith("Robi"));
        choose(pack, R.id.spPackages, position);
    }

    /** Whether the app keeps this number among its suggestions, as it does after a sent request. */
    private boolean stored(String number) {
        // Uses its own DatabaseAccess, opened and closed here, apart from any the screen holds.
        DatabaseAccess db = new DatabaseAccess(app);
        db.open();
        boolean has = db.hasRequest(number);
        db.close();
        return has;
    }

    @Test
    public void smsIsSentAndListedNewestFirstWithItsDetails() throws Exception {
        signIn();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        SMSActivity sms = open("sms", SMSActivity.class);
        String[][] messages = {{"01712345678", "Rahim", "Hello from the demo"}, {"01812345678", "Karim", "Second note"}};
        for (String[] m : messages) {
            type(sms, R.id.etNumber, m[0]);
            type(sms, R.id.etYourName, m[1]);
            type(sms, R.id.etMessage, m[2]);
            // SMS takes no PIN: the first positive confirms the send, result checks the reply
            // dialog, and the second positive closes it.
            click(sms, R.id.btnSendNow);
            positive();
            result("send_sms");
            positive();
            assertEquals("", text(sms, R.id.etMessage));
        }
        assertEquals("VALID", server.lastReceived("send_sms").response);
        // Two messages at 0.50 each: 5000 minus 1.
        assertEquals(4999.0, server.balance(), 0.001);

        pick(sms, "0088 01912-345678");
        assertEquals("01912345678", text(sms, R.id.etNumber));
        type(sms, R.id.etYourName, "Rahim");
        type(sms, R.id.etMessage, "Sent as the phone turns");
        click(sms, R.id.btnSendNow);
        // The third message is confirmed and the screen turned while the server's monitor is held.
        synchronized (server) {
            positive();
            sms = rotate();
        }
        waitFor("the number stored", () -> stored("01912345678"));

        // Three rows, newest first, so the message sent during the turn is row 0.
        ListView list = historyTab(sms, R.id.smstabs, 3);
        assertEquals("01912345678", row(list, 0, R.id.txtNumber));
        assertEquals("01812345678", row(list, 1, R.id.txtNumber));
        assertEquals("01712345678", row(list, 2, R.id.txtNumber));
        View dialog = details(list, 2);
        assertEquals("Rahim", text(dialog, R.id.txtSenderID));
        assertEquals("Hello from the demo", text(dialog, R.id.txtMessage));
        // The per-message cost, matching the drop in balance above.
        assertEquals("0.50", text(dialog, R.id.txtCost));
    }

    @Test
    public void billPayLoadsProvidersPaysWithPinAndListsThePayment() throws Exception {
        signIn();
        online(false); // opened offline, the screen has no provider to pay
        BillPayActivity offline = open("billpay", BillPayActivity.class);
        online(true);
        fillBill(offline, "123456789", "750");
        click(offline, R.id.btnSendNow);
        // Offline the provider list stays empty, so sending stops on this toast before any
        // request.
        assertEquals(app.getString(R.string.provider), ShadowToast.getTextOfLatestToast());
        offline.finish();

        // The pause happens while the server's monitor is held, before a provider reply can arrive
        // through server code synchronised on it.
        synchronized (server) { // the agent leaves the screen while the providers are on their way
            open("billpay", BillPayActivity.class);
            screen.pause();
        }
        screen.resume();
        BillPayActivity bill = (BillPayActivity) screen.get();
        waitForRows(bill, R.id.spProvider);
        choose(bill, R.id.spProvider, 1);
        fillBill(bill, "123456789", "750");
        click(bill, R.id.btnSendNow);
        enterPin(server.pin());

        ResellerServer.Received sent = result("pay_bill");
        assertEquals("VALID", sent.response);
        // Provider position 1 is sent as GAS; the area is the typed text.
        assertEquals("GAS", sent.params.get("provider"));
        assertEquals("Dhaka North", sent.params.get("area"));
        // 5000 minus 750; the 250 payment below brings it to 4000.
        assertEquals(4250.0, server.balance(), 0.001);
        positive();
        // The account number is cleared after a successful payment.
        assertEquals("", text(bill, R.id.etAccountNumber));

        choose(bill, R.id.spProvider, 1);
        fillBill(bill, "987654321", "250");
        click(bill, R.id.btnSendNow);
        synchronized (server) { // the phone turns while the payment is on its way
            enterPin(server.pin());
            bill = rotate();
        }
        waitFor("the account stored", () -> stored("987654321"));
        assertEquals(4000.0, server.balance(), 0.001);
        waitForLists(bill); // the turned screen pays too
        choose(bill, R.id.spProvider, 1);
        fillBill(bill, "555555555", "100");
        click(bill, R.id.btnSendNow);
        enterPin(server.pin());
        assertEquals("VALID", result("pay_bill").response);

        // Row 2 is the oldest of the three payments, the 750 one.
        View dialog = details(historyTab(bill, R.id.billtabs, 3), 2);
        assertEquals("Gas Distribution", text(dialog, R.id.txtProvider).trim());
        assertEquals("123456789", text(dialog, R.id.txtNumber));
        assertEquals("750.00", text(dialog, R.id.txtAmount));
        // history() lists oldest first, so its first entry is the same payment the app shows in
        // row 2.
        assertEquals(server.history().get(0).id, text(dialog, R.id.txtTrxId));
    }

    private void fillBill(Activity bill, String account, String amount) {
        type(bill, R.id.etAccountName, "Demo Agent");
        type(bill, R.id.etAreaName, "Dhaka North");
        type(bill, R.id.etAccountNumber, account);
        type(bill, R.id.etAmount, amount);
        type(bill, R.id.etDescription, "March bill");
    }

    @Test
    public void prepaidCardIsBoughtItsDetailsShownAndListed() throws Exception {
        signIn();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        PrepaidActivity card = open("prepaidcard", PrepaidActivity.class);
        waitForRows(card, R.id.spAmount);
        online(false); // another operator chosen offline gets no amounts: the first one's are not sent
        choose(card, R.id.spOperator, 2);
        online(true);
        type(card, R.id.etNumber, "01812345678");
        click(card, R.id.btnSendNow);
        // The operator chosen offline has no amount to send, so the send stops on this toast.
        assertEquals(app.getString(R.string.amount_title), ShadowToast.getTextOfLatestToast());
        choose(card, R.id.spOperator, 1);
        final Spinner amounts = card.findViewById(R.id.spAmount);
        // The adapter can be null while amounts load; checking the first id also shows the list
        // belongs to the newly chosen operator.
        waitFor("Robi's amounts", () -> amounts.getAdapter() != null
                && ((Amount) amounts.getAdapter().getItem(0)).getId().startsWith("2_"));
        choose(card, R.id.spAmount, 2);
        pick(card, "0088 01812-345678");
        assertEquals("01812345678", text(card, R.id.etNumber));
        click(card, R.id.btnSendNow);
        enterPin(server.pin());

        // Waits for the dialog that has txtSerial, so the earlier PIN dialog is not read by
        // mistake.
        waitFor("the card", () -> server.history().size() == 1 && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtSerial) != null);
        ResellerServer.Txn bought = server.history().get(0);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Robi", text(dialog, R.id.txtOperator));
        assertEquals("Prepaid", text(dialog, R.id.txtType));
        assertEquals("100.00", text(dialog, R.id.txtAmount));
        // The server's line2 holds serial and PIN in one line, and the dialog shows them as two
        // fields.
        assertEquals(bought.line2, "Serial: " + text(dialog, R.id.txtSerial) + " PIN: " + text(dialog, R.id.txtPIN));
        assertEquals(4900.0, server.balance(), 0.001);
        positive();

        type(card, R.id.etNumber, "01812345679");
        click(card, R.id.btnSendNow);
        synchronized (server) { // the phone turns while the second card is bought
            enterPin(server.pin());
            card = rotate();
        }
        waitFor("the number stored", () -> stored("01812345679"));
        // 5000 minus two cards of 100.
        assertEquals(4800.0, server.balance(), 0.001);

        ListView list = historyTab(card, R.id.pretabs, 2);
        // Row 1 is the older entry, the first card bought.
        assertEquals("01812345678", row(list, 1, R.id.txtNumber));
        dialog = details(list, 1);
        assertEquals("Robi", text(dialog, R.id.txtOpt));
        assertEquals(bought.line2, "Serial: " + text(dialog, R.id.txtSerial) + " PIN: " + text(dialog, R.id.txtPIN));
    }

    @Test
    public void numberLengthAndAmountLimitsAreRefusedOnTheField() throws Exception {
        signIn();
        RequestActivity recharge = open("flexiload", RequestActivity.class);
        String[][] refused = {
                {"0171234567", "50", "The Number field must be at least 11 characters in length", null},
                {"017123456789", "50", "The Number field must be at most 11 characters in length", null},
                {"01712345678", "9", null, "Amount should be 10.0 to 1000.0"},
                {"01712345678", "1001", null, "Amount should be 10.0 to 1000.0"}};
        // Each refused input must leave this as the latest dialog, showing that no PIN dialog
        // opened.
        Dialog before = ShadowDialog.getLatestDialog();
        for (String[] r : refused) {
            type(recharge, R.id.etNumber, r[0]);
            type(recharge, R.id.etAmount, r[1]);
            click(recharge, R.id.btnSendNow);
            assertSame(before, ShadowDialog.getLatestDialog());
            assertEquals(r[2], error(recharge, R.id.etNumber));
            assertEquals(r[3], error(recharge, R.id.etAmount));
        }
        // 1000 is the upper bound and is accepted: the PIN dialog opens and shows it.
        type(recharge, R.id.etAmount, "1000");
        click(recharge, R.id.btnSendNow);
        assertEquals("1000", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtAmount));
        // No PIN is entered, so no request of this action reaches the server.
        assertNull(server.lastReceived("flexiload"));

        recharge.finish();
        RequestActivity other = open("topup", RequestActivity.class);
        // The topup uri listed in settings() hides the two-choice type group.
        assertEquals(View.GONE, other.findViewById(R.id.rdGroup).getVisibility());
    }

    @Test
    public void pinDialogShowsTheRequestAndAWrongPinShowsTheServersMessage() throws Exception {
        signIn();
        RequestActivity bkash = open("bkash", RequestActivity.class);
        assertEquals("Cash In", text(bkash, R.id.rdPrepaid));
        assertEquals("Cash Out", text(bkash, R.id.rdPostpaid));
        type(bkash, R.id.etNumber, "01812345678");
        type(bkash, R.id.etAmount, "500");
        ((RadioButton) bkash.findViewById(R.id.rdPostpaid)).setChecked(true);
        click(bkash, R.id.btnSendNow);
        View pin = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Cash Out", text(pin, R.id.txtType));
        assertEquals("01812345678", text(pin, R.id.txtNumber));
        assertEquals("500", text(pin, R.id.txtAmount));
        // A PIN other than server.pin().
        enterPin("9999");

        // The dialog shows the server's reply to the refused PIN.
        assertEquals("Wrong PIN", dialogMessage());
        // The request reached the server with type 2, yet the balance stays at 5000.
        assertEquals("2", server.lastReceived("bkash").params.get("type"));
        assertEquals(5000.0, server.balance(), 0.001);
        positive();
        // Unlike a success, the failed send keeps the number.
        assertEquals("01812345678", text(bkash, R.id.etNumber));
    }

    @Test
    public void pickedContactNumbersAreCleanedUp() throws Exception {
        signIn();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        RequestActivity recharge = open("flexiload", RequestActivity.class);
        // Expected results: the +880 and 0088 prefixes reduce to the local leading 0, spaces and
        // dashes go, and a foreign number loses its leading 00, giving 447700900123.
        String[][] numbers = {{"+880 1712-345678", "01712345678"}, {"0088 01712-345678", "01712345678"},
                {"01712 345678", "01712345678"}, {"00 44 7700 900123", "447700900123"}};
        for (String[] n : numbers) {
            pick(recharge, n[0]);
            // n[0] is the failure message, naming the input that went wrong.
            assertEquals(n[0], n[1], text(recharge, R.id.etNumber));
        }
    }

    @Test
    public void smsCounterShowsPartsAndCharactersLeft() throws Exception {
        signIn();
        SMSActivity sms = open("sms", SMSActivity.class);
        String a = new String(new char[306]).replace('\0', 'a');
        String u = new String(new char[71]).replace('\0', '\u0995');
        Object[][] counts = {{"Hello", 1, 155}, {a.substring(0, 160), 1, 0}, {a.substring(0, 161), 2, 145},
                {a, 2, 0}, {a + "a", 3, 152}, {u.substring(0, 70), 1, 0}, {u, 2, 63}, {"", 0, 0}};
        for (Object[] c : counts) {
            type(sms, R.id.etMessage, (String) c[0]);
            assertEquals("SMS [" + c[1] + "]", text(sms, R.id.txtSMSCount));
            assertEquals("Left [" + c[2] + "]", text(sms, R.id.txtSMsLeft));
        }
    }

    @Test
    public void historyTabLoadsTheNextPageOnScroll() throws Exception {
        signIn();
        for (int i = 0; i < 25; i++) {
            // %02d gives 01712345600 through 01712345624, so each number tells its send order.
            sendSms(String.format("017123456%02d", i), "Note " + i);
        }
        SMSActivity sms = open("sms", SMSActivity.class);
        final ListView list = historyTab(sms, R.id.smstabs, ResellerServer.PAGE_SIZE);
        // The adapter holds one row beyond the first page of results.
        assertEquals(ResellerServer.PAGE_SIZE + 1, list.getAdapter().getCount());
        // Newest first: the last sent, index 24, is on top.
        assertEquals("01712345624", row(list, 0, R.id.txtNumber));
        scrollToEnd(list);
        // The second page brings in all 25 messages; row 24 holds the first one sent.
        waitFor("the second page", () -> list.getAdapter().getItem(24) != null);
        assertEquals("01712345600", row(list, 24, R.id.txtNumber));
        scrollToEnd(list);
        // Once a further request finds nothing, the row after the data shows a single space in
        // text1.
        waitFor("the end of the history", () -> " ".equals(row(list, 25, R.id.text1)));
        // Scrolling back up and down again must not fetch another page after the end was reached.
        list.scrollListBy(-list.getHeight());
        scrollToEnd(list);
        assertEquals(26, list.getAdapter().getCount());
        // Exactly three history requests: the second offset, 20, shows the first page held 20
        // rows, and the one at 25 found the end.
        assertEquals(Arrays.asList("0", "20", "25"), offsets());
    }

    private List<String> offsets() {
        List<String> offsets = new ArrayList<>();
        // Collects the offset of every history request, in the order the server received them.
        for (ResellerServer.Received r : server.received()) {
            if ("history".equals(r.action)) {
                offsets.add(r.params.get("offset"));
            }
        }
        return offsets;
    }
}
