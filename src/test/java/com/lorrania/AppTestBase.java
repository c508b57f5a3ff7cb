/*
 * Base for Robolectric screen tests: before each test it grants the app three runtime permissions
 * and starts a ResellerServer from settings(), and after each test it stops whichever server is
 * current. The helpers type into views and click them, then idle the main looper so posted work
 * runs. waitFor polls a condition while idling the looper, and next, dialogMessage and
 * runVerification build on it to catch started activities, dialogs and services. next records its
 * controller in screen, so rotate needs an earlier next call in the same test.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrania.services.SMSService;
import com.lorrania.stub.ResellerServer;
import com.lorrania.util.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server on a free port for each test, grants the permissions a user would
 * allow, and drives the screens as a user does: typing, clicking, waiting for the reply.
 */
public abstract class AppTestBase {

    protected ResellerServer server;
    protected Application app;
    /** The last screen that next() started, to pause, resume or rotate it as Android would. */
    protected ActivityController<? extends Activity> screen;
    /**
     * Captured on the first online call and kept, so online(true) can put back the same object
     * after online(false) cleared it.
     */
    private NetworkInfo network;

    /** Settings of the stand-in server for this test class; null keeps its defaults. */
    protected Properties settings() {
        return null;
    }

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before anything starts, so screens built later in the test find these
        // permissions already allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // A test may stop this server and assign a new one to the field; stopServer then stops the
        // new one.
        server = ResellerServer.start(settings());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as the app's background replies arrive. */
    protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Twenty-second wall-clock deadline. Each round idles the looper, checks the condition,
        // then sleeps 20 ms, so a condition that is already true returns without sleeping. On
        // timeout the test fails and the message names the awaited thing.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check lets callbacks already posted by background work run before
            // the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idles after the click so that work posted by the click has run when the caller
        // continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity that the given one starts, and starts it as Android would. */
    protected <T extends Activity> T next(final Activity from, Class<T> type) throws Exception {
        // A one-element array lets the anonymous Callable pass the found intent back, because
        // captured locals must be final.
        final Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity takes the intent off the queue, so it is stored as soon
                // as one is found.
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        // Fails if the first activity started is not of the requested class.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the activity through create, start and resume with the captured intent, as
        // the system would.
        ActivityController<T> controller = Robolectric.buildActivity(type, started[0]).setup();
        screen = controller;
        return controller.get();
    }

    /** Rotates the last started screen: Android saves its state, makes it anew and restores it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T rotate() {
        // Requires an earlier next call, because screen is null until then. The cast is unchecked,
        // so the caller's T must match the class of the last screen.
        T rotated = (T) screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        return rotated;
    }

    /** Takes the device's network away, or gives it back. */
    protected void online(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (network == null) {
            // Only the first call captures. Later calls, on or off, reuse this same info however
            // often the network is toggled.
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(on ? network : null);
    }

    /** Waits for a dialog that is not the progress dialog and returns its message. */
    protected String dialogMessage() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Progress dialogs are skipped because they show while requests run, before the
                // dialog the test waits for.
                return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
            }
        });
        // Reads the standard alert message view. The assertion fails for a dialog whose layout has
        // no such view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull(message);
        return message.getText().toString();
    }

    /** Types the server's address into the launcher screen and continues to sign-in. */
    protected MainActivity enterAddress() throws Exception {
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class).setup().get();
        // An SSL server is entered as its full URL; any other server is entered as its bare
        // address.
        type(domain, R.id.etDomainName, server.isSsl() ? server.url() : server.address());
        click(domain, R.id.btnContinue);
        return next(domain, MainActivity.class);
    }

    /** Runs the code check that the verification screen starts, as Android runs a started service. */
    protected void runVerification() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("the code check to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedService();
                return started[0] != null;
            }
        });
        // Runs the service's create and then one start command, with flags 0 and start id 1, on
        // the test thread.
        Robolectric.buildService(SMSService.class, started[0]).create().startCommand(0, 1);
    }

    /** Presses a button of the latest alert dialog. */
    protected void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idles so that whatever the button's handler posted has run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The state that DomainActivity leaves once the address is accepted. */
    protected void saveDomain() {
        // Writes the server URL, its brand setting and the value 2 through ServerConfig, so a test
        // can begin after the address screen.
        ServerConfig.saveDomain(app, server.url(), server.setting("brand"), 2);
    }
}
