/*
 * Exposes location lookup to page JavaScript as a plugin. Each call to
 * wn2PluginLocationGetCurrentPosition creates a fresh MyLocationManager and starts a request. It
 * returns a status JSON at once, while the position arrives later through the page's callback. The
 * other lifecycle hooks either log plugin details or do nothing.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceLocation extends PluginInterface {
    
    String version = "version [ 2.0.0.0 ]";
    
    String date = "release_date\t[ 2015.03.26 ]";
    
    String name = "name\t[ Plug-In Location ]";
    
    private MyLocationManager locationManager = null;
    
    private static final String TAG = WNInterfaceLocation.class.getSimpleName();
    
    /**
     * Class does not override hashCode, so this value can differ from one process to the next.
     */
    public static final int ACTY_PUSH = WNInterfaceLocation.class.hashCode() + 0x0000FF01;
    
    public WNInterfaceLocation(AbstractActivity aParamActivity, WebView aParamWebView) {
        super(aParamActivity, aParamWebView);
    }
    
    @Override
    public void onPluginCreate(Activity paramActivity) {
        // Logs a banner made from the name, version and date fields when the plugin is created.
        StringBuffer print = new StringBuffer();
        print.append("==================================\n");
        print.append(name + "\n");
        print.append(version + "\n");
        print.append(date);
        Logger.w(print.toString());
    }

    @Override
    public void onPluginActivityResult(int aRequestCode, int aResultCode, String aJsonResult) {
    }
    
    /**
     * SUCCESS means only that a request was started, not that a position was found. The
     * MyLocationManager constructor catches its own parsing errors, so malformed input still
     * returns SUCCESS here.
     */
    @JavascriptInterface
    public String wn2PluginLocationGetCurrentPosition(String aJsonData) {
        PLog.i("MyLocationManager", "MyLocationManager jsonData:: " + aJsonData);
        JSONObject retrunJson = new JSONObject();
        try {
            locationManager = new MyLocationManager(callerObject, webView, aJsonData);
            locationManager.getCurrentPosition();
            retrunJson.put("status", "SUCCESS");
        } catch (JSONException e) {
            try {
                retrunJson.put("status", "FAIL");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return retrunJson.toString();
    }
    
}
