/*
 * Jackson-mapped reply to a message authentication call, carrying an identity token and a result
 * flag that defaults to false.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageAuth extends BaseModel {
    public String identity_token;
    public boolean result = false;
}
