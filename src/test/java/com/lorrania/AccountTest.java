/*
 * Robolectric tests that drive the app's screens against a ResellerServer stub, started from
 * Properties chosen per test. They check both what the screens show and what the stub received.
 * Each test signs in through the real sign-in screens and reaches its screen by a grid click or an
 * options menu item. It then polls with waitFor, because loads and requests finish off the main
 * looper. Helpers also post requests in the app's own form, to seed top-ups, tickets and vouchers
 * without going through screens not under test.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.lorrania.api.HttpClient;
import com.lorrania.api.HttpRequest;
import com.lorrania.model.Message;
import com.lorrania.model.Service;
import com.lorrania.stub.ResellerServer;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.RequestEncoder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Reports, transaction history, payment history, support tickets, profile, ePin voucher, add
 * fund, change password and change PIN, each opened from the dashboard it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * Gives settings() the running test's name, since the Properties depend on it.
     */
    @Rule
    public TestName test = new TestName();

    /** A NONE user (sync, grid dashboard); a PIN user for the PIN test; https for the gateway. */
    @Override
    protected Properties settings() {
        Properties p = new Properties();
        String name = test.getMethodName();
        // Matched by name prefix, so renaming a test changes its user: only changePin tests verify
        // with a code.
        p.setProperty("user.vertype", name.startsWith("changePin") ? "PIN" : "NONE");
        // Only the gateway test gets ssl "1". With "0" the add-fund dialog offers just the
        // voucher, as the voucher test's count of 1 shows.
        p.setProperty("ssl", name.startsWith("addFundByGateway") ? "1" : "0");
        if (name.startsWith("paymentHistory")) {
            StringBuilder vouchers = new StringBuilder();
            // Seeds one voucher per i to match the redeem loop's formats. For example, i = 7 gives
            // 8000000000000007:0007:10, and each row then shows 10.00.
            for (int i = 0; i < ResellerServer.PAGE_SIZE; i++) {
                vouchers.append(String.format("80000000000000%02d:%04d:10,", i, i));
            }
            p.setProperty("vouchers", vouchers.toString());
        }
        return p;
    }

    private void idle() {
        // Runs everything posted to the main looper, so a click's follow-up work and delivered
        // results take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in; a NONE user is synced onto the grid dashboard, a PIN user verifies onto the drawer one. */
    private Activity signIn(MainActivity screen, String password) throws Exception {
        // Signs in with the stub's user id and the password passed in, which may differ from the
        // stub's original one.
        type(screen, R.id.etUserId, server.userId());
        type(screen, R.id.etPassword, password);
        click(screen, R.id.btnSignIn);
        // Branches on the stub's setting rather than the test name, so it follows whatever
        // settings() chose.
        if ("NONE".equals(server.setting("user.vertype"))) {
            return next(screen, LoginActivity.class);
        }
        PhoneVarificationActivity verify = next(screen, PhoneVarificationActivity.class);
        // The PIN test shows the expected code tracks the current PIN: after a change to 4321, the
        // verify request carries 4321.
        type(verify, R.id.etVerification, server.verificationCode());
        click(verify, R.id.btnContinue);
        runVerification();
        return next(verify, MainDashboardActivity.class);
    }

    private LoginActivity dashboard() throws Exception {
        // Uses the stub's current password, so a test that has just changed it passes the new one
        // to signIn directly.
        return (LoginActivity) signIn(enterAddress(), server.password());
    }

    /** Clicks the grid entry with this uri, as the user does. */
    private <T extends Activity> T open(LoginActivity dashboard, String uri, Class<T> type) throws Exception {
        // Matches by each grid item's Service uri rather than by position, so a reordered grid
        // still works.
        AdapterView<?> grid = dashboard.findViewById(R.id.gridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (uri.equals(((Service) grid.getAdapter().getItem(i)).getUri())) {
                // Clicks with a null view, position i and id i; the click goes through the grid
                // itself, not a row view.
                grid.performItemClick(null, i, i);
                return next(dashboard, type);
            }
        }
        // Fails the test when the dashboard has no entry for the uri.
        throw new AssertionError("no dashboard entry " + uri);
    }

    private <T extends Activity> T option(Activity dashboard, int item, Class<T> type) throws Exception {
        // Chooses the options menu item as the user would, then takes the screen it starts, of the
        // expected type.
        shadowOf(dashboard).clickMenuItem(item);
        return next(dashboard, type);
    }

    /** Waits for a dialog, presses its positive button and gives its message. */
    private String press() throws Exception {
        // Reads the message before clicking, because pressing dismisses the dialog.
        String message = dialogMessage();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work the button posts run, such as the request a confirm dialog starts, before
        // the caller looks again.
        idle();
        return message;
    }

    /** Sends one request in the app's form, as a screen not under test would (a top-up, a ticket). */
    private void send(String action, String... keyValues) {
        // Takes keyValues in key, value pairs. An odd count throws on the missing value.
        Map<String, String> inner = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            inner.put(keyValues[i], keyValues[i + 1]);
        }
        // Same two-layer shape as SMSService: action and the user's token outside, and the
        // parameters as JSON under the parameter key.
        Map<String, String> outer = new HashMap<>();
        outer.put(CryptoLib.getAction(), action);
        outer.put(CryptoLib.getToken(), DeviceUtil.getUserToken(app));
        outer.put(CryptoLib.getParameter(), RequestEncoder.toJson(inner));
        HttpRequest request = new HttpRequest();
        request.setUrl(server.url() + "/" + CryptoLib.getController());
        request.setMethod(CryptoLib.getMethod());
        // The outer map is encrypted into the single default-action field, as the screens send it.
        request.addParam(CryptoLib.getDefaultAction(), RequestEncoder.encryptMap(outer));
        // A seeding request the stub refuses fails right here, instead of later as a wrong row
        // count.
        assertNotNull(HttpClient.execute(request));
        assertEquals("VALID", server.received().get(server.received().size() - 1).response);
    }

    private void topUp(String number) {
        // Every seeded top-up is 10 of type "1". Two of them give the report's 20.00, and each
        // history row reads Prepaid.
        send("flexiload", "number", number, "amount", "10", "type", "1", "pin", server.pin(),
                "country", "-1", "opt", "-1");
    }

    private View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so it shows the item's own
        // data whether it is on screen or not.
        return list.getAdapter().getView(position, null, list);
    }

    /** Rows the list holds once a load has delivered (footer rows not counted). */
    private int rows(ListView list) {
        // Relies on footer items being null: the loop stops at the first null item, so a loading
        // or end row is never counted.
        Adapter adapter = list.getAdapter();
        int n = 0;
        while (n < adapter.getCount() && adapter.getItem(n) != null) {
            n++;
        }
        return n;
    }

    private void waitForRows(final ListView list, final int count) throws Exception {
        waitFor(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null adapter counts as not loaded yet, since a screen with nothing to show
                // never sets one; the empty report keeps none.
                return list.getAdapter() != null && rows(list) == count;
            }
        });
    }

    /** Waits until the list's last row tells that nothing more is to come. */
    private void waitForEnd(final ListView list) throws Exception {
        waitFor("the end of the list", () -> {
            // The row just past the items is the footer. Its text is a single space once the last
            // page has come back.
            int n = rows(list);
            return n < list.getAdapter().getCount() && " ".equals(text(row(list, n), R.id.text1));
        });
    }

    /** Scrolls the list to its last row, which asks for the next page. */
    private void scrollToEnd(ListView list) {
        // rows(list) - 1 is the last loaded item, so with 20 rows this selects position 19.
        list.setSelection(rows(list) - 1);
        idle();
    }

    /**
     * Native graphics mode makes the icon draw into a real bitmap, which the pixel check at the
     * end needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportsListEachServiceAndNoneGivesTheNoResultMessage() throws Exception {
        LoginActivity dashboard = dashboard();
        // Opened before any top-up, so the stub has no report lines to send.
        ReportActivity empty = open(dashboard, "report", ReportActivity.class);
        // Waits for both the request on the stub and the toast, because the toast comes only after
        // the reply is handled.
        waitFor("the report reply", () -> server.lastReceived("report") != null
                && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        // With nothing to show, the screen never sets an adapter.
        assertNull(((ListView) empty.findViewById(R.id.lvReportList)).getAdapter());

        topUp("01711111111");
        topUp("01722222222");
        ReportActivity report = open(dashboard, "report", ReportActivity.class);
        ListView list = report.findViewById(R.id.lvReportList);
        waitForRows(list, 1);
        View row = row(list, 0);
        // Both top-ups are Flexiload, so they merge into one line with count 2, and 10 + 10 =
        // 20.00 in both amount and cost.
        assertEquals("Flexiload (2)", text(row, R.id.txtTitle));
        assertEquals("Amount: 20.00", text(row, R.id.txtAmount));
        assertEquals("20.00", text(row, R.id.txtCost));
        assertNotNull(((android.widget.ImageView) row.findViewById(R.id.imgIcon)).getDrawable());
        // Lays the list out, so the on-screen row's icon has a real width and height to draw into.
        idle();
        View icon = list.getChildAt(0).findViewById(R.id.imgIcon);
        Bitmap shown = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
        icon.draw(new Canvas(shown));
        // Samples a pixel a quarter across and halfway down, and it must be fully opaque (alpha
        // 255).
        assertEquals("the letter tile is drawn", 255, Color.alpha(shown.getPixel(icon.getWidth() / 4, icon.getHeight() / 2)));
    }

    @Test
    public void historyPagesSearchesRefreshesAndShowsDetails() throws Exception {
        LoginActivity dashboard = dashboard();
        // Seeds PAGE_SIZE + 1 top-ups, leaving one for a second page. The newest, i = PAGE_SIZE,
        // is formatted 01700000020, so a page holds 20.
        for (int i = 0; i <= ResellerServer.PAGE_SIZE; i++) {
            topUp(String.format("017%08d", i));
        }
        HistoryActivity history = open(dashboard, "history", HistoryActivity.class);
        ListView list = history.findViewById(R.id.lvHistoryList);
        waitForRows(list, ResellerServer.PAGE_SIZE);
        // Newest first: 017 followed by i padded to eight digits.
        assertEquals("01700000020 Prepaid", text(row(list, 0), R.id.txtNumber));
        scrollToEnd(list);
        // Scrolling to the end loads the one remaining top-up.
        waitForRows(list, ResellerServer.PAGE_SIZE + 1);

        // Found by walking the decor view for the first SearchView.
        SearchView search = find(history.getWindow().getDecorView(), SearchView.class);
        // Passing true submits the search, which narrows the list to the one matching number.
        search.setQuery("01700000007", true);
        waitForRows(list, 1);
        View row = row(list, 0);
        assertEquals("01700000007 Prepaid", text(row, R.id.txtNumber));
        assertEquals("SUCCESS", text(row, R.id.txtSuccess));

        // The row opens a details dialog, checked below against the stub's own record of that
        // top-up.
        list.performItemClick(row, 0, 0);
        idle();
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.txtDialogTitle).getRootView();
        // Index 7 is the eighth top-up sent, 01700000007, because the stub keeps them in sending
        // order.
        ResellerServer.Txn txn = server.history().get(7);
        assertEquals("Flexiload Details", text(details, R.id.txtDialogTitle));
        assertEquals("01700000007", text(details, R.id.txtNumber));
        assertEquals("Prepaid", text(details, R.id.txtType));
        assertEquals("10.00", text(details, R.id.txtAmount));
        assertEquals("10.00", text(details, R.id.txtCost));
        assertEquals(txn.id, text(details, R.id.txtTrxId));
        assertEquals(txn.time, text(details, R.id.txtDateTime));
        TextView status = details.findViewById(R.id.txtStatus);
        assertEquals("SUCCESS", status.getText().toString());
        // A SUCCESS status is drawn in #008800.
        assertEquals(Color.parseColor("#008800"), status.getCurrentTextColor());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        topUp("01799999999");
        // Waits until the last page is in, so the refresh is not racing a page load.
        waitForEnd(list);
        history.onRefresh(); // the pull to refresh gesture
        waitForRows(list, ResellerServer.PAGE_SIZE);
        assertEquals("01799999999 Prepaid", text(row(list, 0), R.id.txtNumber));
        // The refresh sends an empty query even though a search was submitted earlier.
        assertEquals("", server.lastReceived("history").params.get("query"));
    }

    @Test
    public void paymentHistoryPagesThePaymentsWithTheirTotal() throws Exception {
        LoginActivity dashboard = dashboard();
        // Redeems the PAGE_SIZE vouchers settings() seeded, using the same number and PIN formats.
        for (int i = 0; i < ResellerServer.PAGE_SIZE; i++) {
            send("redeem_voucher", "voucher", String.format("80000000000000%02d", i), "pin", String.format("%04d", i));
        }
        PayHistoryActivity payments = option(dashboard, R.id.action_paymenthistory, PayHistoryActivity.class);
        ListView list = payments.findViewById(R.id.lvPHistoryList);
        waitForRows(list, ResellerServer.PAGE_SIZE);
        // 5200.00 is the 5000 the user starts with (see the gateway test) plus 20 vouchers of 10.
        assertEquals("5200.00 BDT", text(payments.getWindow().getDecorView(), R.id.txtTotalReceive));
        View row = row(list, 0);
        assertEquals("ePin voucher", text(row, R.id.txtTitle));
        // Row 0 is the newest voucher, i = 19. Its stub entry is at index 20 because the opening
        // balance comes first in the stub's list.
        assertEquals("Voucher 8000000000000019", text(row, R.id.txtNote));
        assertEquals("10.00", text(row, R.id.txtAmount));
        assertEquals(server.payments().get(20).time, text(row, R.id.txtShowTime));
        scrollToEnd(list);
        waitForRows(list, ResellerServer.PAGE_SIZE + 1);
        // The 21st row, on the second page, is the opening balance.
        assertEquals("Opening balance", text(row(list, ResellerServer.PAGE_SIZE), R.id.txtTitle));

        synchronized (server) { // a pull to refresh while the next page is on its way
            scrollToEnd(list);
            payments.onRefresh();
        }
        // Back to one page, with the last request from offset 0: the page that was on its way was
        // not appended after the refresh.
        waitForRows(list, ResellerServer.PAGE_SIZE);
        assertEquals("0", server.lastReceived("payment_history").params.get("offset"));
    }

    @Test
    public void supportTicketNeedsTitleAndMessageThenShowsItsMessagesAndTakesAReply() throws Exception {
        LoginActivity dashboard = dashboard();
        SupportActivity support = open(dashboard, "support", SupportActivity.class);
        // normal_plus is the button that opens the new-ticket form.
        click(support, R.id.normal_plus);
        NewSupportActivity form = next(support, NewSupportActivity.class);
        // An empty submit marks both fields and sends nothing, so the stub holds no ticket.
        click(form, R.id.btnSubmit);
        assertEquals("required", ((EditText) form.findViewById(R.id.etTitle)).getError().toString());
        assertEquals("required", ((EditText) form.findViewById(R.id.etMessage)).getError().toString());
        assertTrue(server.tickets().isEmpty());

        type(form, R.id.etTitle, "Top-up not received");
        type(form, R.id.etMessage, "My top-up to 01711111111 did not arrive.");
        click(form, R.id.btnSubmit);
        // A successful submit goes straight to the new ticket's messages.
        SupportMessageActivity messages = next(form, SupportMessageActivity.class);
        ListView list = messages.findViewById(R.id.lvMessages);
        waitForRows(list, 1);
        ResellerServer.Ticket ticket = server.tickets().get(0);
        assertEquals("Top-up not received", ticket.title);
        // The user's own message sits on the right under their full name.
        assertMessage(list, 0, Gravity.RIGHT, server.setting("user.fullname"), "My top-up to 01711111111 did not arrive.");
        assertEquals("Posted on: " + ticket.time, text(row(list, 0), R.id.txtDate));

        // A reply added on the stub shows only after a pull to refresh. It appears on the left
        // under the brand name plus " Support".
        server.addSupportReply(ticket.id, "We are checking it.");
        messages.onRefresh(); // the pull to refresh gesture
        waitForRows(list, 2);
        assertMessage(list, 1, Gravity.LEFT, server.setting("brand") + " Support", "We are checking it.");
        String thanks = "\u09a7\u09a8\u09cd\u09af\u09ac\u09be\u09a6"; // a reply in Bengali
        type(messages, R.id.etMessage, thanks);
        // Sending the typed reply adds a third row, on the right.
        click(messages, R.id.btnSend);
        waitForRows(list, 3);
        assertMessage(list, 2, Gravity.RIGHT, server.setting("user.fullname"), thanks);

        for (int i = 1; i <= 4; i++) {
            server.addSupportReply(ticket.id, "Answer " + i);
        }
        // Reopening the list shows the ticket with its latest message, "Answer 4", and the status
        // Answered.
        support = open(dashboard, "support", SupportActivity.class);
        ListView tickets = support.findViewById(R.id.lvSupportList);
        waitForRows(tickets, 1);
        View row = row(tickets, 0);
        assertEquals("Top-up not received", text(row, R.id.txtSubject));
        assertEquals("Answer 4", text(row, R.id.txtDescription));
        assertEquals("Answered", text(row, R.id.txtStatus));
        assertEquals(ticket.time, text(row, R.id.txtDateTime));
        tickets.performItemClick(row, 0, 0);
        ListView all = next(support, SupportMessageActivity.class).findViewById(R.id.lvMessages);
        // 1 opening message + 1 support reply + the user's reply + 4 answers = 7.
        waitForRows(all, 7);
        all.scrollListBy(all.getChildAt(0).getHeight() + 1); // the row scrolled away is reused
        idle();
        // Each visible row, whether reused or not, must carry its own message's side. The adapter
        // must therefore set gravity every time it binds a row.
        for (int i = 0; i < all.getChildCount(); i++) {
            Message message = (Message) all.getAdapter().getItem(all.getFirstVisiblePosition() + i);
            assertEquals("right".equals(message.getSide()) ? Gravity.RIGHT : Gravity.LEFT,
                    ((LinearLayout) all.getChildAt(i)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        }
    }

    private void assertMessage(ListView list, int position, int side, String sender, String text) {
        View row = row(list, position);
        // Masks to horizontal gravity, so any vertical bits set on the row do not affect the
        // comparison.
        assertEquals(side, ((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(sender, text(row, R.id.txtMsgFrom));
        assertEquals(text, text(row, R.id.txtMsg));
    }

    @Test
    public void supportListPagesAndStartsAgainOnRefresh() throws Exception {
        LoginActivity dashboard = dashboard();
        for (int i = 0; i <= ResellerServer.PAGE_SIZE; i++) {
            // Sends 21 tickets directly, Ticket 0 to Ticket 20, with no screen involved.
            send("support", "opt", "new", "title", "Ticket " + i, "message", "Message " + i);
        }
        SupportActivity support = open(dashboard, "support", SupportActivity.class);
        ListView list = support.findViewById(R.id.lvSupportList);
        waitForRows(list, ResellerServer.PAGE_SIZE);
        // Newest first, so Ticket 20 heads the first page of 20.
        assertEquals("Ticket 20", text(row(list, 0), R.id.txtSubject));
        scrollToEnd(list);
        waitForRows(list, ResellerServer.PAGE_SIZE + 1);
        waitForEnd(list);
        // After a refresh, paging starts over: scrolling again fetches a second page, which ends
        // at Ticket 0, the oldest.
        support.onRefresh(); // the pull to refresh gesture
        waitForRows(list, ResellerServer.PAGE_SIZE);
        scrollToEnd(list);
        waitForRows(list, ResellerServer.PAGE_SIZE + 1);
        assertEquals("Ticket 0", text(row(list, ResellerServer.PAGE_SIZE), R.id.txtSubject));
    }

    @Test
    public void profileShowsShadedRowsRefreshesOnConfirmAndOpensATicket() throws Exception {
        LoginActivity dashboard = dashboard();
        final MyProfileActivity profile = option(dashboard, R.id.action_profile, MyProfileActivity.class);
        // The last-login field filling in marks the reply as shown.
        waitFor("the profile", () -> text(profile.getWindow().getDecorView(), R.id.txtLastLogin).length() > 0);
        View root = profile.getWindow().getDecorView();
        assertEquals(server.setting("user.fullname"), text(root, R.id.txtFullName));
        assertEquals(server.setting("user.email"), text(root, R.id.txtEmail));
        assertEquals(server.setting("user.mobile"), text(root, R.id.txtMobile));
        assertEquals(server.setting("user.masking"), text(root, R.id.txtSMS));
        assertEquals("Not Available", text(root, R.id.txtLimit));
        assertEquals("Not Available", text(root, R.id.txtPinExpire));
        // Dates are checked by shape only (year-month-day and then the rest), because their values
        // come from the stub.
        assertTrue(text(root, R.id.txtPassExpire).matches("\\d{4}-\\d\\d-\\d\\d .*"));
        assertTrue(text(root, R.id.txtCreated).matches("\\d{4}-\\d\\d-\\d\\d .*"));
        TableLayout table = profile.findViewById(R.id.tblProfile);
        for (int i = 0; i < table.getChildCount(); i++) {
            // Even rows use row_one and odd rows row_two, counting from row 0.
            int shade = profile.getResources().getColor(i % 2 == 0 ? R.color.row_one : R.color.row_two);
            assertEquals(shade, ((ColorDrawable) table.getChildAt(i).getBackground()).getColor());
        }

        shadowOf(profile).clickMenuItem(R.id.action_refresh);
        // Refresh asks first; pressing yes sends a second profile request.
        assertEquals("Are you sure to want to refresh?", press());
        waitFor("the second profile request", () -> count("profile") == 2);

        // btnUpdate leads to a new support ticket rather than to an edit form.
        click(profile, R.id.btnUpdate);
        next(profile, NewSupportActivity.class);
    }

    private int count(String action) {
        // Counts over everything the stub received, so earlier loads of the same action are
        // included.
        int n = 0;
        for (ResellerServer.Received r : server.received()) {
            n += action.equals(r.action) ? 1 : 0;
        }
        return n;
    }

    /** Opens the add fund choice from the dashboard's options and picks the one with this title. */
    private <T extends Activity> T fund(Activity dashboard, String title, int offered, Class<T> type) throws Exception {
        shadowOf(dashboard).clickMenuItem(R.id.action_addfund);
        // Waits until the dialog that holds the choices exists.
        waitFor("the fund choice", () -> ShadowDialog.getLatestDialog().findViewById(R.id.lvFunds) != null);
        ListView funds = ShadowDialog.getLatestDialog().findViewById(R.id.lvFunds);
        // The number of choices follows the ssl setting: 1 with "0" and 2 with "1".
        assertEquals(offered, funds.getAdapter().getCount());
        for (int i = 0; i < offered; i++) {
            if (title.equals(text(row(funds, i), R.id.title))) {
                // Clicks with a null view; the choice is picked by row position.
                funds.performItemClick(null, i, i);
                return next(dashboard, type);
            }
        }
        throw new AssertionError("no fund choice " + title);
    }

    private String redeem(FundRequestActivity screen, String voucher, String pin) throws Exception {
        type(screen, R.id.etVoucherNumber, voucher);
        type(screen, R.id.etPinNumber, pin);
        click(screen, R.id.btnRedeemVoucher);
        // The first dialog is the confirmation, whose message is the redeem title string. Pressing
        // it sends the request.
        assertEquals(app.getString(R.string.redeem_title), press());
        // The second dialog shows the stub's msg for this redeem, and the response status is
        // returned.
        String message = press();
        assertEquals(server.lastReceived("redeem_voucher").msg, message);
        return server.lastReceived("redeem_voucher").response;
    }

    @Test
    public void voucherRaisesTheBalanceOnceAndAnUnknownOneIsRefused() throws Exception {
        LoginActivity dashboard = dashboard();
        FundRequestActivity voucher = fund(dashboard, "ePin Voucher", 1, FundRequestActivity.class);
        assertEquals("VALID", redeem(voucher, "7000111122223333", "1111"));
        // This voucher adds 500 to the starting 5000.
        assertEquals(5500.0, server.balance(), 0.001);
        // Redeeming the same voucher again is refused, so it counts only once.
        assertEquals("INVALID", redeem(voucher, "7000111122223333", "1111"));
        // An unknown number is refused too, leaving the balance at 5500.
        assertEquals("INVALID", redeem(voucher, "7000000000000000", "1111"));
        assertEquals(5500.0, server.balance(), 0.001);

        server.stop(); // no answer: the agent is told so
        type(voucher, R.id.etVoucherNumber, "7000444455556666");
        type(voucher, R.id.etPinNumber, "2222");
        click(voucher, R.id.btnRedeemVoucher);
        assertEquals(app.getString(R.string.redeem_title), press());
        // With no server, the second dialog shows serv_error instead of a server message.
        assertEquals(app.getString(R.string.serv_error), press());
        // Starts a new stub with this test's settings, so server refers to a running one again.
        server = ResellerServer.start(settings());
    }

    @Test
    public void addFundByGatewayShowsTheUnpaidAnswer() throws Exception {
        // Saves the JVM-wide SSL defaults that trustInThisJvm replaces, so the finally block can
        // restore them for later tests.
        SSLContext jvmDefault = SSLContext.getDefault();
        SSLSocketFactory jvmFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        server.trustInThisJvm(); // as a device with the panel's CA installed
        try {
            LoginActivity dashboard = dashboard();
            // The app sees the ssl "1" that settings() chose for this test.
            assertTrue(DeviceUtil.isSslEnabled(app));
            // With ssl on, the dialog offers two choices.
            AddFundActivity addFund = fund(dashboard, "Payment Gateway", 2, AddFundActivity.class);
            type(addFund, R.id.etAmount, "100");
            click(addFund, R.id.btnAddFund);
            String shown = dialogMessage();
            assertEquals(server.lastReceived("add_fund").msg, shown);
            // The gateway answers UNPAID, so the 100 sent leaves the balance at 5000.
            assertEquals("UNPAID", server.lastReceived("add_fund").response);
            assertEquals("100", server.lastReceived("add_fund").params.get("amount"));
            assertEquals(5000.0, server.balance(), 0.001);
        } finally {
            SSLContext.setDefault(jvmDefault);
            HttpsURLConnection.setDefaultSSLSocketFactory(jvmFactory);
        }
    }

    /** Types current, new and confirm values and submits them; null when refused on the field. */
    private String change(Activity screen, int[] ids, String current, String fresh, String confirm) throws Exception {
        type(screen, ids[0], current);
        type(screen, ids[1], fresh);
        type(screen, ids[2], confirm);
        click(screen, ids[3]);
        // An error on the confirm field means the screen stopped before sending, and null tells
        // the caller so.
        if (((EditText) screen.findViewById(ids[2])).getError() != null) {
            return null;
        }
        // Presses the first dialog, then returns the second dialog's message.
        press();
        return press();
    }

    /** Checks that the screen showed the server's message for this action, and gives its answer. */
    private String answer(String shown, String action) {
        assertEquals(server.lastReceived(action).msg, shown);
        return server.lastReceived(action).response;
    }

    /** Logs out from the dashboard's options and gives the sign-in screen. */
    private MainActivity logout(Activity dashboard) throws Exception {
        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        // Logout confirms through a btnConfirm view in its dialog, not through an AlertDialog
        // button.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return next(dashboard, MainActivity.class);
    }

    @Test
    public void changePasswordRefusesMismatchAndWrongCurrentAndSignsInWithTheNewOne() throws Exception {
        LoginActivity dashboard = dashboard();
        ChangePasswordActivity screen = option(dashboard, R.id.action_changepassword, ChangePasswordActivity.class);
        int[] ids = {R.id.etCurrentPassword, R.id.etNewPassword, R.id.etConfirmPassword, R.id.btnChangePassword};
        // Newpass99 against NEWPASS99 is refused on the field, so the match is case-sensitive.
        assertNull(change(screen, ids, server.password(), "Newpass99", "NEWPASS99"));
        assertEquals("The New Password field does not match the Confirm Password field",
                ((EditText) screen.findViewById(R.id.etConfirmPassword)).getError().toString());
        // Nothing reached the stub for the refused change.
        assertNull(server.lastReceived("change_password"));

        String password = server.password();
        // A wrong current password is refused by the server and leaves the password unchanged.
        assertEquals("INVALID", answer(change(screen, ids, "wrong" + password, "Newpass99", "Newpass99"), "change_password"));
        assertEquals(password, server.password());

        assertEquals("VALID", answer(change(screen, ids, password, "Newpass99", "Newpass99"), "change_password"));
        assertEquals("Newpass99", server.password());
        // Signing in again with the new password shows the stub took it.
        signIn(logout(dashboard), "Newpass99");
    }

    @Test
    public void changePinRefusesMismatchAndWrongCurrentAndVerifiesWithTheNewOne() throws Exception {
        // A PIN user, so sign-in goes through verification onto the drawer dashboard.
        Activity dashboard = signIn(enterAddress(), server.password());
        ChangePinActivity screen = option(dashboard, R.id.action_changepin, ChangePinActivity.class);
        int[] ids = {R.id.etCurrentPin, R.id.etNewPin, R.id.etConfirmPin, R.id.btnChangePin};
        // 4321 against 4322 is refused on the field.
        assertNull(change(screen, ids, server.pin(), "4321", "4322"));
        assertEquals("The New PIN field does not match the Confirm PIN field",
                ((EditText) screen.findViewById(R.id.etConfirmPin)).getError().toString());
        assertNull(server.lastReceived("change_pin"));

        String pin = server.pin();
        // Prefixing 9 makes the current PIN wrong.
        assertEquals("INVALID", answer(change(screen, ids, "9" + pin, "4321", "4321"), "change_pin"));
        assertEquals(pin, server.pin());

        assertEquals("VALID", answer(change(screen, ids, pin, "4321", "4321"), "change_pin"));
        assertEquals("4321", server.pin());
        signIn(logout(dashboard), server.password());
        // After the change, the code sent at verification is the new PIN.
        assertEquals("4321", server.lastReceived("verify").params.get("code"));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Checks the view itself before its children, depth first, and returns the first match in
        // that order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing in the tree has the type.
        return null;
    }
}
