/*
 * Receives integer call and registration state codes, each with a name string.
 */
package com.landario.mobile.call.lib;

public interface AllLinkCallStateUpdateListener {
	public abstract void callStateCB(int what, String callName);
}
