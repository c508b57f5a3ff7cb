package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrania.database.DatabaseAccess;
import com.lorrania.services.SMSService;
import com.lorrania.util.DeviceUtil;
import com.lorrania.util.ServerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** Jobs 1 to 4: server address, sign in, forgot password, verification and sync. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    private MainActivity enterAddress() throws Exception {
        DomainActivity domain = Robolectric.buildActivity(DomainActivity.class).setup().get();
        type(domain, R.id.etDomainName, server.address());
        click(domain, R.id.btnContinue);
        return next(domain, MainActivity.class);
    }

    private void runVerification() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("the code check to start", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(app).getNextStartedService();
                return started[0] != null;
            }
        });
        Robolectric.buildService(SMSService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void addressIsCheckedAndSignInOpens() throws Exception {
        enterAddress();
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
        assertEquals(server.lastToken(), DeviceUtil.getUserToken(app));
        assertEquals("OTP", DeviceUtil.getUserVertype(app));

        type(verify, R.id.etVerification, server.verificationCode());
        click(verify, R.id.btnContinue);
        runVerification();
        next(verify, MainDashboardActivity.class);

        DatabaseAccess db = new DatabaseAccess(app);
        db.open();
        assertTrue(db.hasUsers());
        assertEquals("Flexiload", db.getServiceTitle("flexiload"));
        db.close();
    }
}
