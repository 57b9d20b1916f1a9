/*
 * Full-screen view that dims the content beneath it with translucent black, blocks touches and
 * shows a centred, indeterminate progress spinner on a black-filled shape.
 */
package com.melleno.selene;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class BusyOverlay extends FrameLayout 
{
	private ProgressBar s_progressBar;
	public BusyOverlay(Context context) 
	{
		super(context);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setVisibility(View.VISIBLE);
        int color = Color.BLACK;
        
        // Black has alpha 255, so 255 × 0.5 = 127.5, which rounds to an alpha of 128 with RGB 0,
        // 0, 0.
        int translucentColor = getColorWithAlpha(color, 0.5f);
        setBackgroundColor(translucentColor);        
        requestFocus();
        // Being clickable and full size, the overlay takes touches so the views beneath do not
        // receive them while it is shown.
        setClickable(true);

        
        // Layout sizes are in pixels, so the spinner is 200 by 200 pixels whatever the screen
        // density.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200,200, Gravity.CENTER);
        
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setBackgroundResource(R.drawable.shape);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(params);
        addView(progressBar);
        // This cast fails unless the shape drawable resource is a GradientDrawable. mutate() keeps
        // the colours below off the shape that MessageOverlay's text also uses.
        GradientDrawable drawable = (GradientDrawable) progressBar.getBackground().mutate();
        // set shape fill color
        drawable.setColor(Color.BLACK);
        // set shape stroke and color
        drawable.setStroke(2, Color.BLACK);
   	}

    /**
     * Scales only the alpha channel by ratio and keeps the red, green and blue channels unchanged.
     */
    private int getColorWithAlpha(int color,float ratio) 
    {
        int alpha = Math .round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }
	
}
