/*
 * Passes the results of push-service operations to the web page shown in the app's top activity.
 * Senders post a Message whose what is one of the constants below and whose obj carries the
 * result. handleMessage finds the top activity through ActivityHistoryManager and reads the
 * JavaScript callback name that PushManager holds for it. For a MainActivity of type 0, it loads a
 * javascript: URL into that activity's WebView on the UI thread. Status results become
 * {"status":"SUCCESS"} or {"status":"FAIL"} for that callback, while message lists go to a fixed
 * page function.
 */
package com.landario.smartone.push;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.landario.smartone.Log;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;
import m.client.push.library.PushManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushUiHandler extends Handler {

    /**
     * These are the Message.what codes that handleMessage switches on. Each code needs a matching
     * obj: a String status code for every code except GET_PUSHMESSAGES_COMPLETELED, which needs a
     * JSONArray.
     */
    public static final int REG_PUSHSERVICE_COMPLETED = 0;
    public static final int REG_PUSHUSER_COMPLETELED = 1;
    public static final int GET_PUSHMESSAGES_COMPLETELED = 2;
    public static final int UNREG_PUSHSERVICE_COMPLETED = 3;

    public static final int SEND_MESSAGE_COMPLETED = 4;


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // If the top activity is not a MainActivity, including when there is none, the message is
        // dropped. Nothing is logged, not even for an unknown code.
        Activity activity = ActivityHistoryManager.getInstance()
                .getTopActivity();
        if (activity instanceof MainActivity) {

            final MainActivity topActivity = (MainActivity) activity;
            // The callback name is read once, before the switch, and the Runnables below capture
            // it. It names the page function that receives the status object.
            final String callback = PushManager.getInstance()
                    .getCurrentCallback(topActivity);

            switch (msg.what) {
                case REG_PUSHSERVICE_COMPLETED:{
                    // obj is cast straight to String, so the sender must put a non-null String
                    // status code here. A wrong type fails at this cast, and a null fails at
                    // equals inside the Runnable.
                    final String regPushServiceResult = (String) msg.obj;
                    Log.d("REG_PUSHSERVICE_COMPLETED RESULT:: " + regPushServiceResult);

                    // Only activity type 0 gets a callback. This return leaves handleMessage after
                    // the result has already been logged.
                    if (topActivity.getActivityType() != 0) {
                        return;
                    }
                    // The WebView is driven on the UI thread. If the handler already runs there,
                    // runOnUiThread executes the Runnable at once rather than posting it.
                    topActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            // The match is an exact string comparison. For example, "200" yields
                            // SUCCESS, while "500", "" or " 200" yield FAIL.
                            if(regPushServiceResult.equals("200")){  // success
                                try {
                                    // If put ever threw, the catch only prints the trace, and the
                                    // callback would receive an empty {}.
                                    object.put("status", "SUCCESS");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{  // fail
                                try {
                                    object.put("status", "FAIL");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.d("REG_PUSHSERVICE_COMPLETED RESULT:: javascript:" + callback + "(" + object.toString() + ");");
                            // The JSON text is pasted in as a JavaScript object literal, giving
                            // for example myCallback({"status":"SUCCESS"});.
                            topActivity.getWebView().loadUrl(
                                    "javascript:" + callback + "("
                                            + object.toString() + ");");
                        }
                    });
                }
                    break;
                // User registration uses the same status mapping and callback as service
                // registration, but it does not log the generated script.
                case REG_PUSHUSER_COMPLETELED: {
                    final String regPushUserResult = (String) msg.obj;
                    Log.d("REG_PUSHUSER_COMPLETELED RESULT:: " + regPushUserResult);

                    if (topActivity.getActivityType() != 0) {
                        return;
                    }
                    topActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            if(regPushUserResult.equals("200")){  // success
                                try {
                                    object.put("status", "SUCCESS");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{  // fail
                                try {
                                    object.put("status", "FAIL");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            topActivity.getWebView().loadUrl(
                                    "javascript:" + callback + "("
                                            + object.toString() + ");");
                        }
                    });
                }
                break;
                // The result of sending a message is reported the same way, with "200" as the only
                // success code.
                case SEND_MESSAGE_COMPLETED: {
                    final String sendResult = (String) msg.obj;
                    Log.d("SEND_MESSAGE_COMPLETED RESULT:: " + sendResult);

                    if (topActivity.getActivityType() != 0) {
                        return;
                    }
                    topActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            if(sendResult.equals("200")){  // success
                                try {
                                    object.put("status", "SUCCESS");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{  // fail
                                try {
                                    object.put("status", "FAIL");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            topActivity.getWebView().loadUrl(
                                    "javascript:" + callback + "("
                                            + object.toString() + ");");
                        }
                    });
                }
                break;
                case GET_PUSHMESSAGES_COMPLETELED: {
                    // obj must be a JSONArray. Only its length is logged, so the message contents
                    // stay out of the log.
                    final JSONArray getPushMessagesResult = (JSONArray) msg.obj;
                    Log.d("GET_PUSHMESSAGES_COMPLETELED RESULT:: " + getPushMessagesResult.length());

                    if (topActivity.getActivityType() != 0) {
                        return;
                    }
                    topActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // This case calls the fixed page function getPushMessagesCompleted
                            // instead of the stored callback. String.valueOf gives the array's
                            // JSON text, so an empty result becomes getPushMessagesCompleted([]);.
                            topActivity.getWebView().loadUrl(
                                    "javascript:getPushMessagesCompleted("
                                            + String.valueOf(getPushMessagesResult)
                                            + ");");
                        }
                    });

                }
                break;

                case UNREG_PUSHSERVICE_COMPLETED:{
                    // Unregistration gets the same SUCCESS/FAIL mapping as registration and is
                    // passed to the current callback.
                    final String unregPushServiceResult = (String) msg.obj;
                    Log.d("REG_PUSHSERVICE_COMPLETED RESULT:: " + unregPushServiceResult);

                    if (topActivity.getActivityType() != 0) {
                        return;
                    }
                    topActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            JSONObject object = new JSONObject();
                            if(unregPushServiceResult.equals("200")){  // success
                                try {
                                    object.put("status", "SUCCESS");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else{  // fail
                                try {
                                    object.put("status", "FAIL");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The generated script is logged before it runs, just as for service
                            // registration.
                            Log.d("REG_PUSHSERVICE_COMPLETED RESULT:: javascript:" + callback + "(" + object.toString() + ");");
                            topActivity.getWebView().loadUrl(
                                    "javascript:" + callback + "("
                                            + object.toString() + ");");
                        }
                    });
                }
                break;
                default:
                    // Codes outside the five constants are only logged, and no script is sent to
                    // the page.
                    Log.d("UNKNOWN MESSAGE:: " + msg.what);
            }
        }
    }
}
