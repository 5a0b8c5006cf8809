/*
 * Single-method hook handed a map from string keys to BaseModel instances, together with the
 * HTTPResponseObject.
 */
package com.valdelia.android.api;

import com.valdelia.android.model.BaseModel;
import com.valdelia.android.util.HTTPResponseObject;

import java.util.Map;

public interface APIPostLogDataCallback {
    public void callback(Map<String, BaseModel> newModels, HTTPResponseObject response);
}
