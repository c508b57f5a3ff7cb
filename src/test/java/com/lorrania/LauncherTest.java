package com.lorrania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsTheServerAddressScreen() {
        DomainActivity activity = Robolectric.buildActivity(DomainActivity.class).setup().get();
        EditText domain = activity.findViewById(R.id.etDomainName);
        Button next = activity.findViewById(R.id.btnContinue);
        assertEquals("", domain.getText().toString());
        assertFalse(next.isEnabled());
        domain.setText("127.0.0");
        assertTrue(next.isEnabled());
    }
}
