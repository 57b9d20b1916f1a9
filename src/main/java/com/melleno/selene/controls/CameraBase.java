package com.melleno.selene.controls;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.util.Collections;

/**
 * Base of the camera controls: the picture goes to the temporary file the caller names, and the
 * control returns that file's name when it finishes with RESULT_OK.
 */
public abstract class CameraBase extends BaseView
{
    protected String tempFilename;

    public CameraBase(Context context, JSONObject config, String tempImageFilename)
    {
        // The temporary file name also serves as the control's id, so the core receives results
        // under that name.
        super(context, config, tempImageFilename);
        tempFilename = tempImageFilename;
    }

    /**
     * Removes any picture left from an earlier capture, so that only a new one is returned.
     */
    public void init()
    {
        // A missing file is fine here; the result of delete is not checked.
        new File(tempFilename).delete();
    }

    public void returnFailed(String errorMsg)
    {
        error(new JSONObject(Collections.singletonMap("error", errorMsg)));
    }

    @Override
    public void onFinish(int resultCode)
    {
        if (resultCode != Activity.RESULT_OK)
            cancel();
        else if (!new File(tempFilename).exists())
            returnFailed("No picture was taken");
        else
            accept(new JSONObject(Collections.singletonMap("filename", tempFilename)));
    }
}
