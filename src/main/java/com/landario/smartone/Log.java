/*
 * Wraps android.util.Log behind one tag and prefixes messages with the caller's file, line and
 * method, taken from a fresh stack trace. Verbose, debug and info output depends on the runtime
 * flag HiddenMenuActivity.USE_LOG_ENABLED. Warn and error output depends on the constants set
 * here. The caller location goes into shared static fields that are read straight after, so every
 * overload that looks it up is synchronized on the class. The overloads that take an explicit tag
 * or throwable skip the lookup. It also formats timestamps and times code between a start call and
 * an end call.
 */
package com.landario.smartone;

import com.landario.hiddenmenu.HiddenMenuActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 로그 클래스
 */
public class Log {

    private static final boolean JSONLOGGABLE = true; // JSON_LOG ON/OFF

    public static final String TAG = "SmartOne";

    static final boolean LOGV_TAG = false || Log.LOGV;
    static final boolean LOGD_TAG = false || Log.LOGD;
    static final boolean LOGI_TAG = false || Log.LOGI;
    static final boolean LOGW_TAG = true || Log.LOGW;
    static final boolean LOGE_TAG = true || Log.LOGE;

    static final boolean LOGV = false;
    static final boolean LOGD = false;
    static final boolean LOGI = false;
    static final boolean LOGW = true;
    static final boolean LOGE = true;
    static final boolean LOG_JSON = false;

    /**
     * These are scratch slots that getStackTraceElement fills and the caller reads on its next
     * line. They are shared across threads, so each caller holds the class lock.
     */
    private static String mName = "";
    private static String mPkg = "";
    private static int mLine = 0;

    /**
     * Index 0 is this method and index 1 is the public Log method, so index 2 is the code that
     * called Log. This holds only when the method is called directly from a public Log method; any
     * extra wrapper would shift the frame.
     */
    private static void getStackTraceElement(){
        StackTraceElement[] arStackTraceElements = new Throwable().getStackTrace();

        mLine = arStackTraceElements[2].getLineNumber();
        mName = arStackTraceElements[2].getMethodName();
        mPkg = arStackTraceElements[2].getFileName();
    }

