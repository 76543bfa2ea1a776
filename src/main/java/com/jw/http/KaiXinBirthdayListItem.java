/*
 * One friend's birthday entry; the widget uses only name, picture, time and description.
 */
package com.jw.http;

public class KaiXinBirthdayListItem {
	public String flogo;
	public String smid;
	public String fuid;
	public String fname;
	public String bday;
	public String description;
	public boolean presentSent;
	public String ctime;
}
