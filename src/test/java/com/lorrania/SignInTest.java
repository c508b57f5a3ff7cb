package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.lorrania.database.DatabaseAccess;
import com.lorrania.dialogs.SyncDialogFragment;
import com.lorrania.stub.ResellerServer;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Server address, sign in, forgot password, verification and sync. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    /**
     * Types the server's own user id and password, so the login succeeds and the verification
     * screen must open next; the tests that begin at verification start here.
     */
    private PhoneVarificationActivity signIn() throws Exception {
        MainActivity signIn = enterAddress();
        type(signIn, R.id.etUserId, server.userId());
        type(signIn, R.id.etPassword, server.password());
        click(signIn, R.id.btnSignIn);
        return next(signIn, PhoneVarificationActivity.class);
    }

    /**
     * String.valueOf turns a field with no error into the text "null", so a comparison with
     * "required" fails cleanly instead of throwing.
     */
    private static String error(MainActivity screen, int id) {
        return String.valueOf(((EditText) screen.findViewById(id)).getError());
    }

    @Test
    public void addressIsCheckedAndSignInOpens() throws Exception {
        enterAddress();
        // Both values come from the server's answer to "domain", which sends its brand and ssl "0"
        // by default, so the SSL flag must stay false.
        assertEquals(server.url(), ServerConfig.getDomainName(app));
        assertEquals(server.setting("brand"), ServerConfig.getBrandName(app));
        assertEquals(false, DeviceUtil.isSslEnabled(app));
    }

    @Test
    public void signInWithCodeVerifiesSyncsAndOpensTheDashboard() throws Exception {
        MainActivity signIn = enterAddress();
        type(signIn, R.id.etUserId, server.userId());
        type(signIn, R.id.etPassword, server.password());
        click(signIn, R.id.btnSignIn);
        PhoneVarificationActivity verify = next(signIn, PhoneVarificationActivity.class);
        // The token the app keeps must be the one the server made at the last login, with the
        // vertype the server sent alongside it.
        assertEquals(server.lastToken(), DeviceUtil.getUserToken(app));
        assertEquals("OTP", DeviceUtil.getUserVertype(app));
        assertFalse("the password is not kept", app.getSharedPreferences("user_prefs", 0).getAll()
                .containsValue(server.password()));

        screen.pause().resume(); // the agent looks at the SMS app and comes back
        type(verify, R.id.etVerification, server.verificationCode());
        click(verify, R.id.btnContinue);
        runVerification();
        // The count is checked after the wait, so a second SyncDialogFragment, for instance from a
        // repeated verify answer, fails with a count of 2.
        waitFor("the sync", () -> syncDialogs(verify) > 0);
        assertEquals("one sync for one code check", 1, syncDialogs(verify));
        next(verify, MainDashboardActivity.class);

        // The sync's service list must land in the local database: with the server's default
        // settings, the uri flexiload has the title Flexiload.
        DatabaseAccess db = new DatabaseAccess(app);
        db.open();
        assertTrue(db.hasUsers());
        assertEquals("Flexiload", db.getServiceTitle("flexiload"));
        db.close();
    }

    /**
     * Counts only the SyncDialogFragment instances currently held by the support fragment manager,
     * and returns 0 when none are attached.
     */
    private static int syncDialogs(PhoneVarificationActivity verify) {
        int n = 0;
        for (Fragment f : verify.getSupportFragmentManager().getFragments()) {
            n += f instanceof SyncDialogFragment ? 1 : 0;
        }
        return n;
    }

    @Test
    public void addressIsRefusedWhenEmptyOrUnansweredAndCheckedAgainOnTheNextLaunch() throws Exception {
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class).setup().get();
        // Typing an address first and then "" means the field is checked after it once held text,
        // not only in its empty starting state.
        type(domain, R.id.etDomainName, server.address());
        type(domain, R.id.etDomainName, "");
        click(domain, R.id.btnContinue);
        assertEquals("required", String.valueOf(((EditText) domain.findViewById(R.id.etDomainName)).getError()));
        // The empty field is refused on the device: no "domain" request reaches the server.
        assertNull(server.lastReceived("domain"));

        // Port 0 lets the system pick a free local port, and closing the socket leaves that port
        // with no listener, so the domain check to it gets no answer.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int silentPort = socket.getLocalPort();
        socket.close();
        type(domain, R.id.etDomainName, "127.0.0.1:" + silentPort);
        click(domain, R.id.btnContinue);
        assertEquals(app.getString(R.string.license), dialogMessage());
        // After an unanswered check, the stored domain stays empty, so the next launch still asks
        // for an address.
        assertTrue(ServerConfig.isDomainEmpty(app));

        // Only two domain requests reach this server: one from enterAddress() and one from the
        // next launch checking the saved address again. The request to the silent port never
        // arrives here, so the count is 2.
        enterAddress();
        DomainActivity nextLaunch = Robolectric.buildActivity(DomainActivity.class).setup().get();
        next(nextLaunch, MainActivity.class);
        int checks = 0;
        for (ResellerServer.Received r : server.received()) {
            checks += "domain".equals(r.action) ? 1 : 0;
        }
        assertEquals(2, checks);
    }

    @Test
    public void signInRefusesAnEmptyFieldAndShowsTheServersMessage() throws Exception {
        MainActivity signIn = enterAddress();
        type(signIn, R.id.etUserId, server.userId());
        click(signIn, R.id.btnSignIn);
        // With only the user id typed, the empty password is flagged on the device, and no login
        // request is sent.
        assertEquals("required", error(signIn, R.id.etPassword));
        assertNull(server.lastReceived("login"));

        // Appending "x" makes the password wrong, so the server answers INVALID with its own msg;
        // the dialog must show that exact text and no token may be stored.
        type(signIn, R.id.etPassword, server.password() + "x");
        click(signIn, R.id.btnSignIn);
        String shown = dialogMessage();
        assertEquals(server.lastReceived("login").msg, shown);
        assertNull(DeviceUtil.getUserToken(app));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the error dialog is confirmed, the password field is emptied for a new try.
        assertEquals("", text(signIn.getWindow().getDecorView(), R.id.etPassword));
    }

    @Test
    public void forgotPasswordShowsTheServersMessageAndReturnsToSignIn() throws Exception {
        MainActivity signIn = enterAddress();
        click(signIn, R.id.txtForgotPassword);
        ForgotPassActivity forgot = next(signIn, ForgotPassActivity.class);
        // The first round uses an email the server does not know and expects INVALID; the second
        // uses the account's email and expects VALID. Both rounds send the account's mobile
        // number.
        String[] emails = {"someone@example.com", server.setting("user.email")};
        String[] answers = {"INVALID", "VALID"};
        for (int i = 0; i < emails.length; i++) {
            type(forgot, R.id.etMobileNumber, server.setting("user.mobile"));
            type(forgot, R.id.etEmailAddress, emails[i]);
            click(forgot, R.id.btnReset);
            // Each round first shows a confirmation with the reset title; only after the positive
            // button does the request go out and the server's msg appear.
            assertEquals(app.getString(R.string.reset_title), dialogMessage());
            press(DialogInterface.BUTTON_POSITIVE);
            String shown = dialogMessage();
            assertEquals(answers[i], server.lastReceived("forgot_password").response);
            assertEquals(server.lastReceived("forgot_password").msg, shown);
            press(DialogInterface.BUTTON_POSITIVE);
            // Only the refused round empties the mobile field; after the accepted round, the
            // screen goes back to sign-in, as checked below.
            if (i == 0) {
                assertEquals("", text(forgot.getWindow().getDecorView(), R.id.etMobileNumber));
            }
        }
        next(forgot, MainActivity.class);
    }

    @Test
    public void wrongCodesEmptyTheFieldUntilTheBlock() throws Exception {
        final PhoneVarificationActivity verify = signIn();
        // With the default verify.tries of 3, the loop sends two wrong codes, and each gets "Wrong
        // code..." and an emptied field; the third wrong code below reaches the limit, and the
        // server answers BLOCK and drops the token.
        int tries = Integer.parseInt(server.setting("verify.tries"));
        for (int i = 1; i < tries; i++) {
            type(verify, R.id.etVerification, "000000");
            click(verify, R.id.btnContinue);
            runVerification();
            waitFor("the field to be emptied", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return text(verify.getWindow().getDecorView(), R.id.etVerification).isEmpty();
                }
            });
        }
        // "000000" differs from the default code 123456 and from the default PIN 1234, so it is
        // wrong under either vertype.
        type(verify, R.id.etVerification, "000000");
        click(verify, R.id.btnContinue);
        runVerification();
        // This text differs from the msg the server sends with BLOCK, so the dialog shows the
        // app's own message for a block, not the server's.
        assertEquals("Maximum retry limit exist", dialogMessage());
        // The negative button leads back to sign-in, with the agent marked as signed out.
        press(DialogInterface.BUTTON_NEGATIVE);
        next(verify, MainActivity.class);
        assertFalse(DeviceUtil.isLoggedIn(app));
    }
}
