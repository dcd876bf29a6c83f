/*
 * Plain holder for update details: a description, a version name, an integer versionCode and a
 * download url. All fields stay null or 0 until set.
 */
package com.dorsarel.autoupgrade;

/**
 * 服务器端返回的更新信息
 */
public class UpdataInfo {
	private String description;
	private String version;
	private int versionCode;
	private String url;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
