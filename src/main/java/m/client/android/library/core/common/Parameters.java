/*
 * Keeps parameters in one string-keyed HashMap and converts them to and from query strings of the
 * form k1=v1&k2=v2. Pairs enter through the constructor or putParams, which both call parse, or
 * one at a time through putParam, which can URL-encode the value first. They leave raw or
 * URL-decoded through getParam and getParamString, as a JSONObject, or as JSON status strings from
 * the list, clear and reset methods. Pair order in every output follows HashMap iteration, not
 * insertion order.
 */
package m.client.android.library.core.common;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import m.client.android.library.core.utils.PLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Parameters implements Serializable, Cloneable{

	private String TAG = "Parameters";

	/**
	 * putParam, getParam and remove trim the key, but parse and containsKey use it as given. So a
	 * pair " a=x" parsed from a query is stored under " a", and getParam(" a") looks up "a" and
	 * finds nothing.
	 */
	private HashMap<String, Object> parameters = new HashMap<String, Object>();

	public Parameters() {
	}
	
	public Parameters(String _query) {
		parse(_query);
	}

	/**
	 * Splits on '&' and then at the first '=' of each token, so "a=1&b=x=y" stores a as "1" and b
	 * as "x=y". Values stay encoded, a repeated key keeps its last value, and empty tokens are
	 * skipped.
	 */
	protected void parse(String _query) {
		if (_query == null || _query.equals("")) {
			return;
		}

		try {
			StringTokenizer st = new StringTokenizer(_query, "&");
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				// A token with no '=' gives indexOf -1, so substring throws. The catch then ends
				// parsing, keeping the pairs already stored and dropping the rest.
				String lParam = nextToken.substring(0, nextToken.indexOf('='));
				String rParam = nextToken.substring(nextToken.indexOf('=') + 1);

				this.parameters.put(lParam, rParam);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
			PLog.i(TAG, e.toString());
		}
	}

	public int size() {
		return parameters.size();
	}

	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	public Object getParam(String key) {
		return parameters.get(key.trim());
	}

	/**
	 * Decodes the stored value, so "a%20b+c" with "UTF-8" becomes "a b c". A missing key, a
	 * non-String value or an unknown encoding is caught and gives "".
	 */
	public Object getParam(String key, String encodeset) {
		String rtn = "";

		try {
			rtn = URLDecoder.decode((String) parameters.get(key.trim()),
					encodeset);
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return rtn;
	}

	/**
	 * Appends key=value& for each pair, then drops the final '&'. So {a=1, b=2} gives "a=1&b=2" in
	 * map order, and an empty map gives "". Values go through String.valueOf, so null becomes
	 * "null", and nothing is encoded.
	 */
	public String getParamString() {
		StringBuffer rtn = new StringBuffer();

		try {
			Set set = parameters.keySet();
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				String lParam = (String) iterator.next();
				String rParam = String.valueOf(parameters.get(lParam));

				rtn.append(lParam);
				rtn.append("=");
				rtn.append(rParam);	
				rtn.append("&");

			}
			//remove &arg2=AAA& to arg2=AAA
			if(rtn.length() > 0){
				rtn.deleteCharAt( rtn.length() - 1);
			}
			
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return rtn.toString();
	}

	
	/**
	 * Same join as getParamString(), but each value is URL-decoded first. If decoding throws, the
	 * text built so far is returned.
	 */
	public String getParamString(String encodeset) {
		StringBuffer rtn = new StringBuffer();

		try {			
			Set set = parameters.keySet();
			
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				String lParam = (String) iterator.next();
				String rParam = String.valueOf(parameters.get(lParam));
	
				rtn.append(lParam);
				rtn.append("=");
				rtn.append(URLDecoder.decode(rParam, encodeset));
				rtn.append("&");
				
			}
		
			if(rtn.length() > 0){
				rtn.deleteCharAt( rtn.length() - 1);
			}
			
		} catch (Exception e) {
			PLog.printTrace(e);
		}

		return rtn.toString();
	}
	
	public String toString() {
		return getParamString();
	}

	public String toString(String encodeset) {
		return getParamString(encodeset);
	}
	

	public void putParam(String key, Object value) {
		parameters.put(key.trim(), value);
	}

	/**
	 * Stores the value URL-encoded, so "a b&c" with "UTF-8" is stored as "a+b%26c". A non-String
	 * value or an unknown encoding is caught, and nothing is stored.
	 */
	public void putParam(String key, Object value, String encodeset) { // URLEncoder
		try {
			parameters.put(key.trim(), URLEncoder.encode((String) value,
					encodeset));
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	public void putParams(String query) {
		this.parse(query);
	}

	/**
	 * 지정된 Parameter를 전체 출력한다.
	 * @return String 
	 */
	public String listAllParameters() {
		// The status starts as FAIL, and keys and values are attached only after the loop. So a
		// non-String value, whose cast throws, yields just {"status":"FAIL"}.
		Set<Map.Entry<String,Object>> pSet = parameters.entrySet();
		String key;
		JSONObject rtnObject = new JSONObject();
		JSONObject values = new JSONObject(); 
		JSONArray keys = new JSONArray();
		try {
			rtnObject.put("status", "FAIL");
			Iterator<Map.Entry<String,Object>> it = pSet.iterator();
			while(it.hasNext()){
				Map.Entry<String,Object> en  = it.next();
				key = en.getKey();
				values.put(key, (String)en.getValue());
				keys.put(key);
			}
			
			rtnObject.put("status", "SUCCESS");
			rtnObject.put("keys", keys);
			rtnObject.put("values", values);
		} catch (Exception e1) {
		}

		return rtnObject.toString();
	}
	
	/**
	 * 지정된 Parameter를 전체 초기화 한다.
	 * @return String 
	 */
	public String clearParameters(){
		JSONObject rtnObject = new JSONObject();
		parameters.clear();
		try {
			rtnObject.put("status", "SUCCESS");
		} catch (JSONException e) {
		}
		return rtnObject.toString();
	}
	
	/**
	 * MAP에 지정된 Parameter를 전체 ""으로 초기화 한다.
	 * @return String 
	 */
	public String resetAllParameters() {
		// Replacing the value of an existing key leaves the map's structure unchanged, so the key
		// iteration continues. A key stored untrimmed by parse is trimmed by putParam into a new
		// entry instead; the iterator then throws, and the status becomes ERROR.
		Set<String> keys = parameters.keySet();
		boolean isSuccess = false;
		JSONObject rtnObject = new JSONObject();
		try {
			Iterator<String> i = keys.iterator();
			String  key;
			while(i.hasNext()){
				key = i.next();
				putParam(key, "");
			}
			isSuccess = true;
		} catch (Exception e) {
		}
		try {
			if(isSuccess){
				rtnObject.put("status", "SUCCESS");
			}else{
				rtnObject.put("status", "ERROR");
			}
		} catch (JSONException e) {
		}
		
		return rtnObject.toString();
	}
	
	public String toJSONString(){
		return this.toJSON().toString();
	}
	
	public JSONObject toJSON() {		 
		
		Set keySet = this.parameters.keySet();
		
		Iterator<String> iterator = keySet.iterator();
	 
		JSONObject jsonParam = new JSONObject();
		
		while(iterator.hasNext()){
			String key = "";
			key = iterator.next();
			
			try {
				// Values are copied as they are; a value that JSONObject.put rejects is printed
				// and left out.
				jsonParam.put(key, this.parameters.get(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return jsonParam;
	}

	public void remove(String key) {
		this.parameters.remove(key.trim());
	}

	public void removeAll() {
		this.parameters.clear();
	}

	/**
	 * Returns the map's live key view, so a removal through it also removes the pair here.
	 */
	public Set getParamKeys(){
		return parameters.keySet();
		
	}

	/**
	 * Unlike getParam, this does not trim the key.
	 */
	public boolean containsKey(String key) {
		return parameters.containsKey(key);
	}
	
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		Parameters params = (Parameters)super.clone();
		// super.clone copies only the field reference, so the map is cloned to give the copy its
		// own entries. The value objects are still shared.
		params.parameters = (HashMap<String, Object>) parameters.clone();
		return params;
	}
}
