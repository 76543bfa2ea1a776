/*
 * Collects the news entries that a news read fills in, as KaiXinNewsItem objects.
 */
package com.jw.http;

import java.util.Vector;

public class KaiXinNews {
	public Vector news = new Vector();
}
