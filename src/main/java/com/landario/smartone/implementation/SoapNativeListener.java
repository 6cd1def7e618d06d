/*
 * Callback through which SOAP results reach native code as a status string and a message string.
 */
package com.landario.smartone.implementation;

public interface SoapNativeListener {

    void soapReceivedMessage(String status, String msg);
}
