/*
 * Serializable data holder with public rate-limit counters, follower and status counts, and
 * profile strings. It has no logic, and unset ints read as zero.
 */
package com.talvirex.mobile.socialengine.model;

import java.io.Serializable;

public class Attribute implements Serializable{
	private static final long serialVersionUID = -584519510347710619L;
	public int rateLimitLimit;
	public int rateLimitRemaining;
	public int rateLimitReset;
	public int followersCount;
	public int friendsCount;
	public int favouritesCount;
	public int statusesCount;
	public String domain;
	public String verifiedReason;
	public String location;
	public int onlineStatus;
	public String remark;
	public String mainurl;
	public String tinyurl;
	public String weihao;
}
