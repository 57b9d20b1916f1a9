/*
 * A modal alert built from a JSON config holding a title, a message, an icon code and one to three
 * button labels. The config is checked when the view is attached to a window. A valid config shows
 * the dialog, and an invalid one ends the control with an error. Pressing a button reports that
 * button's index in the config array through accept.
 */
package com.melleno.selene.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.melleno.selene.DefaultActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageBox extends BaseView
{
    private static final int MODULE = 100001;

    private String  m_title;
    private String  m_message;
    private String  m_button0;
    private String  m_button1;
    private String  m_button2;
    private int   m_icon;

    public MessageBox(Context context, JSONObject config, String id)
    {
        super(context, config, id);
        m_title = null;
        m_message = null;
        m_button0 = null;
        m_button1 = null;
        m_button2 = null;
        m_icon = 0;
        m_context = (DefaultActivity) context;
    }


    private void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setMessage(m_message);
        builder.setTitle(m_title);
        // Back and outside taps cannot dismiss the dialog, so every ending goes through one of the
        // buttons.
        builder.setCancelable(false);

        // Positive, neutral and negative map to array indexes 0, 1 and 2. The index reported is
        // the label's position in the config, not its position on screen.
        if (m_button0 != null )
            builder.setPositiveButton(m_button0, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                returnSuccess(0);
            }
        });
        if (m_button1 != null)
        builder.setNeutralButton(m_button1, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                returnSuccess(1);
            }
        });
        if (m_button2 != null)
        builder.setNegativeButton(m_button2, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                returnSuccess(2);
            }
        });

        // Codes 1 to 3 pick a platform icon. 0, or any other value, leaves the dialog with no
        // icon.
        switch(m_icon)
        {
            case    0: break;                                                                                               // None
            case    1: builder.setIcon(android.R.drawable.ic_delete); break;                                                // Prohibited
            case    2: builder.setIcon(android.R.drawable.ic_dialog_alert); break;                                          // Warning
            case    3: builder.setIcon(android.R.drawable.ic_dialog_info); break;                                           // Information
        }

        AlertDialog alertBox = builder.create();

        alertBox.show();

    }

    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // An invalid config shows no dialog: the control ends with an error instead.
        if (validateConfig())
            show();
        else
            returnFailed("Invalid MessageBox config");
    }



    /**
     * Title, message, icon and buttons are all required, because a missing or mistyped key throws
     * a JSONException, which yields false. An empty array is also invalid. Only the first three
     * labels are used. For example, ["OK","Cancel"] sets m_button0 to OK, m_button1 to Cancel and
     * m_button2 to null.
     */
    public boolean validateConfig()
    {
        try
        {
            m_title = getConfig().getString("title");
            m_message = getConfig().getString("message");
            m_icon = getConfig().getInt("icon");

            JSONArray jButtons = getConfig().getJSONArray("buttons");

            if ( jButtons.length() == 0)
                return false;

            m_button0 = ( jButtons.length() > 0 ) ? jButtons.getString(0) : null;
            m_button1 = ( jButtons.length() > 1 ) ? jButtons.getString(1) : null;
            m_button2 = ( jButtons.length() > 2 ) ? jButtons.getString(2) : null;
        }
        catch(JSONException ex)
        {
            return false;
        }

        return true;
    }



    /**
     * index is an int, so the built text always parses. For example, index 1 gives {"result":1}.
     */
    public void returnSuccess(int index)
    {
        JSONObject returnValue = null;

        try
        {
            returnValue = new JSONObject("{ \"result\" : " + index + " }");
        } catch (JSONException e) {
        }

        accept(returnValue);
    }



    public void returnFailed(String errorMsg)
    {
        JSONObject returnValue = null;

        try
        {
            // quote escapes the message, so quotes or backslashes in it keep the JSON valid. For
            // example, bad "icon" becomes {"error":"bad \"icon\""}.
            returnValue = new JSONObject("{ \"error\" : " + JSONObject.quote(errorMsg) + " }");
        } catch (JSONException e) {
        }

        error(returnValue);
    }

    @Override
    public void cleanup() {
        // Only the activity reference is dropped. The dialog is not dismissed here.
        m_context = null;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public View getView() {
        // The control is its own view, and the dialog it shows is separate from it.
        return this;
    }

    @Override
    public void onPause() {
        // do nothing
    }

    @Override
    public void onResume() {
        // do nothing
    }

    @Override
    public void handleKeyEvent(KeyEvent event) {
        // No dispatch keys currently handled for message box
    }

    @Override
    public void onFinish(int result) {
        // Nothing required here
    }

}
