package com.melleno.selene;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/***
 * Define the interface which will be used by Selene JS to run native code.
 */
public class DispatchInterface {

    /**
     * Package-private: only code in this package can create the bridge.
     */
    DispatchInterface() {
    }

    /**
     * Called from JavaScript on a WebView background thread. Errors come back as JSON {"err": ...}
     * instead of being thrown.
     */
    @JavascriptInterface
    public String exec(int callbackId, String target, final String params, final String configs) {
        String result;

        // Params are passed as UTF-8 bytes, and the native result is decoded the same way. A null
        // params or result lands in the catch and is returned as an err object.
        try {
            // run the dispatch code in the native library.
            byte[] res = execNative(callbackId, target, params.getBytes("UTF-8"), configs);
            // construct the result string from the returned result.
            result = new String(res, "UTF-8");

        } catch (Exception ex) {
            // convert and return the exception as a string.
            result = "{\"err\":" + JSONObject.quote(ex.toString()) + "}";
        }

        // return the result to the caller.
        return result;
    }

    /**
     * Runs a dispatch request in the native library.
     *
     * @param callbackId callback identifier
     * @param target dispatch target
     * @param params raw parameters.
     * @param configs configuration information.
     * @return the UTF-8 encoded result.
     */
    public native byte [] execNative(
        int callbackId,
        String target,
        byte [] params,
        String configs);
}
