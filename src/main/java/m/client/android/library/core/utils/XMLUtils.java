/*
 * Looks up values in parsed JSONObject data and logs the whole tree. get reads one top-level key.
 * find searches nested objects depth-first, matching keys without regard to case. show prints
 * every key, indented one step deeper for each nested object.
 */
package m.client.android.library.core.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class XMLUtils {

	
	/**
	 * Spaces per indent level: show passes intent times this to Utils.getPadding, so level 2 asks
	 * for 8.
	 */
	final static int  DEFAULT_INTENT_SPACE = 4;


	/**
	 * JSONOject 형태로 되어있는 데이터를 원하는 key값으로 value를 요청한다. 
	 */
	public static Object get(JSONObject data , String key){
		if(data == null){
			Logger.print("you have to parse the appmanifest, before getting the value !!");
			return null;
		}
		Object ret = null;
		
		// A missing key throws JSONException, which is printed and leaves ret null.
		try {
			ret = data.get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Object find(JSONObject data , String key){
		if(data == null){
			return null;
		}
		// Keys are compared without regard to case. A non-matching JSONObject value is searched
		// recursively before the next key is tried, so the first hit in iteration order wins.
		// Values inside a JSONArray are not searched.
		Iterator<String> iter = data.keys();
		Object ret = null;;

		while(iter.hasNext()){
			Object value = null;
			
			String keyStr = iter.next();
		
			try {
				value = data.get(keyStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(keyStr.equalsIgnoreCase(key)){
				ret = value;
			}else if(value instanceof JSONObject){
				ret =  find((JSONObject)value, key);
			}else{
				ret =  null; 
			}
			
			if(ret != null){
				break;
			}
		}
		
		// JSONObject 가 아닌 값은 문자열로 변환해서 반환한다.
		if( !(ret instanceof JSONObject) && ret != null ){
			// Each recursion level applies this, so a nested number comes back as the String "3"
			// rather than the Integer 3.
			ret = String.valueOf(ret);
		}
		return ret;
	}
	
	
	/**
	 * 해당 JSONObject 를 파싱해서 로그를 쌓는다. 
	 */
	public static void show(JSONObject data , int intent){
		if(data == null){return;}
		Iterator<String> iter = data.keys();
		String space = Utils.getPadding(intent*DEFAULT_INTENT_SPACE);
		
		
		while(iter.hasNext()){
			Object value = null;
			String keyStr = iter.next();

			try {
				value = data.get(keyStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			StringBuilder str = new StringBuilder();
			if(value instanceof JSONObject){				
				str.append(space).append("[Start] : ").append(keyStr);
				Logger.print(str.toString());
				// The increment is undone after the recursive call, so later siblings keep this
				// level's indent; space itself was computed once on entry.
				intent++;
				show((JSONObject)value,intent );
				intent--;
				str = new StringBuilder();
				str.append(space).append("[End] : ").append(keyStr);
				Logger.print(str.toString());
			}else{
				str.append(space).append(keyStr).append(" : ").append(value.toString());
				Logger.print(str.toString());
			}
			
			
		}
	}
}
