/*
 * Robolectric tests of the two dashboards a signed-in user reaches: the drawer dashboard after
 * phone verification, and the grid dashboard when the server's user.vertype is NONE. Each test
 * signs in through the real screens, dismisses the notice dialog and checks the balance and user
 * fields. It then walks every service entry with checkEntries and the options menu with
 * checkOptions, which ends by logging out. settings() replaces the server's frontmsg, and
 * checkStoredBalance opens a second dashboard offline to show that the sync kept the balance.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorrania.database.DatabaseAccess;
import com.lorrania.dialogs.FundListDialogFragment;
import com.lorrania.model.Service;
import com.lorrania.stub.ResellerServer;
import com.lorrania.util.DeviceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;
import java.util.concurrent.Callable;

/** The drawer dashboard (after verification) and the grid dashboard (no verification). */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /** The synced services in their order (the server's, then the dashmenues entries). */
    private static final String[] TITLES = {"Flexiload", "bKash", "International Top-up", "Data Package",
            "SMS", "Bill Pay", "Prepaid Card", "History", "Reports", "Support"};

    /** A notice page with characters that a URL would read as escapes. */
    @Override
    protected Properties settings() {
        Properties p = new Properties();
        // The percent sign, the hash and the non-ASCII letters would change if the page went
        // through URL decoding. The later exact comparison with the web view's data therefore
        // catches any escaping.
        p.setProperty("frontmsg", "<p>Eid offer: 5% extra on #1 top-ups, \u09a2\u09be\u0995\u09be</p>");
        return p;
    }

    /** Opens another dashboard with the device offline: it shows the balance that the sync stored. */
    private void checkStoredBalance() {
        // The stored balance is expected in two-decimal form: a setting of 1500, for example, is
        // expected as "1500.00".
        String synced = String.format("%.2f", Double.parseDouble(server.setting("user.balance")));
        // With no active network the new dashboard cannot sync, so its text can only come from
        // what the earlier sync saved. The network is restored afterwards for the rest of the
        // test.
        online(false);
        MainDashboardActivity offline = Robolectric.buildActivity(MainDashboardActivity.class).setup().get();
        assertEquals(synced, text(offline.getWindow().getDecorView(), R.id.txtUserAmount));
        online(true);
    }

    /** Address, user id and password typed as a user does; returns the screen sign-in opens. */
    private <T extends AppCompatActivity> T signIn(Class<T> opens) throws Exception {
        MainActivity signIn = enterAddress();
        type(signIn, R.id.etUserId, server.userId());
        type(signIn, R.id.etPassword, server.password());
        click(signIn, R.id.btnSignIn);
        // The caller names the screen that sign-in leads to, which depends on the server's
        // verification type.
        return next(signIn, opens);
    }

    private void waitForText(final View root, final int id, final String expected) throws Exception {
        // The expected text also serves as the timeout message.
        waitFor(expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(root, id).equals(expected);
            }
        });
    }

    /** Checks each entry's title and tile, clicks it and checks the screen it opens with its service. */
    private void checkEntries(AppCompatActivity from, AdapterView<?> list, int first, int titleId,
            Class<?>... opens) {
        // The drawer list has a Home row before the services, so first is 1 there and 0 for the
        // grid. The count must be exactly first plus the ten titles.
        assertEquals(first + TITLES.length, list.getAdapter().getCount());
        for (int i = 0; i < TITLES.length; i++) {
            int position = first + i;
            View row = list.getAdapter().getView(position, null, list);
            assertEquals(TITLES[i], text(row, titleId));
            assertNotNull(row.findViewById(R.id.layoutService).getBackground());
            // The position is passed as both the item position and its id.
            list.performItemClick(row, position, position);
            // Each click must start its activity at once, because the queue is read straight away
            // without waiting.
            Intent started = shadowOf(from).getNextStartedActivity();
            // The title is the assertion message, so a failure names the entry. The opens array is
            // indexed like TITLES.
            assertEquals(TITLES[i], opens[i].getName(), started.getComponent().getClassName());
            // The started intent must carry the clicked Service, with the same title, under the
            // SERV extra.
            assertEquals(TITLES[i], ((Service) started.getSerializableExtra("SERV")).getTitle());
        }
    }

    /** The options menu: profile, payment history, change password and PIN, fund choice, about, logout. */
    private void checkOptions(AppCompatActivity dashboard, boolean changePin) throws Exception {
        RoboMenu menu = new RoboMenu(dashboard);
        dashboard.onCreateOptionsMenu(menu);
        // The change-PIN item must be visible exactly when the caller says this dashboard offers
        // it.
        assertEquals(changePin, menu.findItem(R.id.action_changepin).isVisible());
        int[] items = {R.id.action_profile, R.id.action_paymenthistory, R.id.action_changepassword,
                R.id.action_changepin};
        Class<?>[] opens = {MyProfileActivity.class, PayHistoryActivity.class, ChangePasswordActivity.class,
                ChangePinActivity.class};
        // When changePin is false, the last item and its screen are left out of the loop.
        for (int i = 0; i < (changePin ? items.length : items.length - 1); i++) {
            shadowOf(dashboard).clickMenuItem(items[i]);
            assertEquals(opens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(dashboard).clickMenuItem(R.id.action_addfund);
        shadowOf(Looper.getMainLooper()).idle();
        // The fund choice shows as a dialog fragment tagged opt. The server offers one fund, and
        // picking it must open FundRequestActivity.
        FundListDialogFragment funds = (FundListDialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("opt");
        ListView fundList = funds.getDialog().findViewById(R.id.lvFunds);
        assertEquals(1, fundList.getAdapter().getCount());
        shadowOf(fundList).performItemClick(0);
        assertEquals(FundRequestActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());

        shadowOf(dashboard).clickMenuItem(R.id.action_aboutus);
        View about = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.abt_us), text(about, R.id.txtDialogTitle));
        // The version text must end with " - 1.0"; the full text becomes the failure message.
        assertTrue(text(about, R.id.txtVersion), text(about, R.id.txtVersion).endsWith(" - 1.0"));
        press(DialogInterface.BUTTON_POSITIVE);

        shadowOf(dashboard).clickMenuItem(R.id.action_logout);
        // The logout dialog has its own confirm button, so the button is clicked directly, and the
        // sign-in screen must open next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        next(dashboard, MainActivity.class);
        // Logout must clear the login flag, the stored users and the active services.
        assertFalse(DeviceUtil.isLoggedIn(app));
        DatabaseAccess db = new DatabaseAccess(app);
        db.open();
        assertFalse(db.hasUsers());
        Cursor services = db.getActiveServices();
        assertEquals(0, services.getCount());
        services.close();
        db.close();
    }

    @Test
    public void drawerDashboardShowsTheUserNoticeAndServicesAndOpensThem() throws Exception {
        PhoneVarificationActivity verify = signIn(PhoneVarificationActivity.class);
        type(verify, R.id.etVerification, server.verificationCode());
        click(verify, R.id.btnContinue);
        runVerification();
        MainDashboardActivity dashboard = next(verify, MainDashboardActivity.class);

        String notice = server.setting("notice");
        // The server's notice comes first as a dialog, which is dismissed before the dashboard is
        // checked.
        assertEquals(notice, dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        View root = dashboard.getWindow().getDecorView();
        // The balance arrives with the sync, so the test waits until its two-decimal form appears.
        waitForText(root, R.id.txtUserAmount, String.format("%.2f", server.balance()));
        assertEquals(server.setting("user.fullname"), text(root, R.id.txtFullName));
        assertEquals("D", text(root, R.id.txtUserThumb));
        View home = dashboard.getSupportFragmentManager().findFragmentByTag("Home").getView();
        assertEquals(notice, text(home, R.id.txtNoticeTitle));
        // The web view must receive the HTML exactly as the server sent it, through
        // loadDataWithBaseURL.
        assertEquals(server.setting("frontmsg"),
                shadowOf((WebView) home.findViewById(R.id.wbNotice)).getLastLoadDataWithBaseURL().data);
        checkStoredBalance();

        ListView menu = dashboard.findViewById(R.id.lvMenu);
        assertEquals("Home", text(menu.getAdapter().getView(0, null, menu), R.id.txtMenu));
        // Clicking Home changes content inside the dashboard and starts no activity.
        shadowOf(menu).performItemClick(0);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        checkEntries(dashboard, menu, 1, R.id.txtMenu, RequestActivity.class, RequestActivity.class,
                GlobalActivity.class, DataPackageActivity.class, SMSActivity.class, BillPayActivity.class,
                PrepaidActivity.class, HistoryActivity.class, ReportActivity.class, SupportActivity.class);

        // The drawer dashboard hides change PIN. checkOptions logs out at its end, so it runs
        // last.
        checkOptions(dashboard, false);
    }

    @Test
    public void signInWithoutVerificationSyncsAndOpensTheGridDashboard() throws Exception {
        // Replaces the default server with one whose user needs no verification, so sign-in goes
        // straight to LoginActivity. stopServer later stops this new server.
        server.stop();
        Properties none = new Properties();
        none.setProperty("user.vertype", "NONE");
        server = ResellerServer.start(none);
        LoginActivity dashboard = signIn(LoginActivity.class);
        assertEquals("NONE", DeviceUtil.getUserVertype(app));

        assertEquals(server.setting("notice"), dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        View root = dashboard.getWindow().getDecorView();
        waitForText(root, R.id.txtAmount, String.format("%.2f", server.balance()));
        assertEquals(server.setting("user.fullname"), text(root, R.id.txtUserName));
        // the email column holds the sync's username
        assertEquals(server.userId(), text(root, R.id.txtUserEmail));

        ServiceGridView grid = dashboard.findViewById(R.id.gridView);
        // Scrolling one grid height away from the top must show the up arrow and hide the down
        // arrow; scrolling back must reverse both.
        grid.scrollListBy(grid.getHeight());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.imgUp).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.imgDown).getVisibility());
        grid.scrollListBy(-grid.getHeight());
        assertEquals(View.GONE, dashboard.findViewById(R.id.imgUp).getVisibility());
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.imgDown).getVisibility());

        // the grid has no data-package branch: kind -1 opens RequestActivity there
        checkEntries(dashboard, grid, 0, R.id.textView, RequestActivity.class, RequestActivity.class,
                GlobalActivity.class, RequestActivity.class, SMSActivity.class, BillPayActivity.class,
                PrepaidActivity.class, HistoryActivity.class, ReportActivity.class, SupportActivity.class);

        // On this dashboard change PIN is visible, so its screen is checked as well.
        checkOptions(dashboard, true);
    }
}
