/*
 * A name-value pair used as a request parameter for HttpClientManager calls.
 */
package com.talvirex.mobile.socialengine.connection;

import org.apache.http.message.BasicNameValuePair;

public class Param extends BasicNameValuePair {

	public Param(String name, String value) {
		super(name, value);
	}
}
