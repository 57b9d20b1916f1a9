/*
 * Shows a full-screen dialog drawn directly on a canvas, configured from JSON, with one or two
 * buttons whose press reports a result through accept. validateConfig fills the strings and
 * colours from the config. onDraw stacks title, text and details in shrinking sizes, then
 * drawButtons paints the bottom strip, and onTouch maps a press there to accept or cancel, acting
 * on release. A receiver registered in the constructor reacts to the validate-network broadcast by
 * checking ten seconds later, through the native networkCallback, and closes "radio" dialogs with
 * result 1 when it returns true. cleanup must run to unregister that receiver.
 */
package com.melleno.selene.controls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.melleno.selene.CLogger;
import com.melleno.selene.CogAndroidHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class RestartRadioDialog extends BaseView implements View.OnTouchListener {
	private static final int BUTTON_MARGIN = 4;

    Paint			m_backgroundPaint = new Paint();
    Paint			m_textPaint = new Paint();
    Paint			m_buttonPaint = new Paint();
    Paint           m_okayPaint = new Paint();
    Paint           m_cancelPaint = new Paint();

	String m_type = "", m_title = "", m_text = "", m_details = "";
    String m_okay = "";
    String m_cancel = "";

	boolean m_cancelling = false;
	boolean m_accepting  = false;

	int m_backColour = Color.BLUE;
	int m_textColour = Color.WHITE;

	NetworkReceiver m_netrecv;
	/**
	 * Each broadcast schedules run on the main looper, so run and the dialog calls it makes happen
	 * on the UI thread; repeated broadcasts each queue their own check.
	 */
	protected class NetworkReceiver extends BroadcastReceiver implements Runnable
	{
		private RestartRadioDialog restartRadioDialog = null;
		private Handler handler = new Handler(Looper.getMainLooper());

		public NetworkReceiver(RestartRadioDialog restartRadioDialog){
			this.restartRadioDialog = restartRadioDialog;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			CLogger.Log(CLogger.LOG_INFO, 0, "Post delayed for restart radio dialog");

			handler.postDelayed(this, 10000);
		}

		@Override
		public void run() {
			CLogger.Log(CLogger.LOG_INFO, 0, "Check restart radio dialog is running");
			String strType = restartRadioDialog.Type();
			// Only "radio" dialogs react; any other type returns before the native call.
			if(strType.equals("radio") == false) {
				CLogger.Log(CLogger.LOG_INFO, 0, "Restart radio dialog is NOT running");
				return;
			}
			// A true result closes the dialog through cancelDialog, which reports result 1.
			boolean bRes = restartRadioDialog.networkCallback();
			if(bRes == true) {
				//passed
				restartRadioDialog.cancelDialog();
			}
		}
	}

	Context m_context;

	public RestartRadioDialog(Context context, JSONObject config, String id)
	{
		super(context, config, id);
		setFocusable(true);
		setFocusableInTouchMode(true);
        setOnTouchListener(this);

		setBackgroundColor(m_backColour);

		m_backgroundPaint.setColor(m_backColour);

		m_backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		m_backgroundPaint.setStrokeWidth(10.0F);

		m_textPaint.setStyle(Paint.Style.FILL);
		m_textPaint.setStrokeWidth(1.0F);
		m_textPaint.setTextAlign(Paint.Align.CENTER);

        m_buttonPaint.setStyle(Paint.Style.FILL);
        m_buttonPaint.setStrokeWidth(1.0F);
        m_buttonPaint.setTextAlign(Paint.Align.CENTER);

		final String action = "com.melleno.selene.validateNetwork";
		IntentFilter filter = new IntentFilter(action);
		m_netrecv = new NetworkReceiver(this);
		m_context = context;
		// The receiver stays registered on this context until cleanup unregisters it.
		m_context.registerReceiver(m_netrecv, filter);

		// The return value is ignored: a missing key leaves the fields read before it set, the
		// later ones empty, and both colours at their defaults.
		validateConfig();
	}

	@Override
	public void cleanup() {
		// Both fields are cleared afterwards, so a second call does nothing.
		if(m_context != null && m_netrecv != null) {
			m_context.unregisterReceiver(m_netrecv);
		}
		m_context = null;
		m_netrecv = null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onFinish(int RequestCode) {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
	}
	
	@Override
	public void handleKeyEvent(KeyEvent event) {
	}

	/**
	 * Wraps text at maxWidth with a StaticLayout drawn from (x, y) and returns its line count,
	 * which callers multiply by the text size to move y down.
	 */
	private int drawWrappedText(Canvas c, Paint paint, int x, int y,
								int maxWidth, String text) {
		// work on a copy of the paint so the caller's paint is left untouched
		TextPaint textPaintCopy = new TextPaint(paint);

		textPaintCopy.bgColor = m_backColour;

		// lay out the text and draw it at (x, y)
		StaticLayout sl = new StaticLayout(text, textPaintCopy, maxWidth,
										   Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		c.save();
		c.translate(x, y);
		sl.draw(c);
		c.restore();

		return sl.getLineCount();
	}

	public String Type() {
		return m_type;
	}

	@Override
	public void onDraw(Canvas c) {
		int width = getWidth();
		int height = getHeight();

		// Sizes follow the shorter side; for 1080x1920, ysize is 1080/14 = 77, and a two-line
		// title leaves y at 2*77 + 3*77 = 385.
		int ysize = width / 14;

		if(height < width) {
			ysize = height / 14;
		}

		m_textPaint.setColor(m_textColour);
		m_backgroundPaint.setColor(m_backColour);

		c.drawRect(0, 0, width, height, m_backgroundPaint);

		int middle = width / 2;

		m_textPaint.setTextSize(ysize);
		int y = drawWrappedText(c, m_textPaint, middle, ysize, width - ysize, m_title) * ysize + ysize * 3;

		// The body uses the shorter side divided by 20 (54 for 1080 wide), and y advances by its
		// line count times that size.
		ysize = width / 20;
		if(height < width) {
			ysize = height / 20;
		}
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setTextSize(ysize);

		y += drawWrappedText(c, m_textPaint, middle, y, width - ysize, m_text) * ysize;

		// Details use the shorter side divided by 25 (43), after a gap of four times that size
		// (172).
		ysize = width / 25;
		if(height < width) {
			ysize = height / 25;
		}

		y += ysize * 4;
		m_textPaint.setTextAlign(Paint.Align.CENTER);
		m_textPaint.setTextSize(ysize);
		drawWrappedText(c, m_textPaint, middle, y, width - ysize, m_details);

        // Both button fills are the background lightened slightly toward white; cancel sits closer
        // to the background (0.94) than okay (0.90).
        m_okayPaint.setColor(interpolateColor(Color.WHITE, m_backColour, 0.90f));
        m_okayPaint.setStyle(Paint.Style.FILL);
        m_cancelPaint.setColor(interpolateColor(Color.WHITE, m_backColour, 0.94f));
        m_cancelPaint.setStyle(Paint.Style.FILL);

        // draw buttons last
        drawButtons(c);
	}

    /**
     * Buttons fill the bottom eighth of the view. For 1080x1920: buttonHeight 240, textSize 96,
     * top y 1680, bottom 1916, and baseline y3 = 1916 - 120 + 48 = 1844, roughly centring the
     * text.
     */
    public void drawButtons(Canvas c)
    {
        int width = getWidth();
        int height = getHeight();

        int buttonHeight = getHeight() / 8;
        int textSize = (int) (buttonHeight / 2.5);

        int middle = width / 2;

        int y = height - buttonHeight;
        int x = middle / 2;

        int y2 = height - BUTTON_MARGIN;
        int y3 = y2 - buttonHeight / 2 + textSize / 2;

        m_buttonPaint.setTextSize(textSize);
        m_buttonPaint.setColor(m_textColour);

        int offset, right;
        // With no cancel label, okay spans 274..806 with its text at 540; otherwise okay spans
        // 4..536 with its text at 270, and cancel spans 544..1076 with its text at 810.
        if(m_cancel.length() == 0)
        {
            // single button centered around middle
            offset = x;
            x += offset;
            right = offset + middle;
        }
        else
        {
            offset = 0;
            right = middle;
        }

        c.drawRect(offset + BUTTON_MARGIN, y + BUTTON_MARGIN, right - BUTTON_MARGIN, y2, m_okayPaint);
        c.drawText(m_okay, x, y3, m_buttonPaint);

        if(m_cancel.length() > 0)
        {
            offset = middle;
            c.drawRect(offset + BUTTON_MARGIN, y + BUTTON_MARGIN, right + offset - BUTTON_MARGIN, y2, m_cancelPaint);
            c.drawText(m_cancel, x + offset, y3, m_buttonPaint);
        }
    }

	/**
	 * Blends in HSV space, component by component: factor 0 gives newColour and 1 gives oldColour,
	 * and hue is blended linearly without wrapping around the colour circle.
	 */
	private int interpolateColor(int newColour, int oldColour, float factor)
	{
		float interp[] = new float[3];
		float start[] = new float[3];
		float end[] = new float[3];

		Color.colorToHSV(newColour, start);
		Color.colorToHSV(oldColour, end);

		// Interpolate
		for (int i = 0; i < 3; ++i)
		{
			interp[i] = interpolate(start[i], end[i], factor);
		}

		// Convert back to Color
		return Color.HSVToColor(interp);
	}

	@Override
	public boolean validateConfig() {
		try {
			// All six keys and an integer "messages" are required; the first one missing throws
			// and returns false.
			m_type = getConfig().getString("type");
			m_title = getConfig().getString("title");
			m_text  = getConfig().getString("text");
			String text = getConfig().getString("details");
			m_okay = getConfig().getString("okay");
            m_cancel = getConfig().getString("cancel");

			// Every "%u" becomes the message count, e.g. "You have %u new" with 3 gives "You have
			// 3 new".
			text = text.replace("%u", Integer.valueOf(getConfig().getInt("messages")).toString());
			m_details = text;
		}
		catch (JSONException ex) {
			return false;
		}

		try
		{
			String colour = getConfig().getString("backcolour");
			// parseColor throws IllegalArgumentException for a badly formed colour, which keeps
			// the default as a missing colour does.
			m_backColour = Color.parseColor(colour);
		}
		catch (JSONException | IllegalArgumentException ex) {
			m_backColour = Color.BLUE;
		}

		try
		{
			String colour = getConfig().getString("textcolour");
			m_textColour = Color.parseColor(colour);
		}
		catch (JSONException | IllegalArgumentException ex) {
			m_textColour = Color.WHITE;
		}
		return true;
	}

	/**
	 * A press only records which button was hit; the release acts on it wherever it lands and
	 * clears both flags. Every event returns true, so the view consumes all touches.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float posX = event.getX();
		float posY = event.getY();

		int width = getWidth();
		int height = getHeight();

		int buttonHeight = getHeight() / 8;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int middle = width / 2;
            if (m_cancel.length() == 0) {
                // 'okay' button as it is the only one will be treated as a cancel
                if (posY > height - buttonHeight && posX > middle / 2 && posX < width - (middle / 2)) {
                    m_cancelling = true;
                }
			} else {
                // With two buttons, the left half of the bottom strip accepts and the right half
                // cancels.
                if (posX < middle && posY > height - buttonHeight) {
                    // hit accept button
                    m_accepting = true;
                } else if (posX > width - middle && posY > height - buttonHeight) {
                    // hit cancel button
                    m_cancelling = true;
                }
            }
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (m_accepting) {
				String dlgType = Type();
				if (dlgType.equals("radio")) {
					// For "radio" dialogs, accepting turns airplane mode on and then off before
					// reporting result 1.
					CogAndroidHelper.setAirPlaneModeOn();
					CogAndroidHelper.setAirPlaneModeOff();
				}

				JSONObject newResult = null;
				try {
					// org.json accepts the unquoted key; if parsing failed, accept would receive
					// null.
					newResult = new JSONObject("{ result : 1 }");
				} catch (JSONException ex) {
					CLogger.LogStackTrace(0, "onTouch - failed to build JSONObject for result, ex : ", ex);
				}
				accept(newResult);
			} else if (m_cancelling) {
				JSONObject newResult = null;
				try {
					newResult = new JSONObject("{ result : 0 }");
				} catch (JSONException ex) {
					CLogger.LogStackTrace(0,"onTouch - failed to build JSONObject for result, ex : ", ex);
				}
				accept(newResult);
			}

			// Clearing the flags makes a later release with no press in a button do nothing.
			m_cancelling = false;
			m_accepting = false;

			return true;
		}

		return true;
	}

	public native boolean networkCallback();

	/**
	 * Reports result 1, the same as the accept button, unlike the cancel button's 0.
	 */
	public void cancelDialog() {
		JSONObject newResult = null;
		try {
			newResult = new JSONObject("{ result : 1 }");
		} catch (JSONException ex) {
			CLogger.LogStackTrace(0,
					"cancelDialog - failed to build JSONObject for result, ex : ", ex);
		}
		accept(newResult);
	}

	/**
	 * Linear blend: from 0, to 1, factor 0.9 gives 0.9.
	 */
	private float interpolate(float from, float to, float factor)
	{
		float difference = to - from;
		return (from + (difference * factor));
	}
}
