/*
 * Shows a permission screen unless PermissionCheck reports that permissions are already granted,
 * in which case it closes at once. The accept button calls PermissionCheck.checkAllPermission; a
 * true result closes the screen, otherwise onRequestPermissionsResult closes it later. When a
 * denied permission can no longer be prompted, the screen first offers the app's settings page.
 * Whichever way it closes, onDestroy calls the permissionResult JavaScript function on the top
 * framework activity, and back is disabled so these are the only exits.
 */
package com.landario.smartone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

/**
 * 어플리케이션에서 사용 권한 체크하는 액티비티
 */
public class PermissionActivity extends Activity {
    /**
     * 액티비티가 처음 구동 될 때 이전에 생성되었다면 저장된 Bundle 에 의해 초기화
     * @param savedInstanceState 에러 발생 이전의 정보를 저장하는 번들
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishing before setContentView skips the layout entirely, and onDestroy still notifies
        // the page.
        if(PermissionCheck.isGrantedPermission(getApplicationContext())) {
            finish();
            return;
        }

        setContentView( R.layout.activity_permission );

        findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionCheck.checkAllPermission(PermissionActivity.this)) {
                    finish();
                } else {
                    // Wait for onRequestPermissionsResult before closing.
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The top activity must be a MainActivity or the cast throws; the null check covers an
        // empty history.
        final MainActivity topAct = (MainActivity) ActivityHistoryManager.getInstance().getTopActivity();
        if( topAct != null ) {
            topAct.runOnUiThread (new Runnable() {
                public void run() {
                    topAct.getWebView().loadUrl( "javascript:permissionResult()" );
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("requestCode=" + requestCode + ", grantResults=" + grantResults.length);
        // Only PermissionCheck's request code is handled, and any other code leaves the screen
        // open.
        if( requestCode == PermissionCheck.REQUEST_PERMISSION ) {
            // An empty result array, which Android delivers when the request is interrupted, falls
            // through to finish.
            if (grantResults.length > 0) {
                boolean bShouldShow;
                for (int i = 0; i < grantResults.length; i++) {
                    // Stops at the first denied entry, and later entries are not examined.
                    if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // After a denial, this returns false when the system will no longer show
                        // its prompt for that permission, so the dialog offers the settings page
                        // instead.
                        bShouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        Log.d("bShouldShow=" + bShouldShow);
                        // User Select Deny Always Do not Ask Again Option
                        if (!bShouldShow) {
                            new AlertDialog.Builder(PermissionActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setMessage(getString(R.string.permission_request_go_setting))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens this app's details page in system settings and
                                            // finishes at once, so a change made there is not
                                            // observed here.
                                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .show();
                            // Returning leaves the screen up until the user taps a dialog button,
                            // and both buttons finish it.
                            return;
                        }
                        // A denial that can still be prompted closes the screen without the
                        // dialog.
                        finish();
                        return;
                    }
                }
            }
            // Reached when every entry was granted or the array was empty.
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // back disable
    }
}
