/*
 * Experiment contract: apply to a set, toggle enabled state with a seen set, expose config and
 * rules, and serialize to JSON.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public interface Experiment {
	
	void applyTo(Set<Experiment> experiments);
	ViewState getConfig();
	void setEnabled(boolean enabled, Set<Experiment> seen);
	List<AttributeMap> getRules();
	JSONObject toJson() throws JSONException;

}
