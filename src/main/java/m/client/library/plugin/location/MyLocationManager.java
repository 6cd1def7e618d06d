/*
 * Fetches one device position for a web page and reports it by running a named JavaScript callback
 * in the WebView. The constructor reads the callback name, timeout, maximumAge and accuracy flag
 * from a JSON string. getCurrentPosition checks that GPS is on, showing a settings dialog
 * otherwise. It then starts a timeout timer and registers listeners for both GPS and network. The
 * first fix to reach returnCurrentLocation unregisters both listeners and posts a SUCCESS payload.
 * If the timer fires first, a Fail/TIMEOUT payload is posted instead. stopLocationManager is the
 * shared teardown, and the non-null listener fields mean that a request is still active.
 */
package m.client.library.plugin.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONObject;

public class MyLocationManager {
    private LocationManager mlocManager;
    private Activity callerObject = null;
    private final WebView webView;
    /**
     * Timeout in milliseconds, handed to Timer.schedule. The default is kept only if parsing fails
     * before the "timeout" key is read.
     */
    private long mTimeout = 5000;    
    /**
     * Time window in milliseconds. It is read only by isBetterLocation.
     */
    private long mMaximumAge = 0;    
    private String mEnableHighAccuracy = null;
    private String mCallback = null;
    private LocationPreference mPref = null;
    /**
     * Cleared when each request starts and set by the first delivered fix. The timer task reads it
     * to decide whether to report TIMEOUT.
     */
    private boolean isGottenLocationInfo = false;
    protected Timer timerTimeout = null;
    /**
     * Non-null only while updates are registered. returnCurrentLocation drops any fix once these
     * are null, so at most one fix is reported per request.
     */
    private LocationListener mGpsLocListener       = null;
    private LocationListener mNetLocListener       = null;
    private Boolean whatFun = true;
    
