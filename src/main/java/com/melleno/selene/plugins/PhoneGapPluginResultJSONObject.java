/*
 * Lets a ready-made JSON string stand where a JSONObject is expected: toString returns the stored
 * text unchanged.
 */
package com.melleno.selene.plugins;

import org.json.JSONObject;

class PhoneGapPluginResultJSONObject extends JSONObject {
    String m_json;

    public PhoneGapPluginResultJSONObject(String js) {
        m_json = js;
    }

    @Override
    public String toString() {
        return m_json;
    }
}
