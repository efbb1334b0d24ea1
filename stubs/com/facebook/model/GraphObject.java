/* Stand-in for the Facebook SDK's GraphObject: an object of the Graph stand-in's answer. */
package com.facebook.model;

import org.json.JSONObject;

/**
 * Only getInnerJSONObject here; the SDK's GraphObject also has getProperty, asMap and cast.
 */
public interface GraphObject {
    JSONObject getInnerJSONObject();
}
