package com.jw.http;

/**
 * One notice: a message type and how many of it there are.
 */
public class KaiXinMessageItem {
	public int mType;
	public int num;
}
