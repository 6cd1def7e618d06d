/*
 * Adds the fields of a receive or read acknowledgement to the shared request fields it inherits,
 * all as Strings that stay null until set. Nothing here validates or converts them, so statuses
 * and dates stay in whatever form the caller stored.
 */
package m.client.push.library.common;

/** A receive or read acknowledgement of a push message. */
public class ReadMessageInfo extends PushServiceInfo {
	private static final long serialVersionUID = 1L;
	private String status;
	private String seqNo;
	private String senderCode;
	/**
	 * This sendDate is a field of its own, not the one in SendMessageInfo.
	 */
	private String sendDate;
	private String msgUniqueKey;
	private String dbIn;


	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSeqNo() {
		return seqNo;
	}

	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}

	public String getSenderCode() {
		return senderCode;
	}

	public void setSenderCode(String senderCode) {
		this.senderCode = senderCode;
	}

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public String getMsgUniqueKey() {
		return msgUniqueKey;
	}

	public void setMsgUniqueKey(String msgUniqueKey) {
		this.msgUniqueKey = msgUniqueKey;
	}

	public String getDbIn() {
		return dbIn;
	}

	public void setDbIn(String dbIn) {
		this.dbIn = dbIn;
	}
}
