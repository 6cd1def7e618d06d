/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no package registry serves: the envelope
 * that SoapNetworkManager fills. Its properties are written unqualified with their xsi types,
 * the form ksoap2 gives when dotNet is false, the only value the callers set.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
