/*
 * A stored document whose filename and data travel in JSON as one two-element "document" array,
 * which the getter and setter below map to doc_filename and doc_data.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Document extends BaseModel implements Serializable {

	public String local_url;
	public String public_url;
	public String category;
	public String ref_no;
	public String notes;
	
	public String doc_data;
	public DocumentJsonFields doc_json_fields;

	public String doc_filename;
	public String doc_date;

	@JsonGetter("document")
	public String[] getDocument() {
		// Index 0 holds the filename and index 1 the data; either may be null.
		String[] retVal = new String[2];
		retVal[0] = doc_filename;
		retVal[1] = doc_data;
		
		return retVal;
	}
	
	@JsonSetter("document")
	public void setDocument(String[] document_array) {
		// Short arrays are accepted: ["a.pdf"] sets only doc_filename and leaves doc_data as it
		// was, while a null or empty array changes nothing.
		if (document_array != null && document_array.length > 0)
			doc_filename = document_array[0];
		if (document_array != null && document_array.length > 1)
			doc_data = document_array[1];
	}
	
	public String toString() {
		String str = get_object_type();
		str += "  " + offline_id;
		str += "  " + doc_date;
		str += "  " + category;
		str += "  " + doc_filename;
		str += "  " + local_url;
		return str;
	}
	
}
