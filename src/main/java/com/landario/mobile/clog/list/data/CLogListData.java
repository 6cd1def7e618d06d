package com.landario.mobile.clog.list.data;

public class CLogListData {

	public static final int CALL_TYPE_MISSED 		= 0x00;
	public static final int CALL_TYPE_RECEIVED 		= 0x01;
	public static final int CALL_TYPE_TRANSMIT 		= 0x02;

	private boolean isChecked			= false;

	private boolean useSubTitle			= false;
	
	private int mType 					= CALL_TYPE_MISSED;
	
	private String mName				= "";
	private String mPhoneNumber			= "";
	private String mSubTitle;
	private String mTime				= "";
	private String mPath 				= "";
	
	public static String getFilePath(String fileName) {
		if(fileName == null) return "";
		String[] filePath = fileName.split(" ");
		filePath[0] = filePath[0].replace("/", "_");
		filePath[1] = filePath[1].replace(":", "_");
		return filePath[0] + "_" + filePath[1];
	}

	public void setType(int type) {
		mType = type;
	}
	
	public int getType() {
		return mType;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setPhoneNumber(String number) {
		mPhoneNumber = number;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setSubTitle(String subTitle) {
		mSubTitle = subTitle;
	}
	
	public String getSubTitle() {
		return mSubTitle;
	}
	
	public void setTime(String time) {
		mTime = time;
	}
	
	public String getTime() {
		return mTime;
	}
	
	public String getPath() {
		return mPath;
	}
	
	public void setPath(String path) {
		mPath = path;
	}
	
	/**
	 * Gets the state {@link CLogListData#isChecked CLogListData.isChecked}.
	 * <p>This method gets whether calllog item is checked
	 *
	 * @return return {@link CLogListData#isChecked CLogListData.isChecked}.
	 */
	public boolean isChecked() {
		return isChecked;
	}
	
	
	/**
	 * Sets the state {@link CLogListData#isChecked CLogListData.isChecked}.
	 * <P>This method sets whether calllog item is checked.
	 *
	 * @param check the check of {@link CLogListData#isChecked CLogListData.isChecked}.
	 */
	public void setCheck(boolean check) {
		this.isChecked = check;
	}
	
	/**
	 * Gets the state {@link CLogListData#useSubTitle CLogListData.useSubTitle}.
	 * <p>This method gets whether use sub title of calllog item.
	 *
	 * @return return {@link CLogListData#useSubTitle CLogListData.useSubTitle}.
	 */
	public boolean useSubTitle() {
		return useSubTitle;
	}
	
	
	/**
	 * Sets the state {@link CLogListData#useSubTitle CLogListData.useSubTitle}.
	 * <p>This method sets whether use sub title of calllog item.
	 *
	 * @param use the use of {@link CLogListData#useSubTitle CLogListData.useSubTitle}.
	 */
	public void setUseSubTitle(boolean use) {
		this.useSubTitle = use;
	}
}
