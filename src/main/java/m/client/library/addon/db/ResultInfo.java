package m.client.library.addon.db;

/**
 * The outcome of a LocalDb call on a database file: its status ("SUCCESS" or "FAIL") with an error,
 * or the file's path, alias, full path (source) and name.
 */
public class ResultInfo {

	private String status;
	private String error;
	private String path;
	private String alias;
	private String source;
	private String name;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The result string of the older wnLocalDb* functions, which put this object under "status":
	 * "SUCCESS", or the error of a failed call.
	 */
	@Override
	public String toString() {
		return "SUCCESS".equals(status) ? status : error;
	}
}
