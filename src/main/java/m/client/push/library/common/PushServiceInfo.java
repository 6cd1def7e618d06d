/*
 * Carries the identifiers and addresses that the push request types in this package share, as
 * String fields that are null until their setters run and are returned exactly as stored.
 * ReadMessageInfo, SendMessageInfo and PushConfigInfo extend it, so their objects hold these
 * fields too. Being Serializable, the whole object, subclass fields included, can be put into an
 * Intent extra or a Bundle.
 */
package m.client.push.library.common;

import java.io.Serializable;

/** What a request to the receiver server carries: the app, the device, the user and the push service. */
public class PushServiceInfo implements Serializable {
	/**
	 * Subclasses declare their own serialVersionUID; changing this one makes previously serialized
	 * objects of this class unreadable.
	 */
	private static final long serialVersionUID = 1L;
	private String appId;
	private String deviceId;
	private String phoneNum;
	/**
	 * psid and oldPsid are independent fields: setPsid does not move the previous value into
	 * oldPsid.
	 */
	private String psid;
	private String oldPsid;
	private String cuid;
	private String cname;
	private String pnsid;
	/**
	 * Separate from PushConfigInfo's receiverServerUrl; the two are set and read independently.
	 */
	private String receivertServerUrl;
	private String upnsServerUrl;
	/**
	 * Stored as text with no check, so whoever uses it must parse it and handle a null or
	 * non-numeric value.
	 */
	private String upnsRestartInterval;
	private String serverPolicy;
	private String version;
	private String deviceType;


	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPhoneNum() {
		return phoneNum;
	}

	public void setPhoneNum(String phoneNum) {
		this.phoneNum = phoneNum;
	}

	public String getPsid() {
		return psid;
	}

	public void setPsid(String psid) {
		this.psid = psid;
	}

	public String getOldPsid() {
		return oldPsid;
	}

	public void setOldPsid(String oldPsid) {
		this.oldPsid = oldPsid;
	}

	public String getCuid() {
		return cuid;
	}

	public void setCuid(String cuid) {
		this.cuid = cuid;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public String getPnsid() {
		return pnsid;
	}

	public void setPnsid(String pnsid) {
		this.pnsid = pnsid;
	}

	public String getReceivertServerUrl() {
		return receivertServerUrl;
	}

	public void setReceivertServerUrl(String receivertServerUrl) {
		this.receivertServerUrl = receivertServerUrl;
	}

	public String getUpnsServerUrl() {
		return upnsServerUrl;
	}

	public void setUpnsServerUrl(String upnsServerUrl) {
		this.upnsServerUrl = upnsServerUrl;
	}

	public String getUpnsRestartInterval() {
		return upnsRestartInterval;
	}

	public void setUpnsRestartInterval(String upnsRestartInterval) {
		this.upnsRestartInterval = upnsRestartInterval;
	}

	public String getServerPolicy() {
		return serverPolicy;
	}

	public void setServerPolicy(String serverPolicy) {
		this.serverPolicy = serverPolicy;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}
