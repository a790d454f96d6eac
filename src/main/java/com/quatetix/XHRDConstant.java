/*
 * Fixed strings: the server base that Update puts before its version request, and a files
 * directory.
 */
package com.quatetix;

public class XHRDConstant {

	public static final String XHRD_BOSSURL = "http://update.example:7001/web/";
	public static final String XHRD_FILESPATH = "/data/data/com.quatetix/files/";
}
