/*
 * One news entry; fuid matching the session uid marks the user's own status.
 */
package com.jw.http;

public class KaiXinNewsItem {
	public String fuid;
	public String fname;
	public String flogo;
	public int nType;
	public String intro;
	public String ctime;
}
