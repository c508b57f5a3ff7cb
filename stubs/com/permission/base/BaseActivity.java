// A small stand-in for the outside runtime-permission library's BaseActivity (com.permission.base),
// written from this project's callers: an AppCompatActivity that lets PermissionManager ask
// through it and hands it Android's answers.
package com.permission.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionManager.getInstance().attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PermissionManager.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        PermissionManager.getInstance().detach(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
