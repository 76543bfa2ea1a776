/*
 * Collects the notices that a message read fills in, as DynamicItem rows.
 */
package com.jw.http;

import java.util.Vector;

public class KaiXinMessage {
	public Vector notices = new Vector();
}
