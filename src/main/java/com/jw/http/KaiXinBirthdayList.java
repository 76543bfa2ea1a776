/*
 * Collects the birthday entries that a birthday list read fills in.
 */
package com.jw.http;

import java.util.Vector;

public class KaiXinBirthdayList {
	public Vector items = new Vector();
}
