package com.melleno.selene.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melleno.selene.CLogger;
import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.DefaultActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * The view of a native control, for either of its two hosts. DefaultActivity lays a control made
 * through the (Context, JSONObject, String) constructor over the web view; its result goes to the
 * core under the control's id, and the control is then destroyed and removed. BaseControl shows a
 * control made through the (Context) constructor as its content; its result is handed to
 * BaseControl, which reports it when the activity finishes.
 */
public abstract class BaseView extends FrameLayout implements ControlInterface
{
    // the core function that takes a laid-over control's result: id, outcome and data.
    private static final String RESULT_FUNC = "NativeControlResult";

    // the hosting DefaultActivity; null under BaseControl.
    protected DefaultActivity m_context;
    // the id the core knows the control by.
    protected String m_id;
    private JSONObject m_config;
    // set once a laid-over control has handed over its result, so it is reported only once.
    private boolean m_closed = false;

    protected BaseView(Context context, JSONObject config, String id)
    {
        super(context);
        m_context = (context instanceof DefaultActivity) ? (DefaultActivity) context : null;
        // A null config becomes empty, so the getConfig helpers fall back to their defaults
        // instead of failing.
        m_config = (config != null) ? config : new JSONObject();
        m_id = id;
        // Controls draw themselves in onDraw, which a ViewGroup otherwise skips.
        setWillNotDraw(false);
    }

    protected BaseView(Context context)
    {
        // Valid only when the context is a BaseControl; any other context throws
        // ClassCastException here.
        this(context, ((BaseControl) context).getConfig(), ((BaseControl) context).getId());
    }

    /**
     * Makes a laid-over control through its (Context, JSONObject, String) constructor. Returns
     * null when that fails, or when the control closed itself while being made.
     */
    public static BaseView getInstance(Class<? extends BaseView> controlClass, DefaultActivity activity, JSONObject props, String id)
    {
        try
        {
            BaseView view = controlClass.getConstructor(Context.class, JSONObject.class, String.class).newInstance(activity, props, id);
            // A constructor may end the control itself. end has then already reported the result
            // and removed the control, so the object is not handed out.
            return view.m_closed ? null : view;
        }
        catch (Exception e)
        {
            // Constructor exceptions arrive here wrapped by reflection, along with a missing
            // constructor.
            CLogger.LogStackTrace(0, "BaseView::getInstance - failed to create " + controlClass.getName(), e);
            return null;
        }
    }

    public JSONObject getConfig()
    {
        return m_config;
    }

    public String getConfigString(String key, String defaultValue)
    {
        return m_config.optString(key, defaultValue);
    }

    public int getConfigInteger(String key, int defaultValue)
    {
        return m_config.optInt(key, defaultValue);
    }

    public boolean getConfigBoolean(String key, boolean defaultValue)
    {
        return m_config.optBoolean(key, defaultValue);
    }

    public boolean validateConfig()
    {
        return true;
    }

    public void accept(JSONObject returnValue)
    {
        // BaseControl receives the data before end calls setResult and finish, so the result it
        // reports includes it.
        if (getContext() instanceof BaseControl)
            ((BaseControl) getContext()).success(returnValue);
        end("success", returnValue);
    }

    public void error(JSONObject returnValue)
    {
        if (getContext() instanceof BaseControl)
            ((BaseControl) getContext()).error(returnValue);
        end("error", returnValue);
    }

    /**
     * Ends the control with the message as its error, as BaseControl's own close does.
     */
    public void close(String returnValueString)
    {
        // The message goes under "error", so close("timeout") reports {"error":"timeout"}.
        error(new JSONObject(Collections.singletonMap("error", returnValueString)));
    }

    public void cancel()
    {
        // Nothing is handed to BaseControl, so it reports only the cancelled result.
        end("cancel", null);
    }

    /**
     * Under BaseControl the activity finishes and reports what accept or error gave it (nothing
     * means cancelled). A laid-over control reports to the core, then is destroyed and removed.
     */
    private void end(String outcome, JSONObject data)
    {
        if (getContext() instanceof BaseControl)
        {
            BaseControl control = (BaseControl) getContext();
            // Every outcome except success maps to RESULT_CANCELED; error and cancel differ only
            // in the data passed beforehand.
            control.setResult(outcome.equals("success") ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            control.finish();
            return;
        }

        // A laid-over control reports once; a second accept, error or cancel does nothing.
        if (m_closed)
            return;
        m_closed = true;
        // The arguments go in the order RESULT_FUNC expects: id, outcome, then data as JSON text.
        result(outcome, (data != null) ? data.toString() : null, m_id);
        onDestroy();
        ((DefaultActivity) getContext()).removeNativeControl();
    }

    /**
     * Reports success to the core while the control stays up.
     */
    protected void successCallback(String data, String id)
    {
        // This does not close the control, so it may be called repeatedly and end still reports
        // later.
        result("success", data, id);
    }

    private static void result(String outcome, String data, String id)
    {
        CogAndroidHelper.runNativeFunc(RESULT_FUNC, new JSONArray().put(id).put(outcome).put(data));
    }

    /**
     * The back key: cancels unless the control asks the user first.
     */
    public void userClose()
    {
        cancel();
    }

    /**
     * The view DefaultActivity lays over the web view.
     */
    public View getView()
    {
        // A subclass may return another view to be laid over instead.
        return this;
    }

    public void handleKeyEvent(KeyEvent event)
    {
    }

    /**
     * The result of an activity the control started with request code 100.
     */
    public void onFinish(int resultCode)
    {
    }

    public void onPause()
    {
    }

    public void onResume()
    {
    }

    public void cleanup()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * Whether the control manages the window itself; otherwise BaseControl makes it full screen
     * without a title.
     */
    public boolean handleWindow()
    {
        return false;
    }

    // whether BaseControl should cancel the control when the activity stops.
    public boolean shouldDispose()
    {
        return false;
    }

    // the state BaseControl saves when the activity may be recreated; null saves nothing.
    public JSONObject saveData() throws JSONException
    {
        return null;
    }

    public void loadData(JSONObject data)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
