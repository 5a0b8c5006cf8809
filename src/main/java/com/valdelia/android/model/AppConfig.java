/*
 * Plain data holder that Jackson fills from JSON, ignoring unknown properties; its public fields
 * keep the JSON key names unchanged, and Serializable allows Java serialization of the whole
 * object.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown=true)
public class AppConfig implements Serializable {
    public String server_time;
    public String request_time;

    public String fmcsa_guidance_url;
    public String pdf_template_url;
    public String pdf_template_digest;

    public String force_upgrade_on;

    public int message_poll_interval;
    public int max_location_interval;
    public int cached_location_ttl;
    
    /**
     * Kept as a mapped field although marked deprecated.
     */
    @Deprecated
    public int cached_location_max_distance;
}
