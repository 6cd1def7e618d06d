/*
 * Holds the push settings as plain fields beside those inherited from PushServiceInfo, so one
 * object carries both the configuration and what a request to the receiver server needs. Every
 * field stays null or false until its setter is called, and nothing here parses, checks or
 * defaults a value. Because the class is Serializable through its parent, its own fields are
 * written and read along with the inherited ones.
 */
package m.client.push.library.common;

/**
 * The push configuration read from the app's assets (receiver and upns sections): the service's
 * version, policy, device type and UPNS server, and the settings around them.
 */
public class PushConfigInfo extends PushServiceInfo {
	/**
	 * Changing this number makes objects serialized under the old one fail to read back, with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String pushType;
	private String pushPage;
	/**
	 * A field of its own, apart from the inherited receivertServerUrl: setting one leaves the
	 * other unchanged.
	 */
	private String receiverServerUrl;
	/**
	 * Kept as text, exactly as given to setTimeout; a caller that needs a number must parse it.
	 */
	private String timeout;
	private String customerCode;
	private String gcmSenderId;
	private String securityIndexes;
	private boolean isSecurityIndexes;
	private boolean usePermission;
	private String upnsServiceType;
	private String agentApkName;
	private String agentPackageName;
	private String upnsClassPath;
	private String receiveConfirmType;

	public String getPushType() {
		return pushType;
	}

	public void setPushType(String pushType) {
		this.pushType = pushType;
	}

	public String getPushPage() {
		return pushPage;
	}

	public void setPushPage(String pushPage) {
		this.pushPage = pushPage;
	}

	public String getReceiverServerUrl() {
		return receiverServerUrl;
	}

	public void setReceiverServerUrl(String receiverServerUrl) {
		this.receiverServerUrl = receiverServerUrl;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	public String getGcmSenderId() {
		return gcmSenderId;
	}

	public void setGcmSenderId(String gcmSenderId) {
		this.gcmSenderId = gcmSenderId;
	}

	public void setSecurityIndexes(String securityIndexes) {
		this.securityIndexes = securityIndexes;
	}

	public void setIsSecurityIndexes(boolean isSecurityIndexes) {
		this.isSecurityIndexes = isSecurityIndexes;
	}

	public boolean usePermission() {
		return usePermission;
	}

	public void setUsePermission(boolean usePermission) {
		this.usePermission = usePermission;
	}

	public String getUpnsServiceType() {
		return upnsServiceType;
	}

	public void setUpnsServiceType(String upnsServiceType) {
		this.upnsServiceType = upnsServiceType;
	}

	public String getAgentApkName() {
		return agentApkName;
	}

	public void setAgentApkName(String agentApkName) {
		this.agentApkName = agentApkName;
	}

	public String getAgentPackageName() {
		return agentPackageName;
	}

	public void setAgentPackageName(String agentPackageName) {
		this.agentPackageName = agentPackageName;
	}

	public void setUpnsClassPath(String upnsClassPath) {
		this.upnsClassPath = upnsClassPath;
	}

	public String getReceiveConfirmType() {
		return receiveConfirmType;
	}

	public void setReceiveConfirmType(String receiveConfirmType) {
		this.receiveConfirmType = receiveConfirmType;
	}
}
