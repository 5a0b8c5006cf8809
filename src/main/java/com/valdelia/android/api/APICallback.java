/*
 * Single-method hook through which a caller is handed an HTTPResponseObject.
 */
package com.valdelia.android.api;

import com.valdelia.android.util.HTTPResponseObject;

public interface APICallback {
	public void callback(HTTPResponseObject response);
}
