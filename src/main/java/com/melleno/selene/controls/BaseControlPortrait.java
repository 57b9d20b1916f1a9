/*
 * Subclass of BaseControl that only records app-start trace timings under its own class name
 * before each lifecycle step, then leaves all other behaviour to BaseControl.
 */
package com.melleno.selene.controls;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class BaseControlPortrait extends BaseControl
{
    public void onCreate(Bundle b)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("com.melleno.selene.controls.BaseControlPortrait");
        // BaseControl.onCreate records its own class name again inside this call.
        super.onCreate(b);
    }

    protected void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("com.melleno.selene.controls.BaseControlPortrait");
        super.onResume();
    }

    protected void onStart()
    {
        AppStartTrace.setLauncherActivityOnStartTime("com.melleno.selene.controls.BaseControlPortrait");
        super.onStart();
    }
}
