/*
 * Shortens IDs ending in _M: a_b_c_d_e_M gives d-e and a_b_c_d_M gives c-d; any other input is
 * returned unchanged.
 */
package com.landario.mobile.call;

public class CallParse {
	
	public static String convertCallID(String name)
	{
		
		String[] data = name.split("_");
		if(data.length == 6 && data[5].equals("M")) {
			name = data[3]+"-"+data[4];
		}
		else if(data.length == 5 && data[4].equals("M")) {
			name = data[2]+"-"+data[3];
		}
		
		return name;
	}
}
