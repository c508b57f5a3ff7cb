// A small stand-in for the outside runtime-permission library (com.permission.base), written
// from this project's callers: it asks Android for permissions through ActivityCompat on the
// current BaseActivity and reports what Android answered.
package com.permission.base;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionManager {

    private static final String TAG = "PermissionManager";
    private static final int REQUEST_CODE = 71;
    private static PermissionManager instance;

    private WeakReference<BaseActivity> current = new WeakReference<BaseActivity>(null);
    private PermissionCallback pendingCallback;
    private String[] pendingPermissions;
    private Set<String> pendingGranted;

    /** Told once Android has answered: everything granted, or what was refused. */
    public interface PermissionCallback {
        void onGranted(PermissionRequest permissionRequest);

        void onDenied(PermissionDenial permissionDenial, String... deniedPermissions);
    }

    /** The permissions that were granted. */
    public static class PermissionRequest {
        private final Set<String> granted;

        PermissionRequest(Set<String> granted) {
            this.granted = granted;
        }

        public boolean isGranted(String permission) {
            return granted.contains(permission);
        }
    }

    /** A refused request, kept so that it can be asked again. */
    public static class PermissionDenial {
        private final PermissionCallback callback;
        private final String[] permissions;

        PermissionDenial(PermissionCallback callback, String[] permissions) {
            this.callback = callback;
            this.permissions = permissions;
        }

        void askAgain() {
            getInstance().request(callback, permissions);
        }
    }

    private PermissionManager() {
    }

    public static synchronized PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    void attach(BaseActivity activity) {
        current = new WeakReference<BaseActivity>(activity);
    }

    void detach(BaseActivity activity) {
        if (current.get() == activity) {
            current = new WeakReference<BaseActivity>(null);
        }
    }

    public void request(PermissionCallback callback, String... permissions) {
        BaseActivity activity = current.get();
        if (activity == null) {
            Log.w(TAG, "no activity to ask for " + Arrays.toString(permissions));
            return;
        }
        Set<String> granted = new HashSet<String>();
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onGranted(new PermissionRequest(granted));
            return;
        }
        pendingCallback = callback;
        pendingPermissions = permissions;
        pendingGranted = granted;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
    }

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        String[] asked = pendingPermissions;
        Set<String> granted = pendingGranted;
        pendingCallback = null;
        pendingPermissions = null;
        pendingGranted = null;

        // An interrupted request answers with empty arrays: everything not yet granted counts as refused.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        List<String> denied = new ArrayList<String>();
        for (String permission : asked) {
            if (!granted.contains(permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onGranted(new PermissionRequest(granted));
        } else {
            callback.onDenied(new PermissionDenial(callback, asked), denied.toArray(new String[denied.size()]));
        }
    }

    /** Explains why the permissions are needed; the positive button asks again, the negative one (if given) closes. */
    public void showRationale(String title, String message, String negativeButton, final PermissionDenial permissionDenial) {
        BaseActivity activity = current.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (permissionDenial != null) {
                    permissionDenial.askAgain();
                }
            }
        });
        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton, null);
        }
        builder.show();
    }
}
