/*
 * Fuel volume, cost and state attached to a Document as strings; JSON keys not listed here are
 * ignored.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentJsonFields implements Serializable {
	public String fuel_volume;
	public String fuel_cost;
	public String state;
	
	public DocumentJsonFields() {
		super();
	}

}
