package com.melleno.selene.controls.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melleno.selene.CLogger;
import com.melleno.selene.R;

/**
 * Overlay that shades the preview outside a centred rounded rectangle, then outlines the rectangle
 * and draws crosshair lines.
 */
public class ViewFinderOverlay extends View {
    // View finder will be drawn as a size calculated from the overlay view, so creating a red rectangle
    // The area around this rectangle will be shaded with the scanner background colour
    private boolean set = false;
    private float boxWidth;
    private float boxHeight;
    private float boxCornerRadius;
    private RectF boxRect;
    private Paint boxPaint;
    private Paint scrimPaint; // Paint used for shading the view ring around the view finder
    private Paint eraserPaint; // Paint to 'scratch / erase' the rectangle that is in the centre of the view finder, so that only the shaded area is drawn

    public ViewFinderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Corner radius and stroke width are raw pixels, not density-scaled.
        boxCornerRadius = 4.0f;
        boxPaint = new Paint();
        boxPaint.setColor(ContextCompat.getColor(context, R.color.cognito_red));
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5.0f); // 5 pixels
        scrimPaint = new Paint();
        scrimPaint.setColor(ContextCompat.getColor(context, R.color.cognito_scanner_background));
        eraserPaint = new Paint();
        // CLEAR makes the pixels transparent only within this view's own layer, leaving the
        // preview beneath visible through the hole.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setViewFinder() {
        // Due to when setViewFinder is called, a method can't be used to get the width of the surface view, so instead the
        // width and height of the view finder overlay can be used
        float surfaceViewWidth = this.getWidth();
        float surfaceViewHeight = this.getHeight();

        // Calculate the width and height of the view finder
        // Currently the view finder will be drawn as a size just under the maximum size
        boxWidth = surfaceViewWidth - 50.0f;
        boxHeight = surfaceViewHeight - 50.0f;

        // Once the width and height have been calculated, create the view finder rectangle
        // RectF requires four float coordinates for its position on the screen
        float viewFinderLeft = (surfaceViewWidth / 2) - (boxWidth / 2);
        float viewFinderRight = (surfaceViewWidth / 2) + (boxWidth / 2);
        float viewFinderTop = (surfaceViewHeight / 2) - (boxHeight / 2);
        float viewFinderBottom = (surfaceViewHeight / 2) + (boxHeight / 2);
        boxRect = new RectF(viewFinderLeft, viewFinderTop, viewFinderRight, viewFinderBottom);

        // If the view finder hasn't been previously set, let the view know it has now been set
        if (!set) {
            set = true;
        }

        // Indicate we need to re-draw over the view finder
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Call super.draw to do the default draw of the overlay view
        super.draw(canvas);

        // The view finder should only be re-drawn if it has been set previously. Otherwise, the rectangle could be
        // shaded, while still not having a red outline
        if (set) {
            // Step one is to shade the entire view by drawing a rectangle with the colour from the scrimPaint set in the constructor
            canvas.drawRect(0f, 0f, this.getWidth(), this.getHeight(), scrimPaint);

            // Step two is to erase the shaded rectangle that is in the centre of the view. Simply draw it using the eraser paint, leaving us with the view ring around it shaded
            // We set the Paint Style to fill here to make it solid.
            eraserPaint.setStyle(Paint.Style.FILL);
            // The fill alone leaves the scrim under half of the outline's stroke width. The stroke
            // pass below clears that band before the red outline is drawn.
            canvas.drawRoundRect(boxRect, boxCornerRadius, boxCornerRadius, eraserPaint);

            // Step three is to also erase along the edge of the view finder using the eraser paint
            eraserPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(boxRect, boxCornerRadius, boxCornerRadius, eraserPaint);

            // Step four is to actually draw the red view finder outline
            canvas.drawRoundRect(boxRect, boxCornerRadius, boxCornerRadius, boxPaint);

            // Step five will draw a red line down the middle of the screen and a red line
            // along the middle of the screen
            canvas.drawLine(this.getWidth() / 2, 30, this.getWidth() / 2, this.getHeight() - 30, boxPaint);
            // The crosshair lines stop 30px short of the view edges and are drawn over the cleared
            // box, so they stay visible.
            canvas.drawLine(30, this.getHeight() / 2, this.getWidth() - 30, this.getHeight() / 2, boxPaint);
            CLogger.Log(CLogger.LOG_DEBUG, CameraXScanner.MODULE, "ViewFinderOverlay has been drawn");
        }
    }
}
