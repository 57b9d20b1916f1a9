/*
 * Full-screen view that shows an error title, message and optional details, and accepts on the
 * first touch down. validateConfig reads the texts, the colours and the "exit" and "isService"
 * flags from the config. onDraw lays the three blocks out from top to bottom, with sizes scaled to
 * the screen. When "exit" is set, the Cordova activity is finished too: at touch time for an app,
 * or in onDestroy when "isService" is true.
 */
package com.melleno.selene.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.melleno.selene.CogAndroidHelper;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorDialog extends BaseView implements android.view.View.OnTouchListener
{
    Context                m_context;
    Paint                  m_backgroundPaint;
    Paint                  m_textPaint;
    String                 m_title;
    /**
     * Boxed Booleans, but they always hold a value, set first by the constructor and then possibly
     * by the config.
     */
    Boolean                m_exit;
    Boolean                m_isService;
    String                 m_text;
    String                 m_details;
    int                    m_backColour;
    int                    m_textColour;


    public ErrorDialog(Context context)
    {
        super(context);

        m_backgroundPaint = new Paint();
        m_textPaint = new Paint();
        m_title = "";
        m_exit  = false;
        m_isService = false;
        m_text = "";
        m_details = "";
        m_backColour = Color.WHITE;
        m_textColour = Color.BLACK;

        m_context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnTouchListener(this);

        setBackgroundColor(m_backColour);

        m_backgroundPaint.setColor(m_backColour);
        m_backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        m_backgroundPaint.setStrokeWidth(10.0f);
        m_backgroundPaint.setColor(Color.WHITE);

        m_textPaint.setStyle(Paint.Style.FILL);
        m_textPaint.setStrokeWidth(1);
        m_textPaint.setColor(Color.BLACK);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Wraps text to maxWidth with a StaticLayout drawn with its origin moved to (x, y), and
     * returns the line count. Callers multiply that count by the text size to estimate the height
     * used and move down.
     */
    private int drawWrappedText(Canvas canvas, Paint paint, int x, int y, int maxWidth, String text)
    {
        // Create a StaticLayout instance.
        TextPaint textPaint = new TextPaint(paint);

        // bgColor paints behind the glyphs so they match the dialog background.
        textPaint.bgColor = m_backColour ;
        StaticLayout textLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, false);

        // Draw the text using a StaticLayout, because it handles wrapping
        canvas.save();
        canvas.translate(x,y);

        textLayout.draw(canvas);
        canvas.restore();
        return textLayout.getLineCount();

    }

    @Override
    public void onDraw(Canvas canvas)
    {
        // Text sizes come from the shorter side. Example: a 1080x1920 portrait view gives title
        // 77, text 54 and details 41 pixels (1080/14, /20, /26). A 1920x1080 landscape view uses
        // the height of 1080 and gets the same sizes, so the text does not grow when the screen is
        // rotated.
        int w = this.getWidth();
        int h = this.getHeight();

        // Size the text size so that the text will definitely fit
        // In particular we will make the text small in landscape
        int nUsableTitleHeight = w / 14;
        int nUsableTextHeight  = w / 20;
        int nUsableDetailsHeight = w / 26;

        if (h < w) // For the landscape mode we need to limit the size as well
        {
            nUsableTitleHeight = h / 14;
            nUsableTextHeight = h / 20;
            nUsableDetailsHeight = h / 26;
        }

        m_textPaint.setColor(m_textColour);
        m_backgroundPaint.setColor(m_backColour);

        canvas.drawRect(0, 0, w, h, m_backgroundPaint);

        int nUsableX = w / 2;
        int nUsableY = nUsableTitleHeight;
        m_textPaint.setTextSize(nUsableTitleHeight);
        m_textPaint.setTextAlign(Paint.Align.CENTER);
        // The title starts one title height down, and the wrap width leaves one title height of
        // margin. With two title lines at 77, the message begins at 77 + 154 + 154 = 385.
        nUsableY = nUsableY + drawWrappedText(canvas, m_textPaint, nUsableX, nUsableY, w - nUsableTitleHeight, m_title) * nUsableTitleHeight;
        nUsableY = nUsableY + nUsableTitleHeight * 2;

        m_textPaint.setTextSize(nUsableTextHeight);
        nUsableY = nUsableY + drawWrappedText(canvas, m_textPaint, nUsableX, nUsableY, w - nUsableTextHeight, m_text) * nUsableTextHeight;

        // The details get a gap of four of their own lines, are left-aligned and start half a
        // details height from the left edge.
        nUsableY = nUsableY + (nUsableDetailsHeight * 4);
        nUsableX = nUsableDetailsHeight / 2;
        m_textPaint.setTextAlign(Paint.Align.LEFT);
        m_textPaint.setTextSize(nUsableDetailsHeight);
        drawWrappedText(canvas, m_textPaint, nUsableX, nUsableY, w - nUsableDetailsHeight, m_details);
    }

    public void onDestroy()
    {
        // The service case finishes Cordova only here, after the activity is gone, whereas the app
        // case does it at touch time in onTouch.
        if (m_exit && m_isService)
        {
            Log.d("ErrorDialog","onDestroy Exiting cordova instance for service");
            CordovaActivity cordovaInstance = CogAndroidHelper.getCordovaInstance();
            if (cordovaInstance != null)
            {
                Log.d("ErrorDialog","onDestroy finishing cordova instance for service");
                cordovaInstance.finish();
            }
        }         
    }

    public void clear()
    {
    }

    public boolean validateConfig()
    {
        try
        {
            // title, text and exit are required; a missing or mistyped one fails validation, and
            // BaseControl then closes the activity with an error.
            m_title = getConfig().getString("title");
            m_text = getConfig().getString("text");
            m_exit = getConfig().getBoolean("exit");
        }
        catch (JSONException e)
        {
            return false;
        }

        try
        {
            // Colours are optional and default to white background and black text when absent or
            // malformed.
            m_backColour = Color.parseColor(getConfig().getString("backcolour"));
        }
        catch (JSONException | IllegalArgumentException e)
        {
            m_backColour = Color.WHITE;
        }

        try
        {
            m_textColour = Color.parseColor(getConfig().getString("textcolour"));
        }
        catch (JSONException | IllegalArgumentException e)
        {
            m_textColour = Color.BLACK;
        }

        try
        {
            // Optional; when absent, the details stay empty and the details block draws nothing.
            m_details = getConfig().getString("details");
        }
        catch (JSONException e)
        {
        }
        try
        {
            // Optional; stays false when absent or not a boolean.
            m_isService = getConfig().getBoolean("isService");
        }
        catch (JSONException e)
        {
        }

        return true;
    }

    public boolean onTouch(View v, MotionEvent event)
    {
        // Only the touch going down accepts; the rest of the same touch is consumed.
        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return true;
        Log.d("ErrorDialog","Exit handling start - isService = "+m_isService + " exit="+m_exit);
        // Runs before the Cordova activity is finished below, so the result is handed over first.
        this.accept(new JSONObject());
        if (m_exit && !m_isService)
        {
            CordovaActivity cordovaInstance = CogAndroidHelper.getCordovaInstance();
            if (cordovaInstance != null)
            {
                Log.d("ErrorDialog","finishing cordova instance for app");
                cordovaInstance.finish();
            }
        }
        Log.d("ErrorDialog","touch event handling done");

        // Consumes every touch event, so a single touch triggers accept once.
        return true;    
    }   
}
