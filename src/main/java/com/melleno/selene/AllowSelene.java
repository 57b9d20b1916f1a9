package com.melleno.selene;

import android.net.Uri;
import android.util.Log;

import org.apache.cordova.AllowList;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class AllowSelene extends CordovaPlugin
{
    // What the core allows (SetWhiteList, AddWhiteListAccess) holds for the app's whole run:
    // Cordova creates its plugins afresh with every page load.
    static final AllowList s_navigations = new AllowList();
    static final AllowList s_requests = new AllowList();

    public AllowSelene()
    {
        Log.d("AllowSelene", "AllowSelene Constructor");
    }

    /**
     * Always returns false because this plugin exposes no actions.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        // its not supported, we're supposed to be included as an allow navigation/request plugin
        Log.e("AllowSelene", "execute not supported");
        return false;
    }

    /**
     * Returning null leaves the decision to other plugins and the app's own allow list rather than
     * denying outright.
     */
    @Override
    public Boolean shouldAllowRequest(String url)
    {
        // The service's own host, matched on the parsed URL, not on the string's start.
        Uri uri = Uri.parse(url);
        if ("https".equals(uri.getScheme()) && "app.service.example".equals(uri.getHost()))
        {
            return true;
        }

        if (s_requests.isUrlAllowListed(url) || s_navigations.isUrlAllowListed(url))
        {
            return true;
        }

        return null;
    }

    @Override
    public Boolean shouldAllowNavigation(String url)
    {
        Uri uri = Uri.parse(url);
        if ("https".equals(uri.getScheme()) && "app.service.example".equals(uri.getHost()))
        {
            return true;
        }
        if (s_navigations.isUrlAllowListed(url))
        {
            return true;
        }
        return null;
    }
}
