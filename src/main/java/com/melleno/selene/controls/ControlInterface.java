/*
 * Declares the contract a control offers its host: config lookups with defaults, config
 * validation, and the ways a control ends (accept, error, close or cancel), followed by cleanup
 * and destroy.
 */
package com.melleno.selene.controls;

import org.json.JSONObject;

public interface ControlInterface
{
    public JSONObject getConfig();
    public String getConfigString(String key, String defaultValue);
    public int getConfigInteger(String key, int defaultValue);
    public boolean getConfigBoolean(String key, boolean defaultValue);
    public boolean validateConfig();
    public void accept(JSONObject returnValue);
    public void error(JSONObject returnValue);
    public void close(String returnValueString);
    public void cancel();
    public void cleanup();
    public void onDestroy();
}
