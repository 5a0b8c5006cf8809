/*
 * Single-method hook handed a list of response id strings together with the HTTPResponseObject.
 */
package com.valdelia.android.api;

import com.valdelia.android.util.HTTPResponseObject;

import java.util.List;

public interface APIPostELDMessageDataCallback {
    public void callback(List<String> responseIds, HTTPResponseObject response);
}
