/*
 * Handles boot and package-replace broadcasts, plus the app's own start, stop and rescan actions
 * for the DDL background service. It reads the accessBleAuto setting first. On boot or update, a
 * value of Y is reset to N, and the notification is reposted if either an ekey or an EKeyNameList
 * value is stored. Start and rescan run only while accessBleAuto is Y; stop always runs.
 */
package com.landario.smartone.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.landario.smartone.Log;
import com.landario.smartone.ble.BLEManager;
import com.landario.smartone.ble.BleConstants;
import com.landario.smartone.ble.Utils;
import com.landario.smartone.ble.service.BleBackGroundServiceDDL;

public class BleServiceHandleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null) {
            Log.w("intent is null. return.");
            return;
        }

        String action = intent.getAction();
        // This is read once, before any branch. An unset key gives "", which counts as not Y.
        String sConfig = Utils.getConfigString(context, "accessBleAuto");

        Log.i("action=" + action + ", sConfig=" + sConfig);

        if (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) || action.endsWith(Intent.ACTION_PACKAGE_REPLACED)) {
            // After a reboot or update the auto setting is switched off, so start and rescan
            // broadcasts are ignored until something stores Y again.
            if (TextUtils.equals(sConfig, "Y")) {
                Log.i("accessBleAuto is no.");
                Utils.setConfigString(context, "accessBleAuto", "N");
            }

            String sEkey = Utils.getConfigString(context, "ekey");
            Log.i("ekey=" + sEkey);
            // The notification is posted when either key is non-empty. If both are empty, nothing
            // is posted.
            if (sEkey.isEmpty()) {
                String ekeyNameList = Utils.getConfigString(context, "EKeyNameList");
                Log.i("ekeyNameList=" + ekeyNameList);
                if (!ekeyNameList.isEmpty()) {
                    BLEManager.getInstance(context).setNotification();
                }
            } else {
                BLEManager.getInstance(context).setNotification();
            }

        } else if (action.equals(context.getPackageName() + BleConstants.ACTION_START_DDLSERVICE)) {
            if (TextUtils.equals(sConfig, "Y")) {
                BleBackGroundServiceDDL.actionStart(context);
                Log.d("DDL 서비스를 시작합니다(2)");
            } else {
                Log.d("사용자 설정에 의해 DDL 서비스 시작하지 않음)");
            }
        } else if (action.equals(context.getPackageName() + BleConstants.ACTION_STOP_DDLSERVICE)) {
            // Stop does not check the setting, so the service can still be stopped after auto
            // access has been turned off.
            BleBackGroundServiceDDL.actionStop(context);
        } else if (action.equals(context.getPackageName() + BleConstants.ACTION_RESCAN_DDLSERVICE)) {
            if (TextUtils.equals(sConfig, "Y")) {
                BleBackGroundServiceDDL.actionReScan(context);
                Log.d("DDL 서비스를 재시작합니다");
            } else {
                Log.d("사용자 설정에 의해 DDL 재서비스 시작하지 않음)");
            }
        }
    }
}
