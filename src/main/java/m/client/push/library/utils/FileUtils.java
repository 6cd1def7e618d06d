/*
 * Loads key=value pairs from a bundled asset file and uses the license file's application_id entry
 * as the push app id. When the asset cannot be opened or read, it shows a toast and falls back to
 * the package name.
 */
package m.client.push.library.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;

public class FileUtils {
	public final static String APP_LICENSE_MCORE_PATH =  "res/mcore.mobile.lic";
	
    /**
     * 라인 단위로 파일 읽기
     */
    public static HashMap<String,String> readFileByLineFromAsset(Context context, String filePath) throws IOException {
    	HashMap<String,String> dicLisence = new HashMap<String,String>();
    	
    	InputStream inputStream = context.getAssets().open(filePath, AssetManager.ACCESS_BUFFER);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        BufferedReader br = new BufferedReader(new InputStreamReader(dataInputStream));
        
        String strLine;
        String nextLine;
        String key;
        
        StringTokenizer strToken;
        // Each line is split on '='. For "application_id = com.example", the trimmed key
        // "application_id" maps to "com.example", and a later duplicate key overwrites the earlier
        // value.
        while ((strLine = br.readLine()) != null)   {
        	strToken = new StringTokenizer(strLine, "=");
	        while(strToken.hasMoreTokens()){
	        	key = strToken.nextToken().trim();
	        	//#주석 처리 
	        	if(key.startsWith("#"))
	        		continue;
	        	nextLine = strToken.nextToken().trim();
	        	dicLisence.put(key, nextLine);
	        }
        }
        inputStream.close();
        dataInputStream.close();
        br.close();
        
		return dicLisence;
    }
    
    public static String getPushAppId(Context context)
    {
        String strAppID = context.getPackageName();
        
		try
		{
			HashMap<String,String> mapAppInfo;
			mapAppInfo = FileUtils.readFileByLineFromAsset(context, "res/mcore.mobile.lic");
			// If the file has no application_id entry, HashMap.get returns null, and that null
			// replaces the package name.
			strAppID = mapAppInfo.get("application_id");
		} catch (IOException e) {
			// On IOException, strAppID still holds the package name read at the start, and that
			// value is returned.
			Toast.makeText(context, "라이센스 파일을 추가해야합니다.", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

		return strAppID;
    }
    
}
