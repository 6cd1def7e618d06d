/*
 * Sends SOAP 1.1 requests on background threads and reports each outcome either to a page in an
 * activity's WebView or to one static native listener. soapEMS and soapElevator pass their results
 * to sendCallBack, which picks a JavaScript function by method name, escapes both arguments and
 * loads the script on the UI thread. soapClog passes its results to sendNativeCallBack instead.
 * Every outcome is reported as a status of "success" or "fail" plus a message string.
 */
package com.landario.smartone.implementation;

import android.text.TextUtils;

import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapNetworkManager {

    static final String TAG = "SoapNetworkManager";

    /**
     * Shared by every soapClog call. It is replaced by setNativeListener and read once per
     * delivery; while it is null, native results are dropped.
     */
    private static SoapNativeListener mSoapNativeListener;

    /**
     * Returns at once because the request runs on a new thread, as network I/O is not allowed on
     * Android's main thread. The single param string becomes one call-val property.
     */
    public static void soapEMS(final MainActivity mainActivity, final String methodName, final String url, final String nameSpace, final String soapAction, final String param) {

        PLog.d(TAG, "Enter soapEMS methodName : " + methodName);
        PLog.d(TAG, "Enter soapEMS url : " + url);
        PLog.d(TAG, "Enter soapEMS nameSpace : " + nameSpace);
        PLog.d(TAG, "Enter soapEMS soapAction : " + soapAction);
        PLog.d(TAG, "Enter soapEMS : " + param);


        (new Thread() {

            public void run() {

                SoapObject request = new SoapObject(nameSpace, methodName);
                request.addProperty("call-val", param);

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
                envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
                envelope.xsd = "http://www.w3.org/2001/XMLSchema";
                envelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
                envelope.dotNet = false;
                envelope.setOutputSoapObject(request);

                PLog.d(TAG, "Enter soapEMS progress 1");

                HttpTransportSE httpTse = new HttpTransportSE(url);
                PLog.d(TAG, "Enter soapEMS progress 2");


                httpTse.debug = true;

                // Any exception from the exchange reports fail with the message prefixed by "1 : "
                // and ends the thread, so an exception without a message gives "1 : null".
                try {
                    httpTse.call(soapAction, envelope);
                } catch (Exception e) {
                    PLog.d(TAG, "Enter soapEMS progress 3 : " + e.getMessage());
                    // sendCallBack drops the report without notice unless methodName is one of its
                    // four known names.
                    sendCallBack(methodName, mainActivity, "fail", "1 : " + e.getMessage()); // 에러 발생 시
                    return;
                }

                PLog.d(TAG, "Enter soapEMS progress 4");


                SoapObject object = (SoapObject) envelope.bodyIn;
                // Success needs a body whose first property exists and is non-null; that
                // property's toString is the reply text. Any other body reports fail with an empty
                // message.
                if (object != null && object.getPropertyCount() > 0 && object.getProperty(0) != null) {
                    sendCallBack(methodName, mainActivity, "success", object.getProperty(0).toString()); // 성공 시
                    PLog.d("TAG", "SOAP response : " + object.getProperty(0).toString()); // 성공 시
                } else {
                    PLog.d(TAG, "Enter soapEMS progress 5");
                    sendCallBack(methodName, mainActivity, "fail", ""); // 실패 시
                }

                PLog.d(TAG, "Enter soapEMS progress 6");

            }
        }).start();


    }


    /**
     * Same exchange as soapEMS but without an activity. Results go to the static native listener,
     * which is called on this worker thread rather than the UI thread.
     */
    public static void soapClog(final String methodName, final String url, final String nameSpace, final String soapAction, final String[] param) {

        PLog.d(TAG, "Enter soapEMS methodName : " + methodName);
        PLog.d(TAG, "Enter soapEMS url : " + url);
        PLog.d(TAG, "Enter soapEMS nameSpace : " + nameSpace);
        PLog.d(TAG, "Enter soapEMS soapAction : " + soapAction);
        PLog.d(TAG, "Enter soapEMS : " + param);


        (new Thread() {

            public void run() {

                SoapObject request = new SoapObject(nameSpace, methodName);
                // Each array element becomes another property with the same call-val name, in
                // array order. A null array sends the method element with no properties.
                if (null != param) {
                    for (String object : param) {
                        request.addProperty("call-val", object);
                    }
                }

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
                envelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
                envelope.xsd = "http://www.w3.org/2001/XMLSchema";
                envelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";
                envelope.dotNet = false;
                envelope.setOutputSoapObject(request);

                PLog.d(TAG, "Enter soapEMS progress 1");

                HttpTransportSE httpTse = new HttpTransportSE(url);
                PLog.d(TAG, "Enter soapEMS progress 2");


                httpTse.debug = true;

                try {
                    httpTse.call(soapAction, envelope);
                } catch (Exception e) {
                    PLog.d(TAG, "Enter soapEMS progress 3 : " + e.getMessage());
                    // The error and empty-body paths mirror soapEMS, but they report through the
                    // listener, so nothing is shown if no listener is set.
                    sendNativeCallBack("fail", "1 : " + e.getMessage()); // 에러 발생 시
                    return;
                }

                PLog.d(TAG, "Enter soapEMS progress 4");


                SoapObject object = (SoapObject) envelope.bodyIn;
                if (object != null && object.getPropertyCount() > 0 && object.getProperty(0) != null) {
                    sendNativeCallBack("success", object.getProperty(0).toString()); // 성공 시
                    PLog.d("TAG", "SOAP response : " + object.getProperty(0).toString()); // 성공 시
                } else {
                    PLog.d(TAG, "Enter soapEMS progress 5");
                    sendNativeCallBack("fail", ""); // 실패 시
                }

                PLog.d(TAG, "Enter soapEMS progress 6");

            }
        }).start();


    }


    // elevator status requests
    public static void soapElevator(final MainActivity mainActivity, final String methodName, final String url, final String nameSpace, final String soapAction, final String ip, final int order, final int direct, final int isWallPad) {


        // order and direct are sent only by the method names that use them below. An unrecognised
        // method name still makes the call with no properties, and sendCallBack then ignores its
        // result.
        PLog.d(TAG, "Enter soapElevator methodName : " + methodName);
        PLog.d(TAG, "Enter soapElevator url : " + url);
        PLog.d(TAG, "Enter soapElevator nameSpace : " + nameSpace);
        PLog.d(TAG, "Enter soapElevator soapAction : " + soapAction);
        PLog.d(TAG, "Enter soapElevator ip : " + ip);
        PLog.d(TAG, "Enter soapElevator order : " + order);
        PLog.d(TAG, "Enter soapElevator direct : " + direct);
        PLog.d(TAG, "Enter soapElevator isWallPad : " + isWallPad);


        (new Thread() {

            public void run() {

                SoapObject upperRequest = new SoapObject(nameSpace, methodName);
                // getEvStatus-test sends ip and isWallPad, setEvStatusEach-test adds order and
                // direct, and setEvStatus-test adds only direct.
                if (TextUtils.equals(methodName, "getEvStatus-test")) {
                    upperRequest.addProperty("ip", ip);
                    upperRequest.addProperty("isWallPad", isWallPad);
                } else if (TextUtils.equals(methodName, "setEvStatusEach-test")) {
                    upperRequest.addProperty("ip", ip);
                    upperRequest.addProperty("order", order);
                    upperRequest.addProperty("direct", direct);
                    upperRequest.addProperty("isWallPad", isWallPad);
                } else if (TextUtils.equals(methodName, "setEvStatus-test")) {
                    upperRequest.addProperty("ip", ip);
                    upperRequest.addProperty("direct", direct);
                    upperRequest.addProperty("isWallPad", isWallPad);
                }

                SoapSerializationEnvelope upperEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);

                upperEnvelope.env = "http://schemas.xmlsoap.org/soap/envelope/";
                upperEnvelope.enc = "http://schemas.xmlsoap.org/soap/encoding/";
                upperEnvelope.xsd = "http://www.w3.org/2001/XMLSchema";
                upperEnvelope.xsi = "http://www.w3.org/2001/XMLSchema-instance";

                upperEnvelope.dotNet = false;
                upperEnvelope.setOutputSoapObject(upperRequest);

                PLog.d(TAG, "Enter soapElevator progress 1");

                HttpTransportSE httpTse = new HttpTransportSE(url);

                PLog.d(TAG, "Enter soapElevator progress 2");


                httpTse.debug = true;

                try {
                    httpTse.call(soapAction, upperEnvelope);
                } catch (Exception e) {
                    PLog.d(TAG, "Enter soapElevator progress 3 : " + e.getMessage());
                    sendCallBack(methodName, mainActivity, "fail", "1 : " + e.getMessage()); // 에러 발생 시
                    return;
                }

                PLog.d(TAG, "Enter soapElevator progress 4");

                SoapObject upperSoapObject = (SoapObject) upperEnvelope.bodyIn;

                // Only a null or empty body counts as failure here. The first property is read without a
                // null check.
                if (upperSoapObject != null && upperSoapObject.getPropertyCount() > 0) {

                    // For getEvStatus-test, the first property is flattened to JSON. If it is not
                    // a SoapObject, null is passed and makeJSonObject returns an empty string,
                    // which is still reported as success.
                    if (TextUtils.equals(methodName, "getEvStatus-test")) {
                        SoapObject returnObject = upperSoapObject.getProperty(0) instanceof SoapObject ? (SoapObject) upperSoapObject.getProperty(0) : null;
                        sendCallBack(methodName, mainActivity, "success", makeJSonObject(returnObject)); // 성공 시
                    } else {
                        sendCallBack(methodName, mainActivity, "success", upperSoapObject.getProperty(0).toString()); // 성공 시
                    }

                    PLog.d("TAG", "Enter soapElevator SOAP response : " + upperSoapObject.getProperty(0).toString()); // 성공 시
                } else {
                    PLog.d(TAG, "Enter soapElevator progress 5");
                    sendCallBack(methodName, mainActivity, "fail", ""); // 실패 시
                }

                PLog.d(TAG, "Enter soapElevator progress 6");

            }
        }).start();


    }


    /**
     * Maps methodName to a page function and formats the script on the calling thread. For
     * example, callEDS with result success and response ok gives
     * javascript:onSoapEMSComplete('success','ok'). The script is loaded on the UI thread because
     * the WebView must be touched there.
     */
    public static void sendCallBack(String methodName, final MainActivity callbackObject, String result, String response) {

        final String sendMsg;
        String format = null;

        if (TextUtils.equals(methodName, "callEDS")) {
            format = "javascript:onSoapEMSComplete('%s','%s')";
        } else if (TextUtils.equals(methodName, "getEvStatus-test")) {
            format = "javascript:onSoapGetEVStatusTestComplete('%s','%s')";
        } else if (TextUtils.equals(methodName, "setEvStatusEach-test")) {
            format = "javascript:onSoapSetEvStatusEachComplete('%s','%s')";
        } else if (TextUtils.equals(methodName, "setEvStatus-test")) {
            format = "javascript:onSoapSetEvStatusTestComplete('%s','%s')";
        } else {
            return;
        }

        // Escaping both values keeps quotes, backslashes or line breaks in a response from closing
        // the single-quoted JavaScript literals early.
        sendMsg = String.format(format, escapeJsString(result), escapeJsString(response));

        PLog.d(TAG, "sendCallBack sendMsg : " + sendMsg);

        callbackObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callbackObject.getWebView().loadUrl(sendMsg);
            }
        });
    }

    private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Reads the item child and copies six named fields into a JSON object string. A null argument
     * or a non-SoapObject item throws and lands in a catch, so the caller gets an empty string
     * rather than partial JSON.
     */
    private static String makeJSonObject(SoapObject parentsObject) {
        JSONObject object = new JSONObject();

        try {
            SoapObject dto = (SoapObject)parentsObject.getProperty("item");
            object.put("carFloor", dto.getProperty("carFloor"));
            object.put("isBasement", dto.getProperty("isBasement"));
            object.put("carDirection", dto.getProperty("carDirection"));
            object.put("evStatus", dto.getProperty("evStatus"));
            object.put("callUp", dto.getProperty("callUp"));
            object.put("callDown", dto.getProperty("callDown"));
            return object.toString();
        } catch (JSONException e) {
            PLog.d(TAG, "makeJSonObject JSONException Occured : " + e.getMessage());
            return "";
        } catch (Exception e) {
            PLog.d(TAG, "makeJSonObject Exception Occured : " + e.getMessage());
            return "";
        }
    }


    /**
     * Replaces the one shared listener, and passing null stops native delivery. Requests already
     * in flight report to whichever listener is set when they finish.
     */
    public static void setNativeListener(SoapNativeListener mSoapNativeListener) {
        SoapNetworkManager.mSoapNativeListener = mSoapNativeListener;
    }

    private static void sendNativeCallBack(String statusMessage, String messageBody) {
        // Reading the field once into a local keeps the null check and the call on the same
        // listener, even if another thread replaces it in between.
        SoapNativeListener listener = mSoapNativeListener;
        if (listener != null) {
            listener.soapReceivedMessage(statusMessage, messageBody);
        }
    }

}
