/*
 * One platform entry from the settings; the constructor parses its string fields, and entries sort
 * naturally by sort id.
 */
package com.talvirex.mobile.socialengine.common.settings;

/**
 * 配置文件中的一个平台，按 sortId 排序
 */
public class CustomerLogo implements Comparable<CustomerLogo> {

	public int mSortId;
	public String mLogo;
	public String mDescription;
	public int mAppId;
	public boolean mEnable;

	public CustomerLogo(String sortId, String logo, String description, String appId, String enable) {
		// sortId and appId are trimmed and then parsed, so a non-numeric value throws
		// NumberFormatException.
		mSortId = Integer.parseInt(sortId.trim());
		mLogo = logo;
		mDescription = description;
		mAppId = Integer.parseInt(appId.trim());
		// Only the exact string "1" enables the entry; null or "true" gives false.
		mEnable = "1".equals(enable);
	}

	@Override
	public int compareTo(CustomerLogo another) {
		// Ascending by mSortId: 2 sorts before 5 because 2 - 5 is negative.
		return mSortId - another.mSortId;
	}
}
