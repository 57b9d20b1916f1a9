/*
 * Hosts a single BaseView inside an Android activity and reports its outcome back to native code.
 * onCreate reads the launch intent's "id", the "config" JSON and the "class" name, builds the view
 * by reflection through its Context constructor, restores saved view data, validates the config
 * and then shows the view. The view reports through success or error. When the activity is
 * finishing, onDestroy adds the config as "_config" to the stored JSON and passes it to the
 * matching native callback, or calls cancelCallback when neither was set. A static reference to
 * the live instance backs getActivityActive and requestFinish.
 */
package com.melleno.selene.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.melleno.selene.CLogger;
import com.google.firebase.perf.metrics.AppStartTrace;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;

public class BaseControl extends Activity
{
    private BaseView m_view;
    /**
     * Most recently created instance. It is set at the start of onCreate and cleared in onDestroy
     * or requestFinish, so non-null means a control is live.
     */
    private static BaseControl m_control;
    private String m_id;
    private JSONObject m_config;
    private JSONObject m_successData;
    private JSONObject m_errorData;

    public static boolean getActivityActive()
    {

        return m_control != null;

    }

    public String getId()
    {
        return m_id;
    }

    private void setConfig(String config) throws JSONException
    {
        m_config = new JSONObject(config);
    }

    public final JSONObject getConfig()
    {
        return m_config;

    }

    public void onCreate(Bundle b)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("com.melleno.selene.controls.BaseControl");

        super.onCreate(b);

        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onCreate");

        // Registered before any validation, so even a launch that fails below counts as active
        // until its onDestroy runs.
        m_control = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            // close records the error and finishes the activity; onDestroy then hands the error to
            // errorCallback, with m_id possibly still null.
            close("Failed to load bundle");
            return;
        }

        String id = bundle.getString("id");
        if (id != null)
        {
            m_id = id;
            CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onCreate - Got id from bundle =" + m_id);
        }

        String config = bundle.getString("config");
        if (config != null)
        {
            try
            {
                setConfig(config);
            }
            catch (JSONException e)
            {
                close("Failed to parse config: " + e.getMessage());
                return;
            }
        }

        String cls = bundle.getString("class");
        if (cls == null || cls.isEmpty())
        {
            close("Failed to find View Class program id in bundle");
            return;
        }

        try
        {
            // The class must be a BaseView subclass with a public constructor taking a Context. A
            // missing class, an absent constructor or a failed cast all land in the catch and
            // close the activity.
            Class<?> c = Class.forName(cls);
            Constructor ctr = c.getConstructor(Context.class);
            m_view = (BaseView) ctr.newInstance(this);
        }
        catch (Exception e)
        {
            close("Failed to create: " + cls + ": " + e.getMessage());
            return;
        }

        boolean handleWindow = m_view.handleWindow();

        // b is non-null only when the activity is recreated from saved state. The saved "id" then
        // overrides the intent's, and "Data" is whatever onSaveInstanceState wrote. Malformed
        // saved "Data" is ignored, and the view keeps its fresh state.
        if (b != null)
        {
            // Restore the id and view data when the activity is recreated

            try
            {
                String ds = b.getString("id");
                if (ds != null)
                {
                    m_id = ds;
                    CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onCreate - Got id from saved instance state =" + m_id);
                }
                ds = b.getString("Data");
                if (ds != null)
                {
                    JSONObject saved_data = new JSONObject(ds);
                    m_view.loadData(saved_data);
                }
            }
            catch (JSONException e)
            {
            }
        }

        // Window features must be requested before setContentView, which is why this runs before
        // the view is attached below. Views that return true from handleWindow manage the window
        // themselves.
        if (!handleWindow)
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Validation runs after the restore, so a view can check state loaded from saved data as
        // well as from the config.
        if (!m_view.validateConfig())
        {
            close("Failed configuration validation for: " + cls);
            return;

        }

        setContentView(m_view);
        m_view.requestFocus();

    }

    protected void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);
        if (m_view != null)
        {
            try
            {
                JSONObject data = m_view.saveData();
                // The id is saved only together with view data, so a view whose saveData returns
                // null falls back to the intent's id when recreated.
                if (data != null)
                {
                    // Add the data and id to the bundle
                    b.putString("Data", data.toString());
                    b.putString("id", m_id);
                }

            }
            catch (JSONException e)
            {
            }
        }
    }

    protected void onActivityResult(int reqCode, int resCode, Intent data)
    {
        if (m_view != null)
        {
            m_view.onActivityResult(reqCode, resCode, data);
        }
    }

    /**
     * Overwrites any error the view set earlier. RESULT_CANCELED plus finish leads onDestroy to
     * report this message through errorCallback.
     */
    private void close(String m)
    {
        try
        {
            m_errorData = new JSONObject().put("error", m);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        setResult(Activity.RESULT_CANCELED);
        finish();
        }

    /**
     * Only stored; nothing is reported until onDestroy runs while finishing. Success takes
     * precedence over error there when both are set.
     */
    public final void success(JSONObject data)
    {
        m_successData = data;
    }

    public final void error(JSONObject data)
    {
        m_errorData = data;
    }

    protected void onDestroy()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onDestroy - " + m_id);
        super.onDestroy();

        // Cleared before the isFinishing check so the static reference is dropped even for
        // configuration-change recreation, but only while it is this instance: a newer control
        // created before this one's onDestroy stays registered.
        if (m_control == this)
            m_control = null;

        // On recreation for a configuration change, no callback is made and the view is not
        // cleaned up; only a real finish reports a result.
        if (!isFinishing())
            return;

        if (m_view != null)
            m_view.cleanup();

        if (m_successData != null)
        {
            try
            {
                // When no config was given, m_config is null, and org.json's put with a null value
                // leaves no "_config" key.
                m_successData.put("_config", m_config);
            }
            catch (JSONException e)
            {
            }

            successCallback(m_successData.toString(), m_id);
        }
        else
        if (m_errorData != null)
        {
            try
            {
                m_errorData.put("_config", m_config);
            }
            catch (JSONException e)
            {
            }

            errorCallback(m_errorData.toString(), m_id);
        }
        else
            cancelCallback();

        // The view's onDestroy runs after the native callback, so any work it does there follows
        // the report.
        if (m_view != null)
            m_view.onDestroy();
    }

    protected void onPause()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onPause");
        super.onPause();
    }

    protected void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("com.melleno.selene.controls.BaseControl");

        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onResume");
        super.onResume();
    }

    public void onLowMemory()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onLowMemory");
        super.onLowMemory();
    }

    protected void onRestart()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onRestart");
        super.onRestart();
    }

    protected void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime("com.melleno.selene.controls.BaseControl");

        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onStart");
        super.onStart();
    }

    protected void onStop()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::onStop");

        super.onStop();

        if (m_view != null)
        {
            // A view that asks to be disposed ends the activity once it is no longer visible;
            // unless success or error was set, onDestroy then calls cancelCallback.
            if (m_view.shouldDispose())
            {
                CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::Disposed");
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * Finishes the live control from anywhere. Clearing m_control here makes getActivityActive
     * report false at once, before onDestroy runs.
     */
    public static void requestFinish()
    {
        CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::requestFinish");
        if (m_control != null)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "BaseControl::Calling finish");
            m_control.finish();
            m_control = null;
        }
    }

    /**
     * Implemented in native code; data is the JSON text and id is the value from the launch intent
     * or from saved state.
     */
    private native void successCallback(String data, String id);

    private native void errorCallback(String data, String id);

    private native void cancelCallback();
}
