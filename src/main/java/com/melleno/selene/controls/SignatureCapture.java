/*
 * Collects a handwritten signature on a touch view and hands it back as either a PNG file name or
 * a list of point coordinates. Each touch stroke goes into two stores: a drawable Path in m_paths
 * and SigPoint records in m_lines. The view draws an optional background image, a watermark, a
 * dashed guide line and three buttons: Cancel, Clear and Ok. Drawing also lays out the button
 * rectangles that onTouch hit-tests, so button presses match the last drawn layout. Releasing on a
 * button clears, accepts or cancels, optionally after a confirmation dialog. Accepting either
 * serialises m_lines as JSON or renders the strokes to a bitmap written with PNGJ, then reports
 * through the inherited accept/error calls.
 */
package com.melleno.selene.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineHelper;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;

import com.melleno.selene.CLogger;
import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.DefaultActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignatureCapture extends BaseView implements View.OnTouchListener, GestureDetector.OnGestureListener{

	private static final String TAG = "SignatureCaptureView";
	private static final int MODULE = 100061;
	private static final int DASH_WIDTH = 20;
	private static final int BUTTON_MARGIN = 4;
	private static final int DEFAULT_SCREEN_SIZE = 999;

	/**
	 * One Path per stroke, and the last one receives new drawing. It always holds at least one
	 * element, because the constructor and clear() both add an empty Path and onTouch reads the
	 * last index without checking.
	 */
	List<Path> m_paths = new ArrayList<Path>();
	/**
	 * Every accepted point in touch order, including the (-1, -1) marker recorded before each
	 * pen-down. It is the source for vector output and for the vector point cap.
	 */
	List<SigPoint> m_lines = new ArrayList<SigPoint>();
	Paint m_paint = new Paint();
	Paint m_clearPaint = new Paint();
	Paint m_okPaint = new Paint();
	Paint m_cancelPaint = new Paint();
	Paint m_backgroundPaint = new Paint();
	Paint m_textPaint = new Paint();
	Paint m_dashPaint = new Paint();
	Paint m_waterMarkPaint = new Paint();
	Bitmap m_imageBitmap = null;
	/**
	 * These regions stay empty until drawWithButtons runs with buttons enabled, so no touch can
	 * hit a button before the first draw.
	 */
	Rect m_okButtonRegion = new Rect(); 
	Rect m_clearButtonRegion = new Rect();
	Rect m_cancelButtonRegion = new Rect();

	String m_clearText;
	String m_cancelText;
	String m_acceptText;
	String m_path;
	
	String m_confirmClearMsg;
	String m_confirmCaption;
	String m_confirmCancelMsg;
	String m_confirmYesText;
	String m_confirmNoText;
	
	/**
	 * These three flags are set on ACTION_DOWN over a button and resolved and reset on ACTION_UP;
	 * while any is set, moves are not drawn.
	 */
	boolean m_clearing = false;
	boolean m_accepting = false;
	boolean m_cancelling = false;
	String m_waterMarkText = "";

	/**
	 * m_vectorMin and m_vectorMax use 0 to mean no limit. m_vectorRes is the base minimum move
	 * distance, scaled into m_vectorResX/Y by onSizeChanged; while those stay 0, every move point
	 * is kept.
	 */
	boolean m_vector = false;
	int m_vectorMin = 0;
	int m_vectorMax = 0;
	int m_vectorRes = 0;
	int m_vectorResX = 0;
	int m_vectorResY = 0;
	boolean m_buttonsTop = false;
	boolean m_imageBottom = false;
	boolean m_confirmClearCancel = false;
	
	/**
	 * The last point accepted by setPoint, used as the reference for the move-distance filter.
	 */
	SigPoint m_prevPoint;
	/**
	 * Target output size for the PNG; resizing happens only when both are non-zero.
	 */
	int m_width = 0;
	int m_height = 0;
	
	int m_backColour = Color.WHITE;
	int m_acceptColourDefault = Color.GRAY;
	int m_clearColourDefault = Color.DKGRAY;
	int m_cancelColourDefault = Color.LTGRAY;
	/**
	 * Colours shown while a button is held down; the matching default colour is restored after
	 * release.
	 */
	int m_acceptColourSelected = 0xFFDDDDDD;
	int m_clearColourSelected = 0xFFDDDDDD;
	int m_cancelColourSelected = 0xFFDDDDDD;

	private GestureDetector m_gestureScanner;
	
	public SignatureCapture(Context context, JSONObject config, String id) {
		super(context, config, id);
		
		// The cast throws ClassCastException unless the hosting context is a DefaultActivity,
		// which is needed for dialogs and the orientation request.
		m_context = (DefaultActivity) context;
		CLogger.Log(CLogger.LOG_INFO, MODULE, "Constructing signature dialog...");

		// Set focusable
		setFocusable(true);
		setFocusableInTouchMode(true);

		// Set onTouch
		this.setOnTouchListener(this);
		// The view background gives the on-screen white fill, which is why onDraw skips the
		// explicit background rectangle.
		this.setBackgroundColor(m_backColour);

		// Set Paint.
		m_paint.setColor(Color.BLACK);
		m_paint.setAntiAlias(true);
		m_paint.setStyle(Style.STROKE);
		m_paint.setStrokeJoin(Paint.Join.ROUND);
		m_paint.setStrokeCap(Paint.Cap.ROUND);
		m_paint.setStrokeWidth(5f);

		// Paint the clear button
		m_clearPaint.setColor(m_clearColourDefault);
		m_clearPaint.setStyle(Style.FILL);

		// Paint the background
		m_backgroundPaint.setColor(m_backColour);
		m_backgroundPaint.setStyle(Style.FILL);

		// Paint the cancel button
		m_cancelPaint.setColor(m_cancelColourDefault);
		m_cancelPaint.setStyle(Style.FILL);

		// Paint the ok button
		m_okPaint.setColor(m_acceptColourDefault);
		m_okPaint.setStyle(Style.FILL);

		// Paint the button text
		m_textPaint.setStyle(Style.FILL);
		m_textPaint.setStrokeWidth(1f);
		m_textPaint.setColor(m_backColour);
		m_textPaint.setTextAlign(Align.CENTER);

		// Paint the dash line
		m_dashPaint.setColor(Color.LTGRAY);

		m_dashPaint.setStrokeWidth(1);
		m_dashPaint.setStyle(Style.FILL);
		
		// Paint text for watermark.
		m_waterMarkPaint.setStyle(Style.FILL);
		m_waterMarkPaint.setStrokeWidth(1f);
		m_waterMarkPaint.setColor(Color.GRAY);
		m_waterMarkPaint.setTextAlign(Align.CENTER);
		
		// Seeds the invariant that m_paths is never empty.
		m_paths.add(new Path());
		m_gestureScanner = new GestureDetector(context, this);

		// Runs after the paints are set up; it only reads config and loads the optional image.
		validateConfig();
	}

	@Override
	public void cleanup() {
		m_context = null;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean validateConfig() {

		// Reads every setting with a default and always returns true, even when the image fails to
		// load.
		CLogger.Log(CLogger.LOG_INFO, MODULE, "Validating signature config.");

		// Set ok text
		m_path = getConfigString("path", "");
		m_acceptText = getConfigString("okay", "Ok");
		m_cancelText = getConfigString("cancel", "Cancel");
		m_clearText = getConfigString("clear", "Clear");
		
		m_width = getConfigInteger("width", 0);
		m_height = getConfigInteger("height", 0);

		m_vector = getConfigBoolean("asVector", false);
		m_vectorMin = getConfigInteger("vectorMin", 0);
		m_vectorMax = getConfigInteger("vectorMax", 0);
		m_vectorRes = getConfigInteger("vectorRes", 0);

		m_waterMarkText = getConfigString("watermark", "");

		m_buttonsTop = getConfigBoolean("buttonsTop", false);

		String imageFile = getConfigString("imageFile", "");
		
		if (!imageFile.isEmpty())
		{
			try
			{
				// The config value goes through the native WriteImage function, and the path it
				// returns is decoded. A null result throws on isEmpty, and the catch below logs
				// it, leaving m_imageBitmap null so no image is drawn.
				JSONArray args = new JSONArray();
				args.put(imageFile);
				String imageFileNew = (String) CogAndroidHelper.runNativeFunc("WriteImage", args);
				
				if (!imageFileNew.isEmpty())
				{
					m_imageBitmap = BitmapFactory.decodeFile(imageFileNew);
				}
			}
			catch (Exception e)
			{
				CLogger.Log(CLogger.LOG_ALERT, MODULE, "SignatureCapture - failed to load image: " + e.toString());
			}
		}

		m_imageBottom = getConfigBoolean("imageBottom", false);
		m_confirmClearCancel = getConfigBoolean("confirmClearCancel", false);
		m_confirmClearMsg = getConfigString("confirmClearMsg", "");
		m_confirmCaption = getConfigString("confirmCaption", "");
		m_confirmCancelMsg = getConfigString("confirmCancelMsg", "");
		m_confirmYesText = getConfigString("confirmBtnYes", "");
		m_confirmNoText = getConfigString("confirmBtnNo", "");

		
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		CLogger.Log(CLogger.LOG_DEBUG, MODULE, "onSizeChanged has been called.");

		super.onSizeChanged(w, h, oldw, oldh);

		// DEFAULT_SCREEN_SIZE - (DEFAULT_SCREEN_SIZE - w) equals w, so each ratio is the view size
		// over 999. For example, vectorRes 10 with w 1998 and h 999 gives m_vectorResX 20 and
		// m_vectorResY 10. When vectorRes is 0, both stay 0 and no distance filtering happens.
		if (m_vectorRes > 0)
		{
			float ratioW = (float)(DEFAULT_SCREEN_SIZE - (DEFAULT_SCREEN_SIZE - w)) / (float)DEFAULT_SCREEN_SIZE;
			float ratioH = (float)(DEFAULT_SCREEN_SIZE - (DEFAULT_SCREEN_SIZE - h)) / (float)DEFAULT_SCREEN_SIZE;
			m_vectorResX = (int)(m_vectorRes * ratioW);
			m_vectorResY = (int)(m_vectorRes * ratioH);
		}
	}

	/**
	 * Shared by onDraw, which draws everything except a background fill, and saveSigToFile, which
	 * fills the background and draws only the strokes. As a side effect, it rewrites the button
	 * regions only when drawButtons is true.
	 */
	public void drawWithButtons(Canvas canvas, boolean drawButtons, boolean drawDashes, boolean fillBackGround, boolean drawText, boolean drawImage)
	{
		int width = this.getWidth();
		int height = this.getHeight();

		if (fillBackGround)
		{
			canvas.drawRect(0, 0, width, height, m_backgroundPaint);
		}
		
		// Example: a height of 800 gives 100-pixel buttons and 40-pixel text.
		int buttonHeight = height / 8;
		int textSize = (int)(buttonHeight / 2.5);

		//if there is an image, paint it first.
		if (drawImage && m_imageBitmap != null)
		{
			Rect rectangle = new Rect();
			rectangle.left = 0;
			rectangle.top = 0;
			rectangle.right = width;
			rectangle.bottom = height;
			
			//If buttons are at top, move the image rect down.
			if (m_buttonsTop)
			{
				rectangle.top += buttonHeight;
			}
			//else do the opposite if buttons on bottom.
			else 
			{
				rectangle.bottom -= buttonHeight;
			}
			
			// With imageBottom set, the image box starts at two-thirds of the height, so the image
			// sits low, around the dashed line. It is pushed further down when the buttons occupy
			// the top strip.
			if (m_imageBottom)
			{
				rectangle.top = height - (height / 3);
				
				if (m_buttonsTop)
				{
					rectangle.top += buttonHeight;
				}
			}
			
			float containerWidth = rectangle.right - rectangle.left;
			float containerHeight = rectangle.bottom - rectangle.top;
			float actualRatio = containerWidth / containerHeight;
			float imgRatio = (float)m_imageBitmap.getWidth() / (float)m_imageBitmap.getHeight();
			float newWidth = 0;
			float newHeight = 0;

			// Fits the image inside the box while keeping its aspect ratio. Example: a 900x600 box
			// (ratio 1.5) and an image of ratio 2.0 take the else branch, giving 900x450, and the
			// top then moves down by 75 to centre it.
			if(actualRatio > imgRatio)
			{
				newHeight = containerHeight;
				newWidth = containerHeight * imgRatio;
			}
			else 
			{
				newHeight = containerWidth / imgRatio;
				newWidth = containerWidth;
			}


			// The compound assignments narrow the float offsets to int.
			rectangle.left += (containerWidth - newWidth) / 2;
			rectangle.top += (containerHeight - newHeight) / 2;
			
			rectangle.right = rectangle.left + (int)newWidth;
			rectangle.bottom = rectangle.top + (int)newHeight;

			float newRatio = (float)(rectangle.right - rectangle.left) / (float)(rectangle.bottom - rectangle.top);

			CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Signature original image aspect ratio: " + String.format("%.1f", imgRatio) + " New transformed image aspect ratio: " + String.format("%.1f", newRatio));
			
			// A null source rectangle scales the whole bitmap into the fitted rectangle.
			canvas.drawBitmap(m_imageBitmap, null, rectangle, null);
		}
		
		//Paint the watermark if it exists.
		if (!m_waterMarkText.isEmpty() && drawText)
		{
			m_waterMarkPaint.setTextSize(textSize);

			int x = width / 2;
			int y = height / 10;

			if (m_buttonsTop)
			{
				y += buttonHeight;
			}

			// Wraps the text at the view width minus one text size. The returned line count is not
			// used here.
			drawWrappedText(canvas, m_waterMarkPaint, x, y, width - textSize, m_waterMarkText);
		}

		// Draw the path
		for (Path path : m_paths) 
		{
			canvas.drawPath(path, m_paint);
		}

		// Split the width into 3 for 3 buttons
		int buttonWidth = width / 3;

		//work out the top for buttons (depending on button strategy)
		int buttonTop = height - buttonHeight;
		int buttonBottom = height;

		if (m_buttonsTop)
		{
			buttonTop = 0;
			buttonBottom = buttonHeight;

		}

		int textPosX = buttonWidth / 2;
		// Places the text baseline near the vertical centre of the button. Example: bottom 800,
		// height 100 and text 40 give 796 - 50 + 20 = 766.
		int textPosY = (buttonBottom - BUTTON_MARGIN) - (buttonHeight / 2) + (textSize / 2);

		// Draw dashed line.
		if (drawDashes)
		{
			// The guide sits at two-thirds of the height, moved down by one button height when the
			// buttons are on top. Each 20-pixel step draws a 16-pixel dash, leaving a 4-pixel gap.
			int dash = height - (height / 3);

			if (m_buttonsTop)
			{
				dash += buttonHeight;
			}

			for (int startX = 0; startX < width; startX += DASH_WIDTH)
			{
				canvas.drawLine(startX, dash, startX + DASH_WIDTH - BUTTON_MARGIN, dash, m_dashPaint);
			}
		}

		if (drawButtons)
		{
			CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Drawing buttons for signature control.");

			m_textPaint.setTextSize(textSize);

			// Left to right the buttons are Cancel, Clear and Ok, each inset by BUTTON_MARGIN on
			// every side. The stored rectangles are what onTouch and isButtonContainsPoint test
			// against.
			m_cancelButtonRegion.left = 0 + BUTTON_MARGIN;
			m_cancelButtonRegion.top = buttonTop + BUTTON_MARGIN;
			m_cancelButtonRegion.right = buttonWidth - BUTTON_MARGIN;
			m_cancelButtonRegion.bottom = buttonBottom - BUTTON_MARGIN;
			canvas.drawRect(m_cancelButtonRegion, m_cancelPaint);
			canvas.drawText(m_cancelText, 0 + textPosX, textPosY, m_textPaint);

			m_clearButtonRegion.left = 0 + buttonWidth + BUTTON_MARGIN;
			m_clearButtonRegion.top = buttonTop + BUTTON_MARGIN;
			m_clearButtonRegion.right = buttonWidth + buttonWidth - BUTTON_MARGIN;
			m_clearButtonRegion.bottom = buttonBottom - BUTTON_MARGIN;
			canvas.drawRect(m_clearButtonRegion, m_clearPaint);
			canvas.drawText(m_clearText, (0 + buttonWidth) + textPosX, textPosY, m_textPaint);

			m_okButtonRegion.left = (0 + buttonWidth + buttonWidth) + BUTTON_MARGIN;
			m_okButtonRegion.top = buttonTop + BUTTON_MARGIN;
			m_okButtonRegion.right = buttonWidth + buttonWidth + buttonWidth - BUTTON_MARGIN;
			m_okButtonRegion.bottom = buttonBottom - BUTTON_MARGIN;

			canvas.drawRect(m_okButtonRegion, m_okPaint);
			canvas.drawText(m_acceptText, (0 + buttonWidth + buttonWidth) + textPosX, textPosY, m_textPaint);
		}
	}
	
	private int drawWrappedText(Canvas canvas, Paint paint, int x, int y, int maxWidth, String text)
	{
	    // Copying into a TextPaint keeps the size and alignment, and StaticLayout wraps the text
	    // at maxWidth. Saving and restoring the canvas keeps the translation from shifting
	    // anything drawn afterwards. The return value is the number of wrapped lines.
	    TextPaint textPaint = new TextPaint(paint); 
	    textPaint.bgColor = m_backColour;
	    StaticLayout textLayout = new StaticLayout(text, textPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

	    canvas.save();
	    canvas.translate(x, y);
	    textLayout.draw(canvas);
	    canvas.restore();

	    return textLayout.getLineCount();
	}	

	private boolean isButtonContainsPoint(int x, int y)
	{
		// True when the point lies inside any of the three last-drawn button rectangles.
		if (m_okButtonRegion.contains(x, y) ||
				m_clearButtonRegion.contains(x, y) ||
				m_cancelButtonRegion.contains(x, y))
		{
			return true;
		}

		return false;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		CLogger.Log(CLogger.LOG_TEDIOUS, MODULE, "Signature Control: Drawing finished.");
		// No background fill here, because the view's own background colour already paints it.
		drawWithButtons(canvas, true, true, false, true, true);
		// Requests landscape orientation on every draw.
		m_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	private boolean hasSignature()
	{
		boolean ans = false;
		// More than one path means at least one stroke has been finished, since ACTION_UP appends
		// a new Path. A single non-empty path means a stroke is in progress or a tap dot was
		// added.
		if(!m_paths.isEmpty())
		{
			if(m_paths.size() > 1)
			{
				ans = true;
			}
			else if(m_paths.get(0).isEmpty() == false)
			{
				ans = true;
			}
		}
		return ans;
	}
	
	public void clear() 
	{
		CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Clearing signature.");

		// Restores the one-empty-path invariant. It does not redraw and does not reset
		// m_prevPoint; the callers invalidate afterwards.
		m_paths.clear();
		m_paths.add(new Path());
		m_lines.clear();
	}

	public void accept() 
	{
		// Vector mode reports the collected points; otherwise the strokes are rendered to a PNG
		// file.
		if (m_vector)
		{
			saveSigToVector();
		}
		else
		{
			saveSigToFile();
		}
	}

	//returns true if we are in vector mode and we have hit the max number of points to store.
	public boolean isVectorMax()
	{
		if (m_vector)
		{
			//vector max of zero allows unlimited points, otherwise the count is capped to prevent very large vector lists
			if (m_vectorMax == 0)
				return false;
			else
				return m_lines.size() >= m_vectorMax;
		}
		else
		{
			// Raster mode never limits the number of points.
			return false;
		}
	}

	public boolean setPoint(SigPoint point, SigPoint latestPos, int minX, int minY)
	{
		// Once the cap is reached, every new point is refused, so the path stops growing too.
		if (isVectorMax())
			return false;

		// With a positive minimum distance, the point is kept only when it is far enough from
		// latestPos; otherwise it is always kept. The return value tells callers whether to extend
		// the drawn Path, which keeps the Path and m_lines in step.
		if (minX > 0 || minY > 0)
		{
			if (isFarEnough(latestPos.x, latestPos.y, point.x, point.y, minX, minY))
			{
				m_lines.add(point);
				m_prevPoint = point;
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			
			m_lines.add(point);
			m_prevPoint = point;
			
			return true;
		}

	}

	//returns true if the distance between two points is >= minX OR >= minY
	boolean isFarEnough(float x, float y, float ox, float oy, int minX, int minY)
	{
		// The distances are truncated to int. Example: minX 20 and minY 10 with dx 5 and dy 12
		// returns true, because the y distance alone passes.
		int xDist = (int) Math.abs(x - ox);
		int yDist = (int) Math.abs(y - oy);

		if ((xDist >= minX) || (yDist >= minY))
		{
			return true;
		}
		
		return false;
	}

	public void saveSigToVector()
	{
		// A minimum of 0 disables this check; with vectorMin 50 and 30 points, a failure is
		// reported and nothing is returned.
		if (m_vectorMin != 0 && m_lines.size() < m_vectorMin)
		{
			returnFailed("Minimum number of points required");
			return;
		}

		boolean firstPoint = true;
		String list = "[ ";
		// Produces a flat list of coordinates truncated to int, with no stroke state. For example,
		// points (-1,-1) and (10.7,20.2) give "[ -1,-1,10,20]". Each -1,-1 pair marks the start of
		// a new stroke.
		for (SigPoint point : m_lines)
		{
			if (!firstPoint)
			{
				list += ",";
			}

			list += (int)point.getX() + "," + (int)point.getY();
			firstPoint = false;
		}

		list += "]";

		// The view size is included so a consumer can scale the coordinates.
		String data = "{ \"screenWidth\" : " + this.getWidth() + ", \"screenHeight\" : " + this.getHeight()+ ", \"vectorData\" : " + list + "}";

		CLogger.Log(CLogger.LOG_INFO, MODULE, "Saving vector signature.");

		returnSuccess(data);
	}


	public void saveSigToFile() 
	{
		try 
		{
			// A timestamp to the millisecond makes the file name unique for each save.
			SimpleDateFormat s = new SimpleDateFormat("yyMMddHHmmssSSS", Locale.UK);
			String timeStamp = s.format(new Date());

			// m_path is joined to the name directly, so a directory path must end with its
			// separator.
			String filename = m_path + timeStamp + ".png";
			CLogger.Log(CLogger.LOG_INFO, MODULE, "Attempting to write to file: " + filename);

			File file = new File(filename);

			new File(m_path).mkdirs();
			file.createNewFile();

			CLogger.Log(CLogger.LOG_INFO, MODULE, "Signature file created");

			// The bitmap is the current view size. Only the background fill and the strokes are
			// drawn, with no image, watermark, guide or buttons.
			Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawWithButtons(canvas, false, false, true, false, false);

			if (m_width != 0 && m_height != 0)  
			{
				// Scaling only happens when both output dimensions are configured. The false
				// argument turns off filtering, so the resized image is not smoothed.
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, m_width, m_height, false);

				writeImage(file, resizedBitmap);
			}
			else 
			{
				writeImage(file, bitmap);
			}

			// quote escapes the file name so the JSON parses in returnSuccess.
			String data = "{ \"filename\" : " + JSONObject.quote(filename) + "}";
			returnSuccess(data);
		} 
		catch (FileNotFoundException fnf)
		{
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "FileNotFoundException " + fnf.getMessage());
			returnFailed(fnf.getMessage());
		} 
		catch (IOException io) 
		{
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "IOException " + io.getMessage());
			returnFailed(io.getMessage());
		}       
	}

	private void writeImage(File file, Bitmap bitmap)
	{
		CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Writing image from signature.");
		
		// Eight bits per channel with no alpha, so the file is RGB and each pixel's alpha is
		// dropped. The opaque background fill keeps that from changing the colours.
		ImageInfo info = new ImageInfo(bitmap.getWidth(), bitmap.getHeight(), 8, false);
		PngWriter writer = new PngWriter(file, info);

		// Copies the bitmap one row at a time with getPixel, and end() finishes the PNG stream.
		for (int row = 0; row < writer.imgInfo.rows; row++) 
		{
			ImageLineInt imageLine = new ImageLineInt(info);

			for (int col = 0; col < info.cols; col++) 
			{
				int pixel = bitmap.getPixel(col, row);
				int red = Color.red(pixel);
				int green = Color.green(pixel);
				int blue = Color.blue(pixel);

				ImageLineHelper.setPixelRGB8(imageLine, col, red, green, blue);
			}

			writer.writeRow(imageLine);
		}

		writer.end();
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) 
	{
		int lastPathIndex = m_paths.size() - 1;
		Path path = m_paths.get(lastPathIndex);

		float eventX = event.getX();
		float eventY = event.getY();

		// Every event goes to the gesture detector first, so on a tap onSingleTapUp adds its dot
		// before the ACTION_UP branch below closes the path.
		m_gestureScanner.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_DOWN)  
		{
			//if we are on OK, Clear or Cancel put into accepting, clearing, or cancelling state.
			if (m_okButtonRegion.contains((int) eventX, (int) eventY))
			{
				CLogger.Log(CLogger.LOG_DEBUG, MODULE, "OK button clicked.");

				m_accepting = true;
				m_okPaint.setColor(m_acceptColourSelected);
			}
			else if (m_clearButtonRegion.contains((int) eventX, (int) eventY))
			{
				CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Clear button clicked.");

				m_clearing = true;
				m_clearPaint.setColor(m_clearColourSelected);
			}
			else if (m_cancelButtonRegion.contains((int) eventX, (int) eventY))
			{
				CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Cancel button clicked.");

				m_cancelling = true;
				m_cancelPaint.setColor(m_cancelColourSelected);
			}
			else
			{
				//add an invisible point (off screen) to remove the straight line from the previous data
				if (setPoint(new SigPoint(-1, -1, SigPoint.SIGSTATE.DOWN), new SigPoint(-1, -1, SigPoint.SIGSTATE.DOWN), 0, 0))
				{
					if (setPoint(new SigPoint(eventX, eventY, SigPoint.SIGSTATE.DOWN), new SigPoint(-1, -1, SigPoint.SIGSTATE.DOWN), 0, 0))
					{
						path.moveTo(eventX, eventY);
						path.lineTo(eventX, eventY);
					}
				}
			}
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			//NOTE: vector resolution is only used on moves, not initial down and not on up.
			if (m_clearing || m_accepting || m_cancelling)
			{
				//moves are ignored while a button is pressed
			}
			else if (setPoint(new SigPoint(eventX, eventY, SigPoint.SIGSTATE.MOVE), m_prevPoint, m_vectorResX, m_vectorResY))
			{
				path.lineTo(eventX, eventY);
			}
		}
		//User has let go, so record the point and make a new path.
		else if(event.getAction() == MotionEvent.ACTION_UP) 
		{
			if (m_clearing || m_accepting || m_cancelling)
			{
				// With confirmation on and ink present, the flags are cleared before the dialog
				// shows. The dialog buttons run later and restore the colour and redraw
				// themselves.
				if (m_clearing)
				{
					if (m_confirmClearCancel && hasSignature())
					{
						m_cancelling = false;
						m_accepting = false;
						m_clearing = false;

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_context);
						alertDialogBuilder.setMessage(m_confirmClearMsg);
						alertDialogBuilder.setTitle(m_confirmCaption);
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialogBuilder.setPositiveButton(m_confirmYesText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								clear();
								m_clearPaint.setColor(m_clearColourDefault);
								invalidate();
							}
						});
						alertDialogBuilder.setNegativeButton(m_confirmNoText, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

								m_clearPaint.setColor(m_clearColourDefault);
								invalidate();
							}
						});
						alertDialogBuilder.show();
					}
					else
					{
						clear();
						m_clearPaint.setColor(m_clearColourDefault);
					}
				}
				else if (m_accepting)
				{
					// An empty signature is ignored apart from resetting the Ok colour.
					if (hasSignature())
					{
						CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Accepting signature.");

						accept();
					}
					else
					{
						m_okPaint.setColor(m_acceptColourDefault);
					}
				}
				else if (m_cancelling)
				{
					if (m_confirmClearCancel && hasSignature())
					{
						m_cancelling = false;
						m_accepting = false;
						m_clearing = false;

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_context);
						alertDialogBuilder.setMessage(m_confirmCancelMsg);
						alertDialogBuilder.setTitle(m_confirmCaption);
						alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
						alertDialogBuilder.setPositiveButton(m_confirmYesText, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Cancelling signature.");
								
								dialog.dismiss();

								cancel();
								m_cancelPaint.setColor(m_cancelColourDefault);
							}
						});
						alertDialogBuilder.setNegativeButton(m_confirmNoText, new DialogInterface.OnClickListener() 
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
								m_cancelPaint.setColor(m_cancelColourDefault);
								invalidate();
							}
						});
						alertDialogBuilder.show();
					}
					else
					{
						CLogger.Log(CLogger.LOG_DEBUG, MODULE, "Cancelling signature.");
						
						cancel();
						m_cancelPaint.setColor(m_cancelColourDefault);
					}
				}

				// Resets after every button release, including when a dialog is still open.
				m_cancelling = false;
				m_accepting = false;
				m_clearing = false;
			}
			else 
			{
				// The release point is recorded without filtering. Appending a new Path ends this
				// stroke, so the next stroke starts fresh and hasSignature sees more than one
				// path.
				if (setPoint(new SigPoint(eventX, eventY, SigPoint.SIGSTATE.UP), m_prevPoint, 0, 0))
				{
					path.lineTo(eventX, eventY);
					m_paths.add(new Path());
				}
			}
		}

		// Redraws after every event. Returning true consumes the touch so that MOVE and UP events
		// keep arriving.
		invalidate();
		return true;
	}


	public void returnSuccess(String stringToBeReturned) 
	{
		JSONObject json = null;
		try
		{
			// If the text does not parse, null is passed on. This calls the one-argument accept,
			// not the no-argument accept above.
			json = new JSONObject(stringToBeReturned);
		} 
		catch (JSONException e)
		{
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to return success: " + e.toString());
		}
		accept(json);
	}

	public void returnFailed(String stringToBeReturned) 
	{
		JSONObject json = null;
		try 
		{
			// The message is prefixed with "##", and quote escapes it inside the error JSON.
			json = new JSONObject("{ \"error\" : " + JSONObject.quote("##" + stringToBeReturned) + " }");
		} 
		catch (JSONException e) 
		{
			CLogger.Log(CLogger.LOG_ALERT, MODULE, "Failed to return error: " + e.toString());
		}
		error(json);
	}

	/**
	 * Only onSingleTapUp does any work; onTouch ignores the detector's result.
	 */
	@Override
	public boolean onDown(MotionEvent event) 
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY) 
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) 
	{
	}

	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY) 
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) 
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) 
	{
		// The tap dot goes into the current stroke's path, before ACTION_UP appends a new one.
		int lastPathIndex = m_paths.size() - 1;
		Path path = m_paths.get(lastPathIndex);

		int screenHeight = this.getHeight();
		float eventX = e.getX();
		float eventY = e.getY();

		//a tap outside the buttons means the user may just want to add a dot
		//rather than a line swipe, so do that now.
		if (!isButtonContainsPoint((int)eventX, (int)eventY) && !isVectorMax())
		{
			path.addCircle(eventX, eventY, 1f, Direction.CW);
		}

		return true;
	}

	/**
	 * No key handling or lifecycle work is needed for this view.
	 */
	@Override
	public void handleKeyEvent(KeyEvent event) 
	{
	}

	@Override
	public void onFinish(int requestCode) 
	{
	}

	@Override
	public void onResume() 
	{

	}

	@Override
	public void onPause() 
	{

	}

	@Override
	public void onDestroy() 
	{

	}
}
