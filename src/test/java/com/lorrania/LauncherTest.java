/*
 * Checks that the app's launch intent opens DomainActivity, and that its address field starts
 * empty with Continue disabled until text is typed.
 */
package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher on the server address screen. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheServerAddressScreen() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getLaunchIntentForPackage reads the manifest's launcher entry, so this fails if another
        // activity takes the launcher category.
        assertEquals(DomainActivity.class.getName(), launch.getComponent().getClassName());
        DomainActivity activity = Robolectric.buildActivity(DomainActivity.class, launch).setup().get();
        EditText domain = activity.findViewById(R.id.etDomainName);
        Button next = activity.findViewById(R.id.btnContinue);
        assertEquals("", domain.getText().toString());
        assertFalse(next.isEnabled());
        // An incomplete address such as 127.0.0 already enables Continue, right after setText with
        // no click, so the button follows the field's text as it changes.
        domain.setText("127.0.0");
        assertTrue(next.isEnabled());
    }
}
