/*
 * Plain holder for a token, one UserInfo and a list of friend ids.
 */
package com.talvirex.mobile.socialengine.model;

import java.util.List;

public class SnsProfile {
	public String token;
	public UserInfo account;
	public List<String> friendIds;
}