    public MyLocationManager(Activity activity, WebView webView, String aJsonData){
        callerObject = activity;
        this.webView = webView;
        mPref = new LocationPreference(callerObject);
        // Every key is read with getString, so each one must be present. A missing key or a
        // non-numeric timeout or maximumAge lands in the catch. Fields read before the failure
        // keep their new values and the rest keep their defaults. The exception is not rethrown.
        try{
            JSONObject object = new JSONObject(aJsonData);
            mCallback = object.getString("callback");
            mTimeout = Long.parseLong(object.getString("timeout"));
            mMaximumAge = Long.parseLong(object.getString("maximumAge"));
            mEnableHighAccuracy = object.getString("enableHighAccuracy");
        } catch (Exception e) {
            stopLocationManager();
        }
    }
    /**
     * When GPS is disabled this returns without registering anything, and the page gets no
     * callback on that path.
     */
    public void getCurrentPosition(){
        if ( checkGpsService() ) {
            PLog.i("MyLocationManager", "MyLocationManager checkGpsService in");
            isGottenLocationInfo = false;
            
            // Report a timeout to the callback if no location arrives in time
            if (timerTimeout == null) {
                // A Timer left by an earlier request is reused. stopLocationUpdateAndTimer nulls
                // the field after cancelling it.
                timerTimeout = new Timer();
            }
            // The task runs on the Timer's own thread after mTimeout ms, for example 5 s for
            // "5000", whether or not a fix has arrived. That is why the handler is synchronized
            // and posts its UI work with runOnUiThread.
            timerTimeout.schedule(new TimerTask() {
                public void run() {
                    stopLocationUpdateAndTimer();
                }
            }, mTimeout);
            
            mlocManager = (LocationManager) callerObject.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            mGpsLocListener = new MyLocationListener();
 
            mNetLocListener = new MyLocationListener();
         
            // Both providers are registered with a 1000 ms minimum interval and a 0 m minimum
            // distance. Whichever delivers first wins, because the other listener is removed in
            // the same teardown.
            mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mGpsLocListener);
            mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, mNetLocListener);
            
            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    CommonLibUtil.getResourceString((AbstractActivity)callerObject,"searching_message");
                    if(whatFun) {}
                }
            });
        }
    }  
    /**
     * Synchronized with returnCurrentLocation, so the flag check and the teardown cannot
     * interleave with a fix being delivered. The TIMEOUT object is passed through
     * JSONObject.quote, so the callback receives a JSON string. The success path passes an object
     * literal instead.
     */
    private synchronized void stopLocationUpdateAndTimer(){
        if (!isGottenLocationInfo) {

            callerObject.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject object = new JSONObject();
                    try{
                        object.put("status", "Fail");
                        object.put("message", "TIMEOUT");
                        StringBuffer sb=new StringBuffer();
                        sb.append(buildCallbackUrl(JSONObject.quote(object.toString())));
                        webView.loadUrl(sb.toString());
                    }catch(Exception e) {
                        stopLocationManager();
                    }
                }
            });
        }
        stopLocationManager();
        timerTimeout.cancel();
        timerTimeout.purge();
        // A cancelled Timer cannot be rescheduled, so the next request creates a new one.
        timerTimeout = null;
    }  
       
    /**
     * The listener null check drops fixes that arrive after a timeout or after an earlier fix. The
     * flag is set before teardown, so a timer that fires afterwards posts nothing.
     */
    private synchronized void returnCurrentLocation(final Location aLoc) {
        PLog.i("MyLocationManager", "returnCurrentLocation : loc " + aLoc);
        if (aLoc == null || mGpsLocListener == null || mNetLocListener == null) {
            return;
        }
        isGottenLocationInfo = true;
        
        stopLocationManager();
        callerObject.runOnUiThread(new Runnable() {
            public void run() {
                // The coordinates are sent as strings, for example latitude 37.5665 becomes
                // "37.5665". The payload is
                // {"status":"SUCCESS","message":"SUCCESS","coords":{"latitude":"37.5665",...}}.
                String Text     = String.valueOf(aLoc.getLatitude());
                String Text2    = String.valueOf(aLoc.getLongitude());
                PLog.i("MyLocationManager", "onLocationChanged[My current location is: " + "latitude = " + aLoc.getLatitude() + "longitude = " + aLoc.getLongitude() + "]");
                JSONObject object = new JSONObject();
                JSONObject coords = new JSONObject();
                try{
                    object.put("status", "SUCCESS");
                    object.put("message", "SUCCESS");
                    coords.put("latitude", Text);
                    coords.put("longitude", Text2);
                    object.put("coords", coords);
                    // Left unquoted, so the callback's single argument is a JavaScript object
                    // rather than a string.
                    StringBuffer sb = new StringBuffer(buildCallbackUrl(object.toString()));
                    PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation return value:: " + sb.toString());
                    PLog.i("MyLocationManager", "MyLocationManager returnCurrentLocation isGottenLocationInfo:: " + isGottenLocationInfo);
                    webView.loadUrl(sb.toString());
                } catch(Exception e) {
                    Log.d("MyLocationManager", "loadurl view changed!");
                    stopLocationManager();
                }
            }
        });
    }
    /**
     * One instance is created per provider. Callbacks arriving after stopLocationManager has
     * cleared mlocManager are ignored. The provider and status callbacks only log.
     */
    public class MyLocationListener implements LocationListener {
      
     @Override
     public void onLocationChanged(Location loc) {
        if(mlocManager == null) {
            return;
        }
        PLog.i("MyLocationManager", "MyLocationListener2 onLocationChanged");
        try{
            returnCurrentLocation(loc);
        } catch(Exception e) {
            Log.d("MyLocationListener", "MyLocationListener: Already screen changed. ");
            stopLocationManager();
        }
     }
      
     @Override
     public void onProviderDisabled(String provider) {
          
      PLog.i("MyLocationManager", "MyLocationListener2 onProviderDisabled");
      PLog.i("MyLocationManager", "Gps Disabled..[" + provider + "]");
      
     }
     @Override
     public void onProviderEnabled(String provider) {
            
      PLog.i("MyLocationManager", "MyLocationListener2 onProviderEnabled");
      PLog.i("MyLocationManager", "Gps Enabled..");
        callerObject.runOnUiThread(new Runnable() {
           public void run() {
            PLog.i("onProviderEnabled", "onProviderEnabled GPS_ENABLED GPS.");
           }
        });
     }
     @Override
     public void onStatusChanged(String provider, int status, Bundle extras) {
      PLog.i("onStatusChanged", "onStatusChanged.");
     }      
    }
    /**
     * A null candidate loses and a missing current best wins. Otherwise a candidate newer by more
     * than mMaximumAge ms wins, and one older by more than mMaximumAge ms loses. With mMaximumAge
     * 0, any timestamp difference decides, so accuracy matters only when the times are equal.
     */
    protected boolean isBetterLocation(Location aLocation, Location currentBestLocation) {
        
        PLog.i("MyLocationManager", "isBetterLocation: " + aLocation + " / " + currentBestLocation);
        
        if (aLocation == null) {
            return false;
        }
        
        if (currentBestLocation == null) {
            return true;
        }
        
        boolean isSignificantlyNewer, isLessAccurate;
        
        long timeDelta = aLocation.getTime() - currentBestLocation.getTime();

        isSignificantlyNewer = timeDelta > mMaximumAge;
        
        boolean isSignificantlyOlder = timeDelta < -mMaximumAge;
        
        boolean isNewer = timeDelta > 0;
        
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius, so lower is better. The difference is truncated to an int, so 10.4
        // against 10.0 gives 0, which counts as neither more nor less accurate.
        int accuracyDelta = (int) (aLocation.getAccuracy() - currentBestLocation.getAccuracy());
        isLessAccurate       = accuracyDelta > 0;
        boolean isMoreAccurate      = accuracyDelta < 0;
        // The variable is reused here to mean that the candidate is more than 200 m less accurate.
        // The last branch accepts a newer fix from the same provider only when this is false.
        isSignificantlyNewer = accuracyDelta > 200;
        
        boolean isFromSameProvider  = isSameProvider(aLocation.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyNewer && isFromSameProvider) {
            return true;
        }
        
        return false;
    }
    private String buildCallbackUrl(String args) {
        String name = JSONObject.quote(mCallback).replace("%", "\\u0025");
        return "javascript:(function(n,a){var o=window,f=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}f.apply(o,a);})("
                + name + ",[" + args + "]);";
    }
    /**
     * Null-safe equality, where two null providers count as the same.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        PLog.i("MyLocationManager", "isSameProvider: " + provider1 + " / " + provider2);
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
    /**
     * Only the GPS provider is checked. The dialog is asynchronous, so this returns false right
     * away and the request does not resume after the user acts. The positive button stores
     * AGREEMENT true and opens the location settings screen for a result. The negative button
     * stores false and shows a notice.
     */
    private boolean checkGpsService() {
        LocationManager manager = (LocationManager) callerObject.getSystemService( Context.LOCATION_SERVICE );
        if( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            String alert_title = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"alert_title");
            String check_gps_alert_message = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"check_gps_alert_message");
            String gps_on_button    = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"gps_on");
            String gps_off_button   = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"gps_off");
            AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
        
            builder.setTitle(alert_title);
            builder.setMessage(check_gps_alert_message);
        
            builder.setPositiveButton(gps_on_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPref.put("AGREEMENT", true);
                    callerObject.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0x3E5B);
                }
            }).setNegativeButton( gps_off_button, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mPref.put("AGREEMENT", false);
                    notUseGpsService();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

            return false;
        }
        
        return true;
    }
    /**
     * Tears down any registration and then shows a one-button notice that only dismisses itself.
     */
    private void notUseGpsService(){
        PLog.i("MyLocationManager", "notUseGpsService");
        stopLocationManager();
        String alert_title = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"alert_title");
        String not_use_alert_message = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"not_use_alert_message");
        String confirm_button    = CommonLibUtil.getResourceString((AbstractActivity)callerObject,"confirm_button");
        AlertDialog.Builder builder = new AlertDialog.Builder(callerObject);
        
        builder.setTitle(alert_title);
        builder.setMessage(not_use_alert_message);
        
        builder.setPositiveButton(confirm_button, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show(); 
    }
    /**
     * Can be called repeatedly, since each listener is removed once and then nulled. Nulling the
     * listeners makes returnCurrentLocation ignore later fixes. Nulling mlocManager makes
     * onLocationChanged return early.
     */
    public synchronized void stopLocationManager() {
        PLog.i("MyLocationManager", "stopLocationManager..");
        if(mGpsLocListener != null) {
            mlocManager.removeUpdates(mGpsLocListener);
            mGpsLocListener = null;
        }
        if(mNetLocListener != null) {
            mlocManager.removeUpdates(mNetLocListener);
            mNetLocListener = null;
        }
        mlocManager = null;
    } 
}
