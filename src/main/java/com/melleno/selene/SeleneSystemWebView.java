package com.melleno.selene;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.melleno.selene.annotations.CogFunc;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Cordova's system web view, with the keyboard's predictive text turned off except in the web
 * fields the core names through AddPredictiveField.
 */
public class SeleneSystemWebView extends SystemWebView
{
    // the names of the fields that keep predictive text, and the field being edited.
    private static final Set<String> s_predictiveFields = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Written by SetCurrentField and read when the keyboard connects, so the latest name must be
     * visible across threads.
     */
    private static volatile String s_currentField = "";

    public SeleneSystemWebView(Context context)
    {
        super(context);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs)
    {
        // Super has to run first because it fills outAttrs. The flag is then added to what it set.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Only text-class inputs lose suggestions; number, phone and date fields keep their own
        // keyboards. No field can be added under an empty name, so until the page reports a field,
        // predictive text stays off.
        if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT && !s_predictiveFields.contains(s_currentField))
            outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        return connection;
    }

    /**
     * Lets the named field keep predictive text. Returns false without a name.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "controlName")
    public static boolean AddPredictiveField(JSONArray args)
    {
        String controlName = args.optString(0);
        if (controlName.isEmpty())
            return false;
        s_predictiveFields.add(controlName);
        return true;
    }

    /**
     * Names the field being edited. The keyboard usually connects before the page reports the
     * field, so on a change the input is restarted to pick up the field's setting. Returns false
     * without a name.
     */
    @CogFunc(affinity = CogFunc.Affinity.APP, args = "controlName")
    public static boolean SetCurrentField(JSONArray args)
    {
        String controlName = args.optString(0);
        if (controlName.isEmpty())
            return false;
        // Restarting only on a change avoids resetting the keyboard each time the page reports the
        // same field again.
        if (!controlName.equals(s_currentField))
        {
            s_currentField = controlName;
            final DefaultActivity activity = CogAndroidHelper.getCordovaInstance();
            // Without an activity or web view the name is still recorded and takes effect at the
            // next connection.
            if (activity != null && activity.getAppView() != null)
            {
                // restartInput acts on the view, so it is posted to the UI thread whichever thread
                // the core calls from.
                activity.runOnUiThread(() ->
                {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.restartInput(activity.getAppView().getView());
                });
            }
        }
        return true;
    }

    /**
     * Cordova's system engine using a SeleneSystemWebView, with DispatchInterface exposed to the
     * page's script as "DispatchInterface".
     */
    public static class SeleneSystemWebViewEngine extends SystemWebViewEngine
    {
        public SeleneSystemWebViewEngine(Context context, CordovaPreferences preferences)
        {
            super(new SeleneSystemWebView(context), preferences);
            // webView is the view handed to super, so the interface is on the SeleneSystemWebView.
            webView.addJavascriptInterface(new DispatchInterface(), "DispatchInterface");
        }
    }
}
