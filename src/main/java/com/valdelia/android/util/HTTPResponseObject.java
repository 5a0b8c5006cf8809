/*
 * Holds the status code, body text and length that HTTPConnection fills in after each request.
 */
package com.valdelia.android.util;

public class HTTPResponseObject {
    public String response = null;
    public int statusCode = 0;
    public int contentLength = 0;
}
