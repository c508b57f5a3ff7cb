/*
 * Reads an optional properties file named by the server.settings system property, starts
 * ResellerServer with those settings over its defaults, and prints the address, credentials and
 * code to type. It then builds the manifest's launcher activity through setup(), runs the main
 * looper's pending work, prints the visible texts depth first and renders the decor view into a
 * PNG. The output file is named by the screen.png property, or screen.png by default. The server
 * is stopped only after the picture is written.
 */
package com.lorrania;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrania.stub.ResellerServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The start command (mvn test -Pstart): starts the stand-in server on 127.0.0.1, then the app as
 * Android would under Robolectric, the application and the manifest's launcher activity through
 * its lifecycle; prints the texts of the screen it shows and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Properties settings = new Properties();
        String file = System.getProperty("server.settings");
        if (file != null && !file.isEmpty()) {
            try (InputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        ResellerServer server = ResellerServer.start(settings);
        // With ssl "1", the server's certificate must be trusted in this JVM before the activity
        // starts, or the app's HTTPS calls to it would fail the handshake.
        if (server.isSsl()) {
            server.trustInThisJvm();
        }
        System.out.println("Stand-in server: " + server.url());
        // Under ssl the full https URL has to be typed; otherwise host:port is enough.
        System.out.println("Server address to type: " + (server.isSsl() ? server.url() : server.address()));
        System.out.println("User id: " + server.userId() + "   Password: " + server.password()
                + "   PIN: " + server.pin() + "   Code: " + server.verificationCode());

        Application app = RuntimeEnvironment.getApplication();
        // Granted before the launch, so the activity's permission checks pass instead of stopping
        // at a request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // The launcher is read from the manifest's launch intent; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the tasks posted to the main thread during setup, so the texts and picture show
        // their results.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + launcher.getSimpleName() + ":");
        printTexts(root);
        // The bitmap takes the decor view's laid-out size; a width or height of 0 makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("screen.png", "screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png);
        server.stop();
    }

    /**
     * Walks the tree depth first, and a view that is not VISIBLE hides its whole subtree. Each
     * text view prints its text, or else its hint in brackets, so an empty field with the hint
     * User id prints "[User id]"; a view with neither prints nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
