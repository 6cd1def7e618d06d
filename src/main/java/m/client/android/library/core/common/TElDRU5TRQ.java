/*
 * Loads one native library in a static block and exposes three public static wrappers, each
 * returning the String from one native method.
 */
package m.client.android.library.core.common;

/**
 * 네이티브 라이브러리 로딩을 관리하는 클래스
 */
public class TElDRU5TRQ {
	
	private static final String[] LICENSE_FILE_NAME = {"MCore", "Morpheus", "AbleMobile"};
	static {
		// Tries the names in order. The first successful load ends the loop, and a failed load is
		// printed, not thrown.
		for (int i = 0; i < LICENSE_FILE_NAME.length; i++) {
			try {
				System.loadLibrary(LICENSE_FILE_NAME[i]);
				break;	// 하나만 로딩되면 나머지 라이브러리는 시도하지 않음
			}catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static String Z2V0TWQ1(){
		String result = bWQ1();
		return result;
	}
	
	public static String Z2V0CWhz(){
		String result = c2hz();
		return result;
	}
	
	public static String Z2V0SW5kZXhz(){
		String result = aW5kZXhz();
		return result;
	}	
	

	public native static String aW5kZXhz();
	public native static String bWQ1();
	public native static String c2hz();
	
}
