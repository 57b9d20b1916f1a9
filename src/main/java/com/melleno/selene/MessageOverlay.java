package com.melleno.selene;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * This is a full-screen dimming layer with a centred message. It starts hidden and is toggled with
 * show and hide.
 */
public class MessageOverlay extends FrameLayout {

    /**
     * Creates an overlay with the default blank text.
     * @param context The context.
     */
    public MessageOverlay(Context context) {
        super(context);
        // A null text leaves the TextView empty.
        setupOverlay(context, null);
    }

    /**
     * Creates an overlay with the given text.
     * @param context The context.
     * @param text The string to display.
     */
    public MessageOverlay(Context context, String text) {
        super(context);
        setupOverlay(context, text);
    }

    /**
     * Creates an overlay with the translation of the given key.
     *
     * @param context The context.
     * @param token    The translation key, whose translation is displayed.
     * @param fallback The string to display when the key has no translation.
     */
    public MessageOverlay(Context context, String token, String fallback) {
        super(context);
        setupOverlay(context, CogAndroidHelper.translateString(token, fallback));
    }

    private void setupOverlay(Context context, String text) {
        // Set the layout params for this view
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        // Default state is hidden
        setVisibility(View.INVISIBLE);

        // Show an overlay that is a percentage transparent
        setBackgroundColor(getColorWithAlpha(Color.BLACK, 0.75f));

        // Sets this view so that it gets the focus, and can be clicked
        requestFocus();
        // A clickable overlay consumes touches, so while it is visible the views underneath it
        // cannot be tapped.
        setClickable(true);

        // Create the text view
        TextView overlayTextView = new TextView(context);
        overlayTextView.setBackgroundResource(R.drawable.shape);
        overlayTextView.setPadding(20, 20, 20, 20);
        overlayTextView.setGravity(Gravity.CENTER);
        overlayTextView.setText(text);
        overlayTextView.setTextColor(Color.BLACK);
        overlayTextView.setTextIsSelectable(false);
        overlayTextView.setTextSize(15);
        overlayTextView.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));

        // Add the text view to this, our main view..
        addView(overlayTextView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }


    /**
     * Shows this overlay view
     * @return always true
     */
    public boolean show() {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "MessageOverlay.show()");
        setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Hides this overlay view
     * @return always true
     */
    public boolean hide() {
        CLogger.Log(CLogger.LOG_DEBUG, 0, "MessageOverlay.hide()");
        setVisibility(View.INVISIBLE);
        return true;
    }

    /**
     * Returns if the OverlayView is visible
     */
    public boolean isVisible() {
        // Returns false both when the view is INVISIBLE and when it is GONE.
        return getVisibility() == View.VISIBLE;
    }

    /*
    * Helper method to create a new color based on the given color, with the
    * given color's alpha channel scaled by the transparency factor.
    *
    * @param color The color to base the new color on
    * @param transparency The factor applied to the alpha channel. The range is from
    *            0.0 (transparent) to 1.0 (unchanged)
    *
    * @return The new color
    */
    private int getColorWithAlpha(int color, float transparency) {
        // Only alpha is scaled. A factor outside 0..1 produces an alpha outside 0..255, which
        // Color.argb does not clamp here.
        int alpha = Math.round(Color.alpha(color) * transparency);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

}
