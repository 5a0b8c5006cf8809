/*
 * A defect record with an area, a category and notes; it can be built empty for JSON, copied from
 * another defect, or attached to a parent id.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Defect extends BaseModel implements Serializable {

	public String area;
	
	public static final String AREA_TRACTOR = "tractor";
	public static final String AREA_TRAILER = "trailer";
	
	public String category;
	public String notes;
	
	// Empty constructor for JSON processor
	public Defect() {
		super();
	}

	//Copy constructor
	public Defect(Defect d) {
		super(d);
		area = d.area;
		category = d.category;
		notes = d.notes;
	}
	
	public Defect(String parent_id) {
		super(parent_id);
	}
	
	/**
	 * Joins area and category with a colon, e.g. "tractor:brakes"; notes and id play no part in
	 * the string.
	 */
	public String equivalency_string() {
		return String.format("%s:%s", area, category);
	}
	
	public String toString() {
		String str = get_object_type();
		str += "  " + area;
		str += "  " + category;
		str += "  " + notes;
		
		str += "  " + id;
		str += "  " + sync_status;
			
		return str;
		
	}
	
	
}
