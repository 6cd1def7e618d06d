/*
 * Checks for and requests a fixed set of seven runtime permissions: external storage read and
 * write, phone state, camera, coarse and fine location, and audio recording. Every method works
 * only when Utils.isMarshMalowLater reports API 23 or later, and reports true on older versions.
 * isGrantedPermission only queries the set. checkAllPermission gathers the missing ones and asks
 * the system for them. checkPermissions asks for a list the caller supplies, and checkPermission
 * tests one permission. Every request carries REQUEST_PERMISSION, so the activity's permission
 * result callback can recognize the answer.
 */
package com.landario.smartone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionCheck {

    /**
     * Request code passed to each requestPermissions call in this class; the activity gets it back
     * in its result callback and uses it to match the reply to these requests.
     */
    public static final int REQUEST_PERMISSION = 1000;

    /**
     * Returns false at the first of the seven permissions that is not granted, so a single missing
     * permission is enough to fail. Returns true only when all seven are granted or the device is
     * below API 23.
     */
    public static boolean isGrantedPermission(Context context) {
        if (Utils.isMarshMalowLater()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects only the permissions still missing and, if there are any, opens the system request
     * dialog for them in a single call. For example, if only CAMERA and RECORD_AUDIO are missing,
     * the dialog gets a two-element array.
     */
    public static boolean checkAllPermission(Activity activity) {
        if (Utils.isMarshMalowLater()) {
            List<String> permissionList = new ArrayList<>();

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_PHONE_STATE);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.RECORD_AUDIO);
            }

            if (permissionList.size() > 0) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION);
                }
                // The request runs asynchronously, so false here means the permissions were just
                // requested, not that they were denied; the caller should wait for the result
                // callback before going on.
                return false;
            }
        }
        return true;
    }

    /**
     * Requests every entry in permissions without first checking which are already granted. An
     * empty list makes no request and returns true; a null list throws NullPointerException at
     * size() on API 23 and later.
     */
    public static boolean checkPermissions(Activity activity, List<String> permissions) {
        if (Utils.isMarshMalowLater()) {
            if (permissions.size() > 0) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), REQUEST_PERMISSION);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Queries one permission and never shows a dialog; on versions below API 23 it returns true
     * without checking.
     */
    public static boolean checkPermission(Activity activity, String permissions) {
        if (Utils.isMarshMalowLater()) {
            return ContextCompat.checkSelfPermission(activity, permissions) == PackageManager.PERMISSION_GRANTED;
        } else {
            return true;
        }
    }
}