    /**
     * V,  토큰명, 로그메시지
     * @param strMessage
     */
    public static synchronized void v( final String strMessage ) {

        // Verbose output follows the hidden menu flag at runtime, unlike warn and error, which use
        // the constants.
        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.v( TAG, mPkg+ ", "+mLine+" line, " + mName+ "(), "+ strMessage );
        }
    }

    /**
     * The no-argument form logs only the caller's location, which serves as an entry marker, as in
     * the Log.d() calls in MqttMessageService.
     */
    public static synchronized void v() {
        if (HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.v(TAG, mPkg + ", " + mLine + " line, " + mName + "()");
        }
    }

    /**
     * V,  토큰명, 로그메시지
     * @param tag
     * @param strMessage
     */
    public static void v( final String tag, final String strMessage ) {

        // The tagged overloads skip the stack lookup and touch no shared field, so they are not
        // synchronized.
        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            android.util.Log.v(tag, strMessage);
        }
    }

    /**
     * D,  토큰명, 로그메시지
     * @param strMessage
     */
    public static synchronized void d( final String strMessage ) {

        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.d( TAG, mPkg+ ", "+mLine+" line, " + mName+ "(), "+ strMessage );
        }
    }

    public static synchronized void d() {
        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.d(TAG, mPkg + ", " + mLine + " line, " + mName + "()");
        }
    }
    /**
     * D,  토큰명, 로그메시지
     * @param tag
     * @param strMessage
     */
    public static void d( final String tag, final String strMessage ) {

        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            android.util.Log.d(tag, strMessage);
        }
    }

    /**
     * I,  토큰명, 로그메시지
     * @param strMessage
     */
    public static synchronized void i( final String strMessage ) {

        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.i( TAG, mPkg+ ", "+mLine+" line, " + mName+ "(), "+ strMessage );
        }
    }

    public static synchronized void i() {
        if (HiddenMenuActivity.USE_LOG_ENABLED) {
            getStackTraceElement();
            android.util.Log.i(TAG, mPkg + ", " + mLine + " line, " + mName + "()");
        }
    }

    /**
     * I,  토큰명, 로그메시지
     * @param tag
     * @param strMessage
     */
    public static void i( final String tag, final String strMessage ) {

        if(HiddenMenuActivity.USE_LOG_ENABLED) {
            android.util.Log.i(tag, strMessage);
        }
    }

    /**
     * W,  토큰명, 로그메시지
     * @param strMessage
     */
    public static synchronized void w( final String strMessage ) {

        // The lookup runs before the flag test, so its cost is paid even when LOGW_TAG is false.
        // It must stay directly inside w so that index 2 still points at the caller.
        getStackTraceElement();

        if( LOGW_TAG ) {
            android.util.Log.w( TAG, mPkg+ ", "+mLine+" line, " + mName+ "(), "+ strMessage );
        }
    }

    public static synchronized void w() {
        getStackTraceElement();

        if (LOGW_TAG) {
            android.util.Log.w(TAG, mPkg + ", " + mLine + " line, " + mName + "()");
        }
    }

    /**
     * W,  토큰명, 로그메시지
     * @param tag
     * @param strMessage
     */
    public static void w( final String tag, final String strMessage ) {

        if( LOGW_TAG ) {
            android.util.Log.w(tag, strMessage);
        }
    }

    /**
     * E,  토큰명, 로그메시지
     * @param strMessage
     */
    public static synchronized void e( final String strMessage ) {
        getStackTraceElement();

        if( LOGE_TAG ) {
            android.util.Log.e( TAG, mPkg+ ", "+mLine+" line, " + mName+ "(), "+ strMessage );
        }
    }

    public static synchronized void e() {
        getStackTraceElement();
        if (LOGE_TAG) {
            android.util.Log.e(TAG, mPkg + ", " + mLine + " line, " + mName + "()");
        }
    }

    /**
     * E,  토큰명, 로그메시지, 예외처리
     * @param message
     * @param ex
     */
    public static void e( final String message, final Exception ex ) {

        // Always uses the class TAG and passes the exception, so Android appends its stack trace.
        if( LOGE_TAG ) {
            android.util.Log.e( TAG, message, ex );
        }
    }

    /**
     * E,  토큰명, 로그메시지
     * @param tag
     * @param strMessage
     */
    public static void e( final String tag, final String strMessage ) {

        if( LOGE_TAG ) {
            android.util.Log.e(tag, strMessage);
        }
    }

    /**
     * E,  토큰명, 로그메시지, 예외처리
     * @param tag
     * @param message
     * @param ex
     */
    public static void e( final String tag, final String message, final Exception ex ) {

        if( LOGE_TAG ) {
            android.util.Log.e( tag, message, ex );
        }
    }

    /**
     * E,  토큰명, 로그메시지
     * @param message
     * @param e
     */
    public static void e( final String message, final Throwable e ) {
        // Accepts any Throwable; a call with an Exception argument resolves to the more specific
        // e(String, Exception) overload instead.
        if( LOGE_TAG ) {
            android.util.Log.e( Log.TAG, message, e );
        }
    }

    /**
     * E,  토큰명, 로그메시지
     * @param throwable
     */
    public static void e(final Throwable throwable) {
        if( LOGE_TAG ) {
            // An empty message with the throwable leaves the stack trace as the whole output.
            android.util.Log.e( Log.TAG, "", throwable );
        }
    }

    /**
     * E,  토큰명, StackTrace
     */
    public static void printStackTrace() {
        // The new Exception records the path to this method, and printStackTrace writes it to
        // System.err rather than through android.util.Log.
        if( LOGE_TAG ) {
            Exception e = new Exception();
            e.printStackTrace();
        }
    }

    /**
     * 주어진 시간을 문자열로 변환한다.
     *
     * yy/MM/dd EEE aaa HH:mm:ss.SSS
     */
    public static String formatTime(long time) {

        // A new formatter is built per call because SimpleDateFormat is not thread-safe and this
        // method is not synchronized. Day and AM/PM names follow the default locale, which
        // BaseActivity sets from the resources.
        SimpleDateFormat mDateFormat = new SimpleDateFormat( "yy/MM/dd EEE aaa HH:mm:ss.SSS", Locale.getDefault() );
        return mDateFormat.format( new Date(time));
    }

    /**
     * json 로그는 출력하지 않는다.
     *
     * val 로그를 출력할 내용
     */
    public static synchronized void json( String val) {
    }

    /**
     *  함수별 실행시간 측정을 위한 실행
     */
    private static long mExecTime = 0L;
    /**
     * One start time is held for the whole process, so each measurement must end before the next
     * one starts.
     */
    public static void startExecutionTimeMeasure() {
        mExecTime = System.currentTimeMillis();
    }
    public static synchronized void endExecutionTimeMeasure() {
        long endTime = System.currentTimeMillis();
        // The result is end minus the last start; for example, a start at 1000 and an end at 1250
        // give 250 ms. Without a prior start, mExecTime is 0 and the result is the full epoch
        // millisecond count.
        long totalTime = endTime - mExecTime;
        getStackTraceElement();
        // Logs at error level with no flag test, so timing output appears whatever USE_LOG_ENABLED
        // holds.
        android.util.Log.e(TAG, mPkg + ", " + mLine + " line, " + mName + "(), " + "execution time =" + totalTime  + " ms");
    }
}
