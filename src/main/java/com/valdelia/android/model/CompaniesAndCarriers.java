/*
 * Jackson-mapped wrapper pairing a list of Company objects with a list of Carrier objects; unknown
 * properties are ignored.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown=true)
public class CompaniesAndCarriers implements Serializable {
    public List<Company> companies;
    public List<Carrier> carriers;
}
