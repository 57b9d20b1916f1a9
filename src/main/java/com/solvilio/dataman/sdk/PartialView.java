/*
 * Embeds a cropped camera preview for barcode scanning inside a host ViewGroup and keeps the
 * static BarcodeScanner decoder's scanning and target rectangles in step with what is actually
 * visible. startPartialScanner builds a view tree on the UI thread: rlFullScreen holds a
 * non-scrollable ScrollView, which holds rlSurfaceContainer, which holds the texture view. The
 * texture view's surface callback then opens the camera through initCamera, which routes preview
 * frames to a Handler. Each MSG_DECODE frame goes to decode, which scans on a worker thread and
 * posts MSG_DECODE_SUCCESS back to the handler, and the handler hands the results to
 * CameraConnector.foundBarcode. CameraConnector is shared state throughout: it holds the camera
 * resolution, field of view, ROI rectangles, zoom levels, the overlay and the camera manager, and
 * this class reads and writes those fields directly.
 */
package com.solvilio.dataman.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.manateeworks.BarcodeScanner;
import com.manateeworks.cameramanager.AutoFitTextureView;
import com.manateeworks.cameramanager.Camera2SolvilioCameraManager;
import com.manateeworks.cameramanager.CameraManager;
import com.manateeworks.cameramanager.SolvilioCameraManager;
import com.manateeworks.mwoverlay.MWOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements SurfaceTextureListener so that the texture view's lifecycle, not the caller, decides
 * when the camera is opened and when the surface texture is released.
 */
@SuppressWarnings("deprecation")
class PartialView implements TextureView.SurfaceTextureListener {
    /**
     * decode only tests for STOPPED; any other value lets frames through to the decoder.
     */
    public enum State {
        STOPPED, PREVIEW, DECODING
    }

    /**
     * Set by initCamera from the legacy camera info each time the camera is opened with openCamera
     * true.
     */
    boolean cameraOrientation270 = false;
    /**
     * Used by initDecoder to reset decoder parameters, so it must be assigned before initDecoder
     * runs.
     */
    private CommandBridge commandBridge;
    /**
     * Target of the camera preview; created on the first startScannerView build and nulled by
     * resetScannerViews, which forces a new one and a new surface callback on the next build.
     */
    private AutoFitTextureView surfaceView;

    // view containers
    private RelativeLayout rlFullScreen;
    /**
     * Sized in resizeScannerViewUI to the screen's aspect ratio, which is usually larger than the
     * host, and scrolled inside scrollView so that only its centre part shows.
     */
    private RelativeLayout rlSurfaceContainer;
    /**
     * Acts as a fixed crop window: it is sized to the host container, swallows every touch, and is
     * scrolled only from code.
     */
    private ScrollView scrollView;
    /**
     * Layout inflated for non-legacy overlay modes; its buttons and countdown bar are looked up by
     * tag.
     */
    private RelativeLayout overlayView;
    /**
     * Host supplied by the caller; rlFullScreen is added to it only when the view tree is first
     * built.
     */
    ViewGroup rlCameraContainer;

    // views
    ImageButton closeButton;
    /**
     * Trigger view supplied through setSoftTrigger; it is placed at the top centre and moved to
     * the bottom of the visible area by resizeScannerViewUI.
     */
    RelativeLayout softButton;
    private ImageView overlayImage;
    private ImageButton flashButton;
    private ImageButton zoomButton;
    private ProgressBar pBar;
    private ProgressBar pbProgress;

    /**
     * Non-null only while a countdown is running; stopProgressBarUpdate clears it.
     */
    private Handler progressHandler;

    private CameraConnector cameraConnector;

    /**
     * The constructor casts its context to Activity, so constructing with any other Context type
     * throws ClassCastException.
     */
    Activity sActivity;

    // barcode type masks
    private int[] masks = {32, 256, 8, 512, 128, 2, 16, 64, 1, 4, 1024, 2048, 4096, 8192, 16384, 32768, 65536};


    /**
     * Reacts to layout changes on the watched view, which stands in for rotation: the camera
     * resolution is swapped, the views are resized, and the field of view and ROI are recomputed.
     */
    private View.OnLayoutChangeListener contentLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override

        public void onLayoutChange(View v, int left, int top,
                                   int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Both right and bottom must change. A change in only one dimension, such as a height
            // change with the same width, leaves the resolution unswapped.
            if ((right != oldRight) && (bottom != oldBottom)) {

                // Only the legacy-camera manager has its display orientation reset here; other
                // manager types keep whatever orientation they hold.
                if (cameraConnector.solvilioCameraManager instanceof CameraManager && ((CameraManager) cameraConnector.solvilioCameraManager).camera != null) {
                    ((CameraManager) cameraConnector.solvilioCameraManager).setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, ((CameraManager) cameraConnector.solvilioCameraManager).camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
                }

                // Swaps the resolution in place, so 1280x720 becomes 720x1280. The swap must come
                // before getCameraFOV, which reads the swapped values to compute the crop.
                int tmpWidth = cameraConnector.cameraResolution.x;
                cameraConnector.cameraResolution.x = cameraConnector.cameraResolution.y;
                cameraConnector.cameraResolution.y = tmpWidth;

                // Posts to the UI thread, so the resized layout may not yet be in place when the
                // field of view is computed on the next line.
                resizeScannerViewUI();

                cameraConnector.cameraFOV = getCameraFOV();

                // The coordinate array is not read, because callSetAutoRect is false; the call
                // only re-applies the stored percentage ROI through setAutoRect for the new
                // orientation.
                if (!cameraConnector.usePercentageROI) {
                    int[] zeroRoi = new int[4];
                    setDecoderROI(zeroRoi, cameraConnector.usePercentageROI, false);
                }
            }
        }
    };

    /**
     * Order matters here. The container must be set before getCameraFOV, which measures it, and
     * commandBridge must be set before initDecoder, which calls resetSDK on it.
     */
    public PartialView(Context context, ViewGroup viewGroup, CommandBridge commandBridge, CameraConnector cameraConnector) {
        sActivity = (Activity) context;
        this.cameraConnector = cameraConnector;

        // A resolution already stored on the connector is kept; only a missing one gets a default.
        if (cameraConnector.cameraResolution == null) {
            int displayRot;

            WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
            displayRot = wm.getDefaultDisplay().getRotation();

            // Natural rotation is treated as portrait and gets 720x1280; every other rotation gets
            // 1280x720.
            if (displayRot == Surface.ROTATION_0)
                cameraConnector.cameraResolution = new Point(720, 1280);
            else
                cameraConnector.cameraResolution = new Point(1280, 720);
        }

        setPreviewContainer(viewGroup);

        // Called before the container has been laid out, it usually sees a zero size, and
        // measureViews then returns the full camera frame.
        cameraConnector.cameraFOV = getCameraFOV();

        this.commandBridge = commandBridge;
        // Set so that startPartialScanner builds the embedded view instead of closing.
        this.scanInView = true;
        initDecoder();

        // initCamera copies this into state once preview starts, so with STOPPED no frame is
        // decoded until turnDecoder_ON_OFF(true), togglePauseResume or resumeScanning moves state
        // to PREVIEW.
        this.startingState = State.STOPPED;
    }

    /**
     * Takes effect only on the first build of the view tree, because rlFullScreen is added to the
     * container only at that point.
     */
    public void setPreviewContainer(ViewGroup container) {
        rlCameraContainer = container;
    }

    /**
     * A null argument means the activity's content view, so the matching removeOrientationListener
     * call must also pass null to detach the same registration.
     */
    public void addOrientationListener(ViewGroup listener) {
        // use the root view if orientation listener is not set
        if (listener == null) {
            listener = sActivity.findViewById(android.R.id.content);
        }

        // The listener fires for every layout pass of this view, and its body filters on both
        // dimensions changing.
        listener.addOnLayoutChangeListener(contentLayoutChangeListener);
    }

    /**
     * Detaches the listener from the same view addOrientationListener would have chosen for the
     * same argument.
     */
    public void removeOrientationListener(ViewGroup listener) {
        // use the root view if orientation listener is not set
        if (listener == null) {
            listener = sActivity.findViewById(android.R.id.content);
        }

        listener.removeOnLayoutChangeListener(contentLayoutChangeListener);
    }

    /**
     * startScannerView returns without effect when the camera permission is not granted, so the
     * caller gets no signal in that case.
     */
    public void startPartialScanner() {

        if (scanInView) {
            startScannerView();
        } else {
            closeScanner();
            cameraConnector.mwOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * Returns four values in left, right, top, bottom order. In percentage form, right and bottom
     * hold the ROI width and height, not edge positions.
     */
    public int[] getDecoderROI(boolean usePercentage) {
        int[] cameraFOV;

        if (usePercentage) {
            return new int[]{cameraConnector.param_RECT_ROI_p.left, cameraConnector.param_RECT_ROI_p.right,
                    cameraConnector.param_RECT_ROI_p.top, cameraConnector.param_RECT_ROI_p.bottom};
        } else {
            // Pixel values given to setDecoderROI are returned exactly as they were stored,
            // without converting through the field of view.
            if (is_param_RECT_ROI_pxValues) {
                return new int[]{cameraConnector.param_RECT_ROI.left, cameraConnector.param_RECT_ROI.right,
                        cameraConnector.param_RECT_ROI.top, cameraConnector.param_RECT_ROI.bottom};
            } else {
                // Also refreshes the cached field of view on the connector as a side effect.
                cameraFOV = cameraConnector.cameraFOV = getCameraFOV();

                RectF roi = new RectF();

                float fovWidth = cameraFOV[1] - cameraFOV[0];
                float fovHeight = cameraFOV[3] - cameraFOV[2];

                // Converts percentage offsets and sizes into camera pixels within the visible
                // crop. With FOV {0,1280,0,720} and a percentage ROI of left 10, width 80, top 20,
                // height 60, the result is {128,1152,144,576}.
                roi.left = cameraFOV[0] + (cameraConnector.param_RECT_ROI_p.left / 100f) * fovWidth;
                roi.right = roi.left + fovWidth * (cameraConnector.param_RECT_ROI_p.right / 100f);
                roi.top = cameraFOV[2] + (cameraConnector.param_RECT_ROI_p.top / 100f) * fovHeight;
                roi.bottom = roi.top + fovHeight * (cameraConnector.param_RECT_ROI_p.bottom / 100f);

                return new int[]{Math.round(roi.left), Math.round(roi.right), Math.round(roi.top), Math.round(roi.bottom)};
            }
        }

    }

    /**
     * coordinates are read in left, right, top, bottom order and only when callSetAutoRect is
     * true. With false, the call does nothing but re-run setAutoRect with the ROI already stored.
     */
    public void setDecoderROI(int[] coordinates, boolean usePercentage, boolean callSetAutoRect) {
        int[] cameraFOV;

        if (callSetAutoRect) {
            // The raw input goes into both RECT_ROI and param_RECT_ROI. param_RECT_ROI keeps it,
            // while RECT_ROI is overwritten below with percentages in the pixel case.
            RECT_ROI.left = cameraConnector.param_RECT_ROI.left = coordinates[0];
            RECT_ROI.right = cameraConnector.param_RECT_ROI.right = coordinates[1];
            RECT_ROI.top = cameraConnector.param_RECT_ROI.top = coordinates[2];
            RECT_ROI.bottom = cameraConnector.param_RECT_ROI.bottom = coordinates[3];

            // Records which form the caller used, so getDecoderROI(false) can return the pixels
            // unchanged.
            is_param_RECT_ROI_pxValues = !usePercentage;

            if (!usePercentage) {
                cameraFOV = cameraConnector.cameraFOV = getCameraFOV();

                float fovWidth = cameraFOV[1] - cameraFOV[0];
                float fovHeight = cameraFOV[3] - cameraFOV[2];

                // Converts pixel edges to a percentage offset plus size inside the visible crop.
                // With FOV {0,1280,0,720}, the input {128,1152,144,576} becomes left 10, width 80,
                // top 20, height 60, the inverse of getDecoderROI.
                RECT_ROI.left = Math.round(((float) cameraConnector.param_RECT_ROI.left - cameraFOV[0]) / fovWidth * 100);
                RECT_ROI.right = Math.round(((float) cameraConnector.param_RECT_ROI.right - cameraFOV[0]) / fovWidth * 100) - RECT_ROI.left;
                RECT_ROI.top = Math.round(((float) cameraConnector.param_RECT_ROI.top - cameraFOV[2]) / fovHeight * 100);
                RECT_ROI.bottom = Math.round(((float) cameraConnector.param_RECT_ROI.bottom - cameraFOV[2]) / fovHeight * 100) - RECT_ROI.top;
            }

            // A copy, so that param_RECT_ROI_p does not share an object with RECT_ROI, which
            // setAutoRect later replaces.
            cameraConnector.param_RECT_ROI_p = new Rect(RECT_ROI);
        }

        // Before the view tree exists setAutoRect returns at once; the stored ROI is then applied
        // when resizeScannerViewUI later calls setAutoRect.
        setAutoRect();
    }

    /**
     * Takes a rectangle as left and top offsets plus width and height, all in percent, and
     * rewrites it for the current display rotation. The third and fourth RectF fields of the
     * result carry width and height, not edges.
     */
    private RectF mapROI_toTopLeft(float left, float top, float right, float bottom) {
        int displayRot;

        WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);
        displayRot = wm.getDefaultDisplay().getRotation();

        // ROTATION_0 uses row 1, ROTATION_270 row 2, every other rotation row 0
        int row = displayRot == Surface.ROTATION_0 ? 1 : (displayRot == Surface.ROTATION_270 ? 2 : 0);

        // Offsets measured from the opposite edge. With top 10 and height 60, flippedTop is 30;
        // with left 5 and width 80, flippedLeft is 15.
        float flippedTop = 100 - top - bottom;
        float flippedLeft = 100 - left - right;

        // Only the first entry of the chosen row is returned. Rows 1 and 2 swap or mirror the
        // axes: for left 5, top 10, width 80, height 60, ROTATION_0 gives (10,15,60,80) and
        // ROTATION_270 gives (15,30,80,60). ROTATION_90 and ROTATION_180 return the input
        // unchanged.
        RectF[][] orientation = {
                {new RectF(left, top, right, bottom), new RectF(flippedTop, left, bottom, right), new RectF(flippedLeft, flippedTop, right, bottom)},
                {new RectF(top, flippedLeft, bottom, right), new RectF(left, top, right, bottom), new RectF(flippedTop, flippedLeft, bottom, right)},
                {new RectF(flippedLeft, flippedTop, right, bottom), new RectF(top, flippedLeft, bottom, right), new RectF(left, top, right, bottom)}
        };

        return orientation[row][0];
    }

    /**
     * Used by measureViews only when no host container has been set.
     */
    private Point getScreenResolution(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;

        return new Point(width, height);
    }

    /**
     * Finds which part of the camera frame stays visible when the frame is scaled to fill the
     * container and centre-cropped, and returns it in camera pixels.
     */
    private Rect measureViews() {
        int previewHeightD, previewWidthD;

        ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        if (rlCameraContainer == null) {
            Point res = getScreenResolution(sActivity);
            previewWidthD = res.x;
            previewHeightD = res.y;
        } else {
            previewWidthD = rlCameraContainer.getWidth();
            previewHeightD = rlCameraContainer.getHeight();
        }

        // A zero-sized container gives 0/0, which is NaN. Every comparison below is then false
        // except the inequality, so the full camera frame is returned.
        float previewRatio = previewWidthD / (float) previewHeightD;
        float resRatio = (cameraConnector.cameraResolution.x / (float) cameraConnector.cameraResolution.y);

        Rect fov = new Rect(0, 0, cameraConnector.cameraResolution.x, cameraConnector.cameraResolution.y);

        // Ratios that are exactly equal keep the whole frame. Otherwise only the axis that
        // overflows the container is trimmed, by the same amount on both sides.
        if (previewRatio != resRatio) {

            if (previewRatio > resRatio) { // Preview is wider, so cut the top and bottom of camera
                float yRatio = previewWidthD / (float) cameraConnector.cameraResolution.x;

                float newYResolution = cameraConnector.cameraResolution.y * yRatio;

                float factorChange = (newYResolution - previewHeightD) / newYResolution;

                fov.left = 0;
                // Example: a 1920x800 container over a 1280x720 frame scales the frame to
                // 1920x1080, so 280/1080 of its height is hidden and fov is (0,93,1280,626).
                fov.top = Math.round((factorChange / 2) * cameraConnector.cameraResolution.y);
                fov.right = cameraConnector.cameraResolution.x;
                fov.bottom = Math.round(fov.top + (1 - factorChange) * cameraConnector.cameraResolution.y);
            } else if (previewRatio < resRatio) { // Preview is taller, so cut the sides of camera
                float yRatio = previewHeightD / (float) (cameraConnector.cameraResolution.y);

                float newXResolution = cameraConnector.cameraResolution.x * yRatio;

                float factorChange = (newXResolution - previewWidthD) / newXResolution;

                // Example: an 800x800 container over a 1280x720 frame scales the frame to about
                // 1422x800, so 0.4375 of its width is hidden and fov is (280,0,1000,720).
                fov.left = Math.round((factorChange / 2) * cameraConnector.cameraResolution.x);
                fov.top = 0;
                fov.right = Math.round(fov.left + (1 - factorChange) * cameraConnector.cameraResolution.x);
                fov.bottom = cameraConnector.cameraResolution.y;
            }
        }

        return fov;
    }

    // region DECODING

    public int[] getCameraFOV() {
        // Reorders the Rect as {left, right, top, bottom}. Every caller computes width as [1]-[0]
        // and height as [3]-[2] from this order.
        Rect fov = measureViews();
        return new int[]{fov.left, fov.right, fov.top, fov.bottom};
    }

    public void initDecoder() {
        // set scanning direction
        BarcodeScanner.MWBsetDirection(3);

        // use the full scanning rect for every barcode type
        BarcodeScanner.MWBsetScanningRect(256, cameraConnector.RECT_FULL);
        // These calls cover the same seventeen values as the masks array, so any scanning
        // rectangle left from an earlier setup is replaced here.
        BarcodeScanner.MWBsetScanningRect(8, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(512, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(128, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(64, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(1024, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(2048, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(4096, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(8192, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(16384, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(32768, cameraConnector.RECT_FULL);
        BarcodeScanner.MWBsetScanningRect(65536, cameraConnector.RECT_FULL);

        // reset module params
        commandBridge.resetSDK(false);

        // Written after resetSDK, so it is the last value this method sets for that parameter.
        BarcodeScanner.MWBsetParam(4, 16, 0);

        // decode parses results only when MWBgetResultType returns 2, so any other result type
        // makes live scanning report no results.
        BarcodeScanner.MWBsetResultType(2);
    }

    /**
     * Before the view tree exists this returns without changing state, so a call made too early is
     * lost rather than stored for later.
     */
    public void turnDecoder_ON_OFF(boolean enable) {
        if (rlFullScreen == null)
            return;

        if (!enable) {
            state = State.STOPPED;

            // The pause is applied only when the mode is exactly OM_MW, not when the OM_MW bit is
            // combined with other bits.
            if (param_OverlayMode == OM_MW) {
                cameraConnector.mwOverlay.setPaused(sActivity, true);
            }

            // With showOverlayOnScanningOnly the overlay is detached while stopped, and it is
            // attached again when decoding is enabled.
            if (cameraConnector.mwOverlay.isAttached() && state == State.STOPPED && showOverlayOnScanningOnly) {
                cameraConnector.mwOverlay.removeOverlay();
            }
        } else {
            state = State.PREVIEW;

            if (param_OverlayMode == OM_MW) {
                cameraConnector.mwOverlay.setPaused(sActivity, false);
            }

            // Attaches the overlay only if it is not already attached, so repeated enable calls do
            // not stack overlays.
            if (!cameraConnector.mwOverlay.isAttached()) {
                if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
                    cameraConnector.mwOverlay.addOverlay(sActivity, surfaceView);
                }
            }

            // In the OM_CMB overlay mode the viewfinder is also drawn into the inflated overlay
            // layout.
            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);
            }
        }
    }

    /**
     * STOPPED goes to PREVIEW; any other state, including DECODING, goes to STOPPED.
     */
    private void togglePauseResume() {
        if (rlFullScreen == null)
            return;

        if (state == State.STOPPED) {
            state = State.PREVIEW;

            if (param_OverlayMode == OM_MW) {
                cameraConnector.mwOverlay.setPaused(sActivity, false);
            }
            return;
        }

        state = State.STOPPED;
        if (param_OverlayMode == OM_MW) {
            cameraConnector.mwOverlay.setPaused(sActivity, true);
        }
    }

    public void registerSDK(String key) {
        // A key that is null or at most five characters long, such as "abc", is replaced by the
        // MW_LICENSE_KEY manifest meta-data, or by an empty string if that lookup fails.
        if (key == null || key.length() <= 5) {
            try {
                ApplicationInfo ai = sActivity.getPackageManager().getApplicationInfo(sActivity.getPackageName(), PackageManager.GET_META_DATA);
                if (ai.metaData != null) {
                    if (ai.metaData.containsKey("MW_LICENSE_KEY")) {
                        key = ai.metaData.getString("MW_LICENSE_KEY");
                    } else {
                        key = "";
                    }
                } else {
                    key = "";
                }
            } catch (PackageManager.NameNotFoundException e) {
                key = "";
                e.printStackTrace();
            }
        }
        // The registration result is only logged; callers get no return value and nothing else
        // reacts to a failure.
        int result = BarcodeScanner.MWBregisterSDK(key, sActivity);
        Log.i("Registration result: ", String.valueOf(result));
    }

    /**
     * OM_MW and OM_IMAGE are separate bits. setOverlayMode and refreshOverlay test them with a
     * bitwise and, so a value of 3 enables both there, while resizeScannerViewUI compares for
     * equality and matches neither.
     */
    public final int OM_NONE = 0;
    public final int OM_MW = 1;
    public final int OM_IMAGE = 2;

    /**
     * Does nothing when the mode is unchanged. Before the view tree exists the new mode is only
     * stored, because refreshOverlay needs surfaceView.
     */
    private void setOverlayMode(int mode) {
        if (param_OverlayMode != mode) {
            param_OverlayMode = mode;
            if (rlFullScreen != null) {

                // TimerTask is used here only as a Runnable for runOnUiThread; it is never
                // scheduled on a Timer.
                sActivity.runOnUiThread(new TimerTask() {
                    @Override
                    public void run() {
                        // Detaching first means the overlay ends up attached at most once,
                        // whatever the old mode was.
                        if (cameraConnector.mwOverlay.isAttached()) {
                            cameraConnector.mwOverlay.removeOverlay();
                        }
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
                                cameraConnector.mwOverlay.addOverlay(sActivity, surfaceView);
                            }

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);
                            }
                        }
                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (overlayImage != null) {
                                overlayImage.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            } else {
                refreshOverlay();
            }
        }
    }

    /**
     * Values other than 0, 1 and 2 leave the overlay's pause mode unchanged.
     */
    private void setPauseMode(int mode) {
        switch (mode) {
            case 0:
                cameraConnector.mwOverlay.setPauseMode(MWOverlay.PauseMode.PM_NONE);
                break;
            case 1:
                cameraConnector.mwOverlay.setPauseMode(MWOverlay.PauseMode.PM_PAUSE);
                break;
            case 2:
                cameraConnector.mwOverlay.setPauseMode(MWOverlay.PauseMode.PM_STOP_BLINKING);
                break;
        }
    }

    /**
     * Compares with the current flashOn, so asking for the state already set does not toggle the
     * torch.
     */
    public void turnFlash_ON_OFF(boolean enable) {
        if (flashOn == enable)
            return;

        toggleFlash();
    }

    /**
     * Only the state changes; the next frame delivered to decode is then scanned, provided the
     * handler is still receiving frames.
     */
    public void resumeScanning() {
        state = State.PREVIEW;

        if (param_OverlayMode == OM_MW) {
            cameraConnector.mwOverlay.setPaused(sActivity, false);
        }
    }

    /**
     * stopScanner runs its work on the UI thread, so the scanner may still be running when this
     * returns.
     */
    public void closeScanner() {

        stopScanner();

    }

    /**
     * Scans a compressed still image instead of a preview frame. foundImageBarcode is called
     * exactly once: with the results, or with an empty list when the image cannot be read or
     * nothing is found.
     */
    public void scanImage(byte[] bytesImage, int size) {
        ImageInfo ii = byteArrayToGrayscale(bytesImage, size);

        if (ii != null) {
            if (ii.pixels != null) {
                this.theLastFrame = ii.pixels;
                this.theLastFrameWidth = ii.width;
                this.theLastFrameHeight = ii.height;
                // Still images are always recorded with ROTATION_90, whatever the display rotation
                // is.
                this.theLastFrameOrientation = Surface.ROTATION_90;
            }

            byte[] rawResults = null;
            // Resets every type to the full frame, which replaces the live ROI; the next
            // setAutoRect call writes the ROI again.
            for (int mask : masks) {
                BarcodeScanner.MWBsetScanningRect(mask, 0, 0, 100, 100);
            }

            // For a single code, levels 1 to 5 are tried in order and the loop stops at the first
            // non-null result, so an easy image costs one pass. For several codes a single pass at
            // level 4 is used.
            if (this.cameraConnector.param_numberOfCodes <= 1) {
                for (int i = 1; i <= 5; i++) {
                    BarcodeScanner.MWBsetLevel(i);
                    rawResults = BarcodeScanner.MWBscanGrayscaleImage(ii.pixels, ii.width, ii.height);
                    if (rawResults != null) {
                        break;
                    }
                }
            } else {
                BarcodeScanner.MWBsetLevel(4);
                rawResults = BarcodeScanner.MWBscanGrayscaleImage(ii.pixels, ii.width, ii.height);
            }

            // Restores the configured effort level so that live scanning is not left at the level
            // used for this image.
            BarcodeScanner.MWBsetLevel(this.cameraConnector.param_effortLevel);
            {
                BarcodeScanner.MWResults mwResults = null;

                if (rawResults != null) {
                    mwResults = new BarcodeScanner.MWResults(rawResults);
                }

                // A non-null result buffer that parses to a count of zero is reported the same way
                // as no result, as an empty list.
                if (mwResults != null && mwResults.count > 0) {
                    if (ii.pixels != null) {
                        this.theLastDFrame = ii.pixels;
                        this.theLastDFrameWidth = ii.width;
                        this.theLastDFrameHeight = ii.height;
                        this.theLastDFrameOrientation = Surface.ROTATION_90;
                    }
                    ArrayList<BarcodeScanner.MWResult> results = new ArrayList<>();
                    for (int ii2 = 0; ii2 < mwResults.count; ii2++) {
                        results.add(mwResults.getResult(ii2));
                    }
                    this.cameraConnector.foundImageBarcode(results);
                } else {
                    this.cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>());
                }
            }
        } else {
            this.cameraConnector.foundImageBarcode(new ArrayList<BarcodeScanner.MWResult>());
        }
    }

    /**
     * One byte of luminance per pixel, row by row, width times height bytes in total.
     */
    private class ImageInfo {
        int width;
        int height;
        byte[] pixels;

        ImageInfo(int width, int height) {
            this.width = width;
            this.height = height;
            this.pixels = new byte[width * height];
        }
    }

    /**
     * Upper bound for each side of a decoded still image; larger images are halved until both
     * sides fit.
     */
    private int MAX_IMAGE_SIZE = 3000;

    /**
     * Returns null when size does not match the array length, when the bounds cannot be read, or
     * when decoding fails. Otherwise it returns a downsampled 8-bit grayscale copy.
     */
    private ImageInfo byteArrayToGrayscale(byte[] bytes, int size) {
        if (bytes.length != size) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the dimensions are read, which allocates no pixel memory.
        BitmapFactory.decodeByteArray(bytes, 0, size, opt);

        if ((opt.outHeight <= 0) || (opt.outWidth <= 0)) {
            return null;
        }

        int newWidth = opt.outWidth;
        int newHeight = opt.outHeight;
        int scale = 1;
        // Example: 7000x5000 becomes 3500x2500 and then 1750x1250, with scale 4; 4000x6000 stops
        // at 2000x3000 with scale 2.
        while ((newHeight > MAX_IMAGE_SIZE) || (newWidth > MAX_IMAGE_SIZE)) {
            newWidth /= 2;
            newHeight /= 2;
            scale *= 2;
        }

        opt.inJustDecodeBounds = false;
        opt.inSampleSize = scale;

        Bitmap temp = BitmapFactory.decodeByteArray(bytes, 0, size, opt);
        if (temp == null) {
            return null;
        }

        // temp is drawn unscaled at the origin, so the output always has the size computed by the
        // halving loop.
        Bitmap bmpGrayscale = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        c.drawBitmap(temp, 0, 0, paint);

        int[] pixels = new int[newWidth * newHeight];
        bmpGrayscale.getPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);

        ImageInfo ii = new ImageInfo(newWidth, newHeight);
        for (int x = 0; x < pixels.length; x++) {
            // Weighted sum of red, green and blue with weights 0.299, 0.587 and 0.114; alpha is
            // ignored. Pure red 0xFFFF0000 gives 76.
            int luminance = (int) (0.299 * ((pixels[x] >> 16) & 0xFF) + 0.587 * ((pixels[x] >> 8) & 0xFF) + 0.114 * ((pixels[x]) & 0xFF));
            if (luminance < 0) {
                luminance = 0;
            } else if (luminance > 255) {
                luminance = 255;
            }
            // Values above 127 are stored as negative bytes but keep the same 8-bit pattern.
            ii.pixels[x] = (byte) luminance;
        }
        // Both bitmaps are released here, since the luminance has already been copied into
        // ii.pixels.
        bmpGrayscale.recycle();
        temp.recycle();

        return ii;
    }

    /**
     * Turns the stored percentage ROI and the target settings into percentages of the whole,
     * partly hidden, surface and writes them to the decoder. It returns at once before the view
     * tree exists.
     */
    public void setAutoRect() {
        if (rlFullScreen == null)
            return;

        // Fraction of the surface hidden on each side by the scroll window. A 1422x800 surface
        // inside an 800x800 window gives xOffset 0.2187 and xScale 0.5626, with yOffset 0 and
        // yScale 1.
        float xOffset = ((surfaceView.getWidth() - scrollView.getWidth()) / 2f) / surfaceView.getWidth();
        float yOffset = ((surfaceView.getHeight() - scrollView.getHeight()) / 2f) / surfaceView.getHeight();

        float xOffsetLandscape = xOffset;
        float yOffsetLandscape = yOffset;

        float xScaleLandscape = (float) scrollView.getWidth() / surfaceView.getWidth();
        float yScaleLandscape = (float) scrollView.getHeight() / surfaceView.getHeight();

        float xScale = xScaleLandscape;
        float yScale = yScaleLandscape;

        // On a portrait surface the axes are swapped, to match the swapped axes that
        // mapROI_toTopLeft produces.
        if (surfaceView.getWidth() < surfaceView.getHeight()) {
            xOffset = yOffsetLandscape;
            yOffset = xOffsetLandscape;

            xScale = yScaleLandscape;
            yScale = xScaleLandscape;
        }

        RectF newROI = mapROI_toTopLeft(cameraConnector.param_RECT_ROI_p.left,
                cameraConnector.param_RECT_ROI_p.top,
                cameraConnector.param_RECT_ROI_p.right,
                cameraConnector.param_RECT_ROI_p.bottom
        );

        // RECT_ROI now holds the rotated percentages; the caller's unrotated ROI remains in
        // param_RECT_ROI_p.
        RECT_ROI = new Rect(Math.round(newROI.left), Math.round(newROI.top), Math.round(newROI.right), Math.round(newROI.bottom));

        for (int i = 0; i < masks.length; i++) {
            // Each value reduces to offset plus percentage times scale, giving left, top, width
            // and height in percent of the surface, the same layout as the full-frame
            // (0,0,100,100) call in scanImage. Using the example above with ROI (10,20,80,60),
            // this gives about (27.5,20,45,60).
            BarcodeScanner.MWBsetScanningRect(masks[i],
                    100 * (xOffset + (((RECT_ROI.left / 100f) * (xScale * surfaceView.getWidth())) / surfaceView.getWidth())),
                    100 * (yOffset + (((RECT_ROI.top / 100f) * (yScale * surfaceView.getHeight())) / surfaceView.getHeight())),
                    100 * ((RECT_ROI.right / 100f) * (xScale * surfaceView.getWidth())) / surfaceView.getWidth(),
                    100 * ((RECT_ROI.bottom / 100f) * (yScale * surfaceView.getWidth())) / surfaceView.getWidth());
        }

        boolean decodingEnabled = cameraConnector.param_targetDecodingEnabled;

        float decLeftPos = cameraConnector.param_targetDecodingLeftPosition;
        float decTopPos = cameraConnector.param_targetDecodingTopPosition;

        float decWidth = cameraConnector.param_targetDecodingWidth;
        float decHeight = cameraConnector.param_targetDecodingHeight;

        boolean useCentering = cameraConnector.param_targetDecodingUseCentering;

        // Target decoding applies when it is enabled and either a position or size is non-zero or
        // centering is off; otherwise the target is cleared.
        if (decodingEnabled && (decLeftPos != 0 || decTopPos != 0 || decWidth != 0 || decHeight != 0 || !useCentering)) {
            if (!useCentering) {
                // without centering a 1x1 target in the middle of the view is used
                decLeftPos = 50;
                decTopPos = 50;
                decWidth = 1;
                decHeight = 1;
            }

            // Converts the centre point to a top-left corner, then clips to 0..100. Centre 90 with
            // width 40 gives left 70, and the width is cut to 30; centre 10 with width 40 gives
            // left -10, so the width becomes 30 and left becomes 0.
            decLeftPos = decLeftPos - decWidth / 2f;
            decTopPos = decTopPos - decHeight / 2f;

            if (decLeftPos >= 0) {
                if (decLeftPos + decWidth > 100) {
                    decWidth = 100 - decLeftPos;
                }
            } else {
                decWidth += decLeftPos;
            }

            if (decTopPos >= 0) {
                if (decTopPos + decHeight > 100) {
                    decHeight = 100 - decTopPos;
                }
            } else {
                decHeight += decTopPos;
            }

            if (decLeftPos < 0) {
                decLeftPos = 0;
            }

            if (decTopPos < 0) {
                decTopPos = 0;
            }

            // The target goes through the same rotation and scaling as the scanning rectangles, so
            // both use one coordinate space.
            RectF newTargetROI = mapROI_toTopLeft(decLeftPos,
                    decTopPos,
                    decWidth,
                    decHeight
            );

            BarcodeScanner.MWBsetTargetRect(
                    100 * (xOffset + (((newTargetROI.left / 100f) * (xScale * surfaceView.getWidth())) / surfaceView.getWidth())),
                    100 * (yOffset + (((newTargetROI.top / 100f) * (yScale * surfaceView.getHeight())) / surfaceView.getHeight())),
                    100 * ((newTargetROI.right / 100f) * (xScale * surfaceView.getWidth())) / surfaceView.getWidth(),
                    100 * ((newTargetROI.bottom / 100f) * (yScale * surfaceView.getWidth())) / surfaceView.getWidth());
        } else {
            // Four zeros are what this method sends when no target applies.
            BarcodeScanner.MWBsetTargetRect(0, 0, 0, 0);
        }
    }

    public void updateZoom(boolean animate) {
        // If either configured zoom level is zero, both fall back to 150 and 300; otherwise the
        // connector computes them with updateZoomLevels.
        if (!(cameraConnector.param_ZoomLevel1 != 0 && cameraConnector.param_ZoomLevel2 != 0)) {
            cameraConnector.firstZoom = 150;
            cameraConnector.secondZoom = 300;
        } else {
            cameraConnector.updateZoomLevels();
        }

        // Level 0 sets 100, which is the value used for no zoom. Levels 1 and 2 apply their stored
        // zoom only when it is at least 100, and any other level changes nothing.
        switch (cameraConnector.zoomLevel) {
            case 0:
                cameraConnector.solvilioCameraManager.setZoom(100, animate);
                if (this.zoomButton != null)
                    this.zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            case 1:
                if (cameraConnector.firstZoom >= 100)
                    cameraConnector.solvilioCameraManager.setZoom(cameraConnector.firstZoom, animate);
                if (this.zoomButton != null)
                    this.zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                break;
            case 2:
                if (cameraConnector.secondZoom >= 100)
                    cameraConnector.solvilioCameraManager.setZoom(cameraConnector.secondZoom, animate);
                if (this.zoomButton != null)
                    this.zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom_out", "drawable", sActivity.getPackageName()));
                break;
        }
    }

    private void toggleZoom() {
        cameraConnector.zoomLevel++;
        // Cycles through the levels 0, 1, 2 and back to 0.
        if (cameraConnector.zoomLevel > 2) cameraConnector.zoomLevel = 0;

        updateZoom(true);
    }

    private void updateFlash() {
        // With a torch, the icon, the torch and param_lightInternalEnable all follow flashOn.
        // Without one, the button is hidden and the parameter is forced to false.
        if (cameraConnector.solvilioCameraManager.isTorchAvailable()) {
            if (this.flashButton != null) {
                if (flashOn)
                    this.flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonon", "drawable", sActivity.getApplication().getPackageName()));
                else
                    this.flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getApplication().getPackageName()));
                this.flashButton.postInvalidate();
            }
            cameraConnector.solvilioCameraManager.setTorch(flashOn);
            cameraConnector.param_lightInternalEnable = flashOn;
        } else {
            if (this.flashButton != null)
                this.flashButton.setVisibility(View.GONE);
            cameraConnector.param_lightInternalEnable = false;
        }
    }

    private void toggleFlash() {
        flashOn = !flashOn;
        updateFlash();
    }

    private void startScannerView() {
        // Without the camera permission nothing is built or opened, and the call has no further
        // effect.
        if (ContextCompat.checkSelfPermission(sActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        cameraConnector.mwOverlay.setPaused(sActivity, false);

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First run: build the view tree. The camera is not opened here; it opens when the
                // new texture view reports its surface through onSurfaceTextureAvailable.
                if (rlFullScreen == null) {
                    rlFullScreen = new RelativeLayout(sActivity);
                    rlCameraContainer.addView(rlFullScreen);

                    if (rlSurfaceContainer == null) {
                        rlSurfaceContainer = new RelativeLayout(sActivity);
                    }

                    // scrollview
                    if (scrollView == null) {
                        scrollView = new ScrollView(sActivity);
                        scrollView.setClipToPadding(true);
                        scrollView.setFillViewport(true);
                        scrollView.setVerticalScrollBarEnabled(false);
                        // Returning true consumes every touch, so the user cannot scroll the crop
                        // window; only resizeScannerViewUI scrolls it.
                        scrollView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                        scrollView.addView(rlSurfaceContainer);
                        rlFullScreen.addView(scrollView);
                    }

                    // camera preview
                    if (surfaceView == null) {
                        surfaceView = new AutoFitTextureView(sActivity);
                        // Registers this object for the surface callbacks that open the camera and
                        // release the texture.
                        surfaceView.setSurfaceTextureListener(PartialView.this);
                        rlSurfaceContainer.addView(surfaceView);
                    }

                    // progress bar
                    if (pBar == null) {
                        // Spinner shown until the first frame message arrives; the handler in
                        // initCamera hides it then.
                        pBar = new ProgressBar(sActivity);
                        RelativeLayout.LayoutParams pBarLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        pBarLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                        pBar.setLayoutParams(pBarLayoutParams);
                        pBar.setVisibility(View.VISIBLE);

                        rlFullScreen.addView(pBar);
                        rlFullScreen.bringChildToFront(pBar);
                    }

                    // UI buttons
                    if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                        // flash button
                        if (param_EnableFlash) {
                            // Legacy mode creates its own 50dp buttons in the corners, and
                            // resizeScannerViewUI pushes them into the visible part of the larger
                            // surface.
                            int sizeBtns = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());

                            flashButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(sizeBtns, sizeBtns);

                            // Placed top-right. The close button starts in the same corner, and
                            // resizeScannerViewUI later moves it to the bottom.
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            flashButton.setImageResource(sActivity.getResources().getIdentifier("flashbuttonoff", "drawable", sActivity.getPackageName()));
                            flashButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            flashButton.setBackgroundColor(Color.TRANSPARENT);

                            if (flashButton != null) {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        toggleFlash();
                                    }
                                });
                            }

                            rlSurfaceContainer.addView(flashButton, buttonLayoutParams);
                            rlSurfaceContainer.bringChildToFront(flashButton);
                        }

                        // zoom button
                        if (param_EnableZoom) {
                            int sizeBtns = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());

                            zoomButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(sizeBtns, sizeBtns);

                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            zoomButton.setImageResource(sActivity.getResources().getIdentifier("zoom", "drawable", sActivity.getPackageName()));
                            zoomButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            zoomButton.setBackgroundColor(Color.TRANSPARENT);

                            if (zoomButton != null) {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        toggleZoom();
                                    }
                                });
                            }

                            rlSurfaceContainer.addView(zoomButton, buttonLayoutParams);
                            rlSurfaceContainer.bringChildToFront(zoomButton);
                        }

                        // close button
                        if (param_EnableClose || cameraConnector.scanInFullScreen) {
                            int sizeBtns = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, sActivity.getResources().getDisplayMetrics());

                            closeButton = new ImageButton(sActivity);
                            RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(sizeBtns, sizeBtns);

                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                            closeButton.setImageResource(sActivity.getResources().getIdentifier("close_scanner", "drawable", sActivity.getPackageName()));
                            closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            closeButton.setBackgroundColor(Color.TRANSPARENT);

                            rlSurfaceContainer.addView(closeButton, buttonLayoutParams);
                            rlSurfaceContainer.bringChildToFront(closeButton);
                        }
                    } else {
                        // A view can have only one parent, so any previously inflated overlay is
                        // detached before a new one is inflated.
                        if (overlayView != null) {
                            if (overlayView.getParent() != null)
                                ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                        }

                        // The full-screen and partial layouts are chosen by scanInFullScreen and
                        // looked up by name at run time.
                        overlayView = (RelativeLayout) sActivity.getLayoutInflater().inflate(cameraConnector.scanInFullScreen ?
                                sActivity.getResources().getIdentifier("cmb_scanner_view", "layout", sActivity.getApplication().getPackageName()) :
                                sActivity.getResources().getIdentifier("cmb_scanner_partial_view", "layout", sActivity.getApplication().getPackageName()), null);

                        rlSurfaceContainer.addView(overlayView);
                        rlSurfaceContainer.bringChildToFront(overlayView);

                        // find zoom button
                        zoomButton = overlayView.findViewWithTag("1110");

                        // find flash button
                        flashButton = overlayView.findViewWithTag("1111");
                        // find close button
                        closeButton = overlayView.findViewWithTag("1112");

                        // The countdown bar exists only in layouts that contain this tag; in
                        // legacy mode it stays null and resetProgressBar does nothing.
                        pbProgress = overlayView.findViewWithTag("1116");

                        // A button missing from the layout is skipped. A disabled one is hidden
                        // rather than removed, so toggleZoom and toggleFlash are never wired to
                        // it.
                        if (zoomButton != null)
                            if (!param_EnableZoom) {
                                zoomButton.setVisibility(View.GONE);
                            } else {
                                zoomButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        toggleZoom();
                                    }
                                });
                            }

                        if (flashButton != null)
                            if (!param_EnableFlash) {
                                flashButton.setVisibility(View.GONE);
                            } else {
                                flashButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        toggleFlash();
                                    }
                                });
                            }

                        // The close button stays visible in full-screen mode even when
                        // param_EnableClose is false.
                        if (closeButton != null && !param_EnableClose && !cameraConnector.scanInFullScreen) {
                            closeButton.setVisibility(View.GONE);
                        }
                    }

                    // The soft trigger may already belong to an earlier tree, so it is detached
                    // before being added again.
                    if (softButton != null) {
                        if (softButton.getParent() != null)
                            ((RelativeLayout) softButton.getParent()).removeView(softButton);

                        int sizeSoft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, sActivity.getResources().getDisplayMetrics());
                        RelativeLayout.LayoutParams softButtonLP = new RelativeLayout.LayoutParams(sizeSoft, sizeSoft);
                        softButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        softButtonLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

                        rlSurfaceContainer.addView(softButton, softButtonLP);
                        rlSurfaceContainer.bringChildToFront(softButton);
                    }

                    // Already on the UI thread, so runOnUiThread runs this call immediately.
                    resizeScannerViewUI();

                    rlFullScreen.setVisibility(View.VISIBLE);
                } else {
                    // Later runs reuse the tree. The surface is hidden and the spinner shown until
                    // the first frame message, and the camera is restarted without being reopened.
                    resizeScannerViewUI();
                    pBar.setVisibility(View.VISIBLE);
                    rlSurfaceContainer.setVisibility(View.INVISIBLE);
                    // Because && binds tighter than ||, this reads as (mode 1 or 2 and not
                    // showPreviewAlways) or a 0,0,1,1 placement. With the defaults 0, 0, 10, 10
                    // set in this class, the second part is false.
                    if ((cameraConnector.param_cameraMode == 1
                            || cameraConnector.param_cameraMode == 2)
                            && !cameraConnector.param_showPreviewAlways
                            || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                        rlFullScreen.setVisibility(View.GONE);
                    } else {
                        rlFullScreen.setVisibility(View.VISIBLE);
                    }

                    initCamera(false);
                }
            }
        });

    }

    private void refreshOverlay() {

        if (sActivity != null) {
            // Needs surfaceView, so before the first build the stored overlay mode takes effect
            // only on a later refresh or resize.
            sActivity.runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    if (surfaceView != null) {
                        if (cameraConnector.mwOverlay.isAttached()) {
                            cameraConnector.mwOverlay.removeOverlay();
                        }

                        // The bit tests let OM_MW and OM_IMAGE act independently of each other
                        // here.
                        if ((param_OverlayMode & OM_MW) > 0) {
                            if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
                                cameraConnector.mwOverlay.addOverlay(sActivity, surfaceView);
                            }

                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null) {
                                cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);
                            }
                        }
                        if ((param_OverlayMode & OM_IMAGE) > 0) {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.VISIBLE);
                        } else {
                            if (overlayImage != null)
                                overlayImage.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    @SuppressLint("ResourceType")
    private void resizeScannerViewUI() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Checked inside the UI-thread task because stopScanner may have torn the tree
                // down before this task runs.
                if (rlFullScreen == null)
                    return;

                final WindowManager wm = (WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE);

                sActivity.findViewById(android.R.id.content).getWidth();
                sActivity.findViewById(android.R.id.content).getHeight();

                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Uses measured sizes, so a container that has not been measured yet gives zero
                // and every size below becomes zero.
                final double viewWidth = rlCameraContainer.getMeasuredWidth();
                final double viewHeight = rlCameraContainer.getMeasuredHeight();

                // The surface takes the screen's height-to-width ratio and is grown until it
                // covers the container on both axes.
                double screenRatio = size.y / (float) size.x;

                int cameraWidth;
                int cameraHeight;

                // Example: screen 1080x2340, ratio about 2.167. A 1080x800 container gives a
                // 1080x2340 surface, and a 1080x2400 container gives 1108x2400.
                if (viewWidth * screenRatio >= viewHeight) {
                    cameraHeight = (int) Math.round(viewWidth * screenRatio);
                    cameraWidth = (int) Math.round(viewWidth);
                } else {
                    cameraWidth = (int) Math.round(viewHeight / screenRatio);
                    cameraHeight = (int) Math.round(viewHeight);
                }

                // The crop window and the outer layout are exactly the container's size; the
                // larger surface inside is what gets cropped.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) Math.round(viewWidth),
                        (int) Math.round(viewHeight));
                scrollView.setLayoutParams(lp);
                rlFullScreen.setLayoutParams(lp);

                rlSurfaceContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.round(cameraWidth), Math.round(cameraHeight)));
                surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(Math.round(cameraWidth), Math.round(cameraHeight)));

                if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_LEGACY) {
                    if (param_EnableFlash && flashButton != null) {
                        int btnPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                        RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) flashButton.getLayoutParams();
                        // The top margin is half the hidden height plus a 6dp padding, which puts
                        // the button just inside the visible top edge.
                        btnLayoutParams.topMargin = (int) (cameraHeight / 2f - (viewHeight / 2d)) + btnPadding;
                        btnLayoutParams.rightMargin = (int) ((cameraWidth - viewWidth) / 2d) + btnPadding;
                        flashButton.setLayoutParams(btnLayoutParams);
                    }

                    if (param_EnableZoom && zoomButton != null) {
                        RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) zoomButton.getLayoutParams();
                        int btnPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                        btnLayoutParams.topMargin = (int) ((cameraHeight - viewHeight) / 2d) + btnPadding;
                        btnLayoutParams.leftMargin = (int) ((cameraWidth - viewWidth) / 2d) + btnPadding;
                        zoomButton.setLayoutParams(btnLayoutParams);
                    }

                    if ((param_EnableClose || cameraConnector.scanInFullScreen) && closeButton != null) {
                        RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
                        int btnPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                        // Moves the close button from the top to the bottom-right of the visible
                        // area: half the hidden height plus the visible height, less the button
                        // size and padding.
                        btnLayoutParams.topMargin = (int) ((cameraHeight - viewHeight) / 2d + viewHeight) - btnLayoutParams.width - btnPadding;
                        btnLayoutParams.rightMargin = (int) ((cameraWidth - viewWidth) / 2d) + btnPadding;
                        closeButton.setLayoutParams(btnLayoutParams);
                    }
                } else {
                    // Non-legacy overlays are sized to the visible window and centred on the
                    // larger surface.
                    if (overlayView != null) {
                        lp = (RelativeLayout.LayoutParams) overlayView.getLayoutParams();
                        lp.height = (int) viewHeight;
                        lp.width = (int) viewWidth;
                        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

                        overlayView.setLayoutParams(lp);
                    }
                }

                if (softButton != null) {
                    RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) softButton.getLayoutParams();
                    int btnPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, sActivity.getResources().getDisplayMetrics());
                    int btnSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, sActivity.getResources().getDisplayMetrics());
                    // Places the soft trigger near the bottom of the visible area, using an 80dp
                    // size even though the button was added at 70dp.
                    btnLayoutParams.topMargin = (int) ((cameraHeight - viewHeight) / 2d + btnPadding + viewHeight - btnSize);
                    softButton.setLayoutParams(btnLayoutParams);
                }

                final int cameraWidthF = cameraWidth;
                final int cameraHeightF = cameraHeight;

                // Created on the UI thread, so the delayed task runs on the main looper. The inner
                // runOnUiThread therefore executes immediately.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (rlFullScreen != null) {
                                    setAutoRect();

                                    // Scrolls so the centre of the surface meets the centre of the
                                    // window. For the 1080x2340 surface in a 1080x800 window this
                                    // is (0, 770).
                                    scrollView.scrollTo((int) (cameraWidthF / 2.0f - viewWidth / 2.0), (int) (cameraHeightF / 2.0f - viewHeight / 2.0));

                                    if (param_OverlayMode == OM_IMAGE) {
                                        if (overlayImage == null) {
                                            overlayImage = new ImageView(sActivity);
                                            overlayImage.setScaleType(ImageView.ScaleType.FIT_XY);
                                            overlayImage.setImageResource(sActivity.getResources().getIdentifier("overlay_mw", "drawable", sActivity.getPackageName()));
                                            rlSurfaceContainer.addView(overlayImage);
                                        }
                                        RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(Math.round(cameraWidthF), Math.round(cameraHeightF));
                                        // Evaluates to 0 for an even height and to 1 for an odd
                                        // one, because 0.5 rounds up.
                                        imageLayoutParams.topMargin = Math.round((cameraHeightF / 2f) - (cameraHeightF / 2));
                                        imageLayoutParams.width = Math.round(cameraWidthF);
                                        imageLayoutParams.height = Math.round(cameraHeightF);
                                        imageLayoutParams.topMargin = Math.round((cameraHeightF / 2f) - (cameraHeightF / 2));

                                        overlayImage.setLayoutParams(imageLayoutParams);
                                        overlayImage.setVisibility(View.VISIBLE);
                                    } else {
                                        if (overlayImage != null) {
                                            overlayImage.setVisibility(View.GONE);
                                        }
                                    }

                                    if (param_OverlayMode == OM_MW) {
                                        // The overlay is detached and attached again so that it
                                        // matches the new surface size.
                                        cameraConnector.mwOverlay.removeOverlay();
                                        if (!(state == State.STOPPED && showOverlayOnScanningOnly)) {
                                            cameraConnector.mwOverlay.addOverlay(sActivity, surfaceView);

                                            if (MWOverlay.overlayMode == MWOverlay.OverlayMode.OM_CMB && overlayView != null)
                                                cameraConnector.mwOverlay.addViewFinderToView(overlayView, cameraConnector.scanInFullScreen);

                                            cameraConnector.mwOverlay.setPaused(sActivity, false);
                                        }
                                    }
                                    // Asks for a new layout pass so the changed layout params are
                                    // applied.
                                    rlFullScreen.requestLayout();
                                }
                            }
                        });
                    }
                }, 1);
            }
        });
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Uses the same rule as startScannerView for hiding the whole preview, applied
                // before the camera opens.
                if ((cameraConnector.param_cameraMode == 1 || cameraConnector.param_cameraMode == 2) && !cameraConnector.param_showPreviewAlways || (xP == 0 && yP == 0 && widthP == 1 && heightP == 1)) {
                    rlFullScreen.setVisibility(View.GONE);
                }
                // The only place that opens the camera driver; every rebuilt texture view leads
                // here again.
                initCamera(true);
            }
        });
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the Camera2 manager is told about size changes; the legacy manager is not.
                if (cameraConnector.solvilioCameraManager instanceof Camera2SolvilioCameraManager) {
                    ((Camera2SolvilioCameraManager) cameraConnector.solvilioCameraManager).updateSizeChange(sActivity, surfaceView);
                }
            }
        });
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {

        // The Handler is bound to the calling thread, so the release runs on that thread 200 ms
        // later.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (surfaceTexture != null)
                    surfaceTexture.release();
            }
        }, 200);

        // Returning false tells TextureView that this code will release the SurfaceTexture itself,
        // which the delayed task above does.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Returns null when no frame has been stored yet, and also when rendering throws.
     */
    public Bitmap getLastFrame() {
        if (this.theLastFrame != null) {
            try {
                return this.cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(this.theLastFrame, this.theLastFrameWidth, this.theLastFrameHeight);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Falls back to the last seen frame when no frame has been decoded yet.
     */
    public Bitmap getLastDecodedFrame() {
        if (this.theLastDFrame != null) {
            try {
                return this.cameraConnector.solvilioCameraManager.renderCroppedGreyscaleBitmap(this.theLastDFrame, this.theLastDFrameWidth, this.theLastDFrameHeight);
            } catch (Exception e) {
                return null;
            }
        } else {
            return getLastFrame();
        }
    }

    /**
     * Created once by initCamera and set to null by stopScanner; worker threads read it once and
     * send nothing when it is null.
     */
    private Handler handler;
    private int frameCount = 0;
    private final int MSG_DECODE = 1;
    private final int MSG_AUTOFOCUS = 2;
    /**
     * what values on the handler. For MSG_DECODE, obj carries the frame bytes and arg1 and arg2
     * carry its width and height.
     */
    private final int MSG_DECODE_SUCCESS = 3;
    private final int MSG_DECODE_FAILED = 4;

    /**
     * Read only when the camera is opened, to pick a 1920x1080 or a 1280x720 desired preview size.
     */
    public boolean param_EnableHiRes = false;
    /**
     * These button flags are read when the view tree is built and when it is resized, so changing
     * them affects buttons only after the tree is rebuilt.
     */
    public boolean param_EnableFlash = true;
    public boolean param_EnableZoom = true;
    public boolean param_EnableClose = false;
    /**
     * Starts as OM_MW, so the decoder's overlay is used unless setOverlayMode changes it.
     */
    public int param_OverlayMode = OM_MW;
    /**
     * When true, the overlay is detached while the state is STOPPED and attached again when
     * decoding is enabled.
     */
    private boolean showOverlayOnScanningOnly = true;
    /**
     * Desired torch state; it flips on each toggle even when no torch is available.
     */
    public boolean flashOn = false;
    /**
     * Number of decode worker threads in flight, capped by the connector's param_maxThreads.
     */
    private final AtomicInteger activeThreads = new AtomicInteger();

    /**
     * Written from the UI thread and from decode worker threads; a successful decode sets it to
     * STOPPED.
     */
    public State state = State.STOPPED;
    public State startingState = State.STOPPED;

    /**
     * The buffer is stored by reference. decode and getFrame store the caller's array as it is,
     * while the decoded-frame fields below hold the worker's clone.
     */
    private byte[] theLastFrame = null;

    /**
     * Display rotation when the frame was stored, or ROTATION_90 for a still image.
     */
    public int theLastFrameOrientation = 0;

    private int theLastFrameWidth = 0;

    private int theLastFrameHeight = 0;

    private byte[] theLastDFrame = null;

    public int theLastDFrameOrientation = 0;

    private int theLastDFrameWidth = 0;

    private int theLastDFrameHeight = 0;

    /**
     * Its meaning changes over time. setDecoderROI first writes pixels or percentages into it,
     * then setAutoRect replaces it with rotated percentages.
     */
    private Rect RECT_ROI = new Rect();
    /**
     * True when the last ROI given to setDecoderROI was in pixels.
     */
    private boolean is_param_RECT_ROI_pxValues = false;

    /**
     * Read only by the rule that hides the preview; a placement of 0,0,1,1 hides it.
     */
    private double xP = 0;
    private double yP = 0;
    private double widthP = 10;
    private double heightP = 10;

    private boolean scanInView = false;

    /**
     * Set on the first handler message and never cleared in this class, so getFrame records only
     * that first message's frame.
     */
    private boolean frameRefObtained = false;


    private void decode(final byte[] save, final int width, final int height) {
        // Caps the thread limit at the connector's MAX_THREADS before it is used below.
        if (cameraConnector.param_maxThreads > cameraConnector.MAX_THREADS)
            cameraConnector.param_maxThreads = cameraConnector.MAX_THREADS;

        // The frame is recorded even when it will not be scanned, so getLastFrame stays current
        // while the scanner is stopped or busy.
        if (save != null) {
            this.theLastFrame = save;

            this.theLastFrameWidth = width;
            this.theLastFrameHeight = height;
            this.theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }

        // Frames are dropped, not queued, when the thread cap is reached or decoding is stopped.
        if (activeThreads.get() >= cameraConnector.param_maxThreads || state == State.STOPPED)
            return;

        // Counted before the thread starts, so frames that follow at once see it.
        activeThreads.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The decoder scans a private copy, and that copy becomes theLastDFrame, so the
                // decoded frame stays fixed even if the source array is written again.
                byte[] raw = save.clone();
                byte[] rawResults = BarcodeScanner.MWBscanGrayscaleImage(raw, width, height);

                // A scan that finishes after the scanner was stopped, including by another
                // worker's success, is discarded.
                if (state == State.STOPPED) {
                    activeThreads.decrementAndGet();
                    return;
                }

                ArrayList<BarcodeScanner.MWResult> results = new ArrayList<>();

                if (rawResults != null) {
                    // Results are parsed only in result type 2, the type initDecoder sets.
                    if (BarcodeScanner.MWBgetResultType() == 2) {
                        BarcodeScanner.MWResults mwResults = new BarcodeScanner.MWResults(rawResults);
                        for (int ii = 0; ii < mwResults.count; ii++) {
                            results.add(mwResults.getResult(ii));
                        }
                    }
                }

                if (results.size() > 0) {
                    // Stopping here makes later frames and other workers skip, so one success is
                    // reported per decoding session.
                    state = State.STOPPED;

                    if (save != null) {
                        theLastDFrame = raw;
                        theLastDFrameWidth = width;
                        theLastDFrameHeight = height;
                        theLastDFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    }

                    for (BarcodeScanner.MWResult result : results) {
                        // Each found code is passed to MWBsetDuplicate before it is reported.
                        BarcodeScanner.MWBsetDuplicate(result.bytes, result.bytesLength);
                    }

                    // stopScanner clears the handler, so it is read once and a cleared one sends
                    // nothing.
                    Handler target = handler;
                    Message message = (target != null) ? Message.obtain(target, MSG_DECODE_SUCCESS, results) : null;
                    if (message != null) {
                        // arg1 carries the code type for a single result and -1 when several codes
                        // were found.
                        if (results.size() == 1) {
                            message.arg1 = results.get(0).type;
                        } else {
                            message.arg1 = -1;
                        }
                        message.sendToTarget();
                    }

                } else {
                    // A failure is also posted, so the handler still sees a message and runs its
                    // show-surface step.
                    Handler target = handler;
                    if (target != null) {
                        Message message = Message.obtain(target, MSG_DECODE_FAILED);
                        if (message != null) {
                            message.sendToTarget();
                        }
                    }
                }
                // Releases the worker's slot so later frames can start new threads.
                activeThreads.decrementAndGet();
            }
        }).start();

    }

    private void getFrame(Message m, int ch) {
        if (frameRefObtained) {
            return;
        }
        // Only the first message stores a frame here; later messages return at once.
        frameRefObtained = true;
        if (m.obj != null) {
            byte[] save = (byte[]) m.obj;
            this.theLastFrame = save;

            // arg1 and arg2 are read as the width and height carried with the frame bytes.
            this.theLastFrameWidth = m.arg1;
            this.theLastFrameHeight = m.arg2;
            this.theLastFrameOrientation = ((WindowManager) sActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        }
    }

    private void initCamera(boolean openCamera) {
        if (openCamera) {

            try {

                // The desired preview size must be set before openDriver, which opens the camera
                // with it.
                if (param_EnableHiRes) {
                    SolvilioCameraManager.setDesiredPreviewSize(1920, 1080);
                } else {
                    SolvilioCameraManager.setDesiredPreviewSize(1280, 720);
                }

                cameraConnector.solvilioCameraManager.openDriver(sActivity, surfaceView, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                // -1 marks an unknown maximum, so the camera is queried once and the result is
                // cached on the connector.
                if (cameraConnector.maxZoom == -1)
                    cameraConnector.maxZoom = cameraConnector.solvilioCameraManager.getMaxZoom();

                // A maximum of 100 or less means no zoom is available, so the button is hidden
                // whatever param_EnableZoom says.
                if (cameraConnector.maxZoom <= 100) {
                    if (zoomButton != null)
                        zoomButton.setVisibility(View.GONE);
                } else {
                    if (param_EnableZoom) {
                        if (zoomButton != null)
                            zoomButton.setVisibility(View.VISIBLE);
                    }
                }

            } catch (IOException | RuntimeException e) {
                // If opening fails, no handler is created and no preview is started, so the
                // scanner shows nothing and reports nothing.
                return;
            }

            // Camera info is read through the legacy Camera API whichever manager is in use, and a
            // reported orientation of 270 selects a different decoder flag.
            Camera.CameraInfo info = new Camera.CameraInfo();
            cameraOrientation270 = false;
            Camera.getCameraInfo(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, info);
            if (info.orientation == 270) {
                BarcodeScanner.MWBenableFlag(0, 24);
                cameraOrientation270 = true;
            } else {
                BarcodeScanner.MWBenableFlag(0, 16);
            }
        } else {
            // Reuse path: the camera is already open, so only the legacy manager's display
            // orientation is refreshed.
            if ((cameraConnector.solvilioCameraManager instanceof CameraManager && ((CameraManager) cameraConnector.solvilioCameraManager).camera != null)) {
                ((CameraManager) cameraConnector.solvilioCameraManager).setCameraDisplayOrientation(SolvilioCameraManager.USE_FRONT_CAMERA ? 1 : 0, ((CameraManager) cameraConnector.solvilioCameraManager).camera, sActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }

        // The handler is created once and reused across restarts until stopScanner clears it.
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message m) {
                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any message, whether a frame, a success or a failure, is taken as
                            // proof that frames arrive: the surface is shown and the spinner
                            // hidden.
                            if (rlSurfaceContainer != null) {
                                if (rlSurfaceContainer.getVisibility() == View.INVISIBLE) {
                                    rlSurfaceContainer.setVisibility(View.VISIBLE);
                                }
                            }
                            if (pBar != null && pBar.getVisibility() == View.VISIBLE) {
                                pBar.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The second argument is not read by getFrame.
                    getFrame(m, 1);

                    // Frame messages start a decode. Success messages stop the scanner and pass
                    // the result list to the connector; other messages do nothing more.
                    if (m.what == MSG_DECODE) {
                        decode((byte[]) m.obj, m.arg1, m.arg2);
                    } else if (m.what == MSG_DECODE_SUCCESS) {
                        state = State.STOPPED;

                        cameraConnector.foundBarcode((ArrayList) m.obj);
                    }

                    // Returning false lets the Handler's default handling run, which this plain
                    // Handler leaves empty.
                    return false;
                }
            });
        }

        // state is set after preview starts but before the first frame is requested, so no frame
        // can see the previous session's state.
        cameraConnector.solvilioCameraManager.startPreview();
        this.state = startingState;
        cameraConnector.solvilioCameraManager.requestPreviewFrame(handler, MSG_DECODE);

        // Applies the current zoom level without animation, so a restart keeps the zoom that was
        // selected.
        updateZoom(false);
    }

    private void stopScanner() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Set first, so workers still in flight discard their results.
                state = State.STOPPED;

                cameraConnector.zoomLevel = 0;

                // Turns the torch off only if flashOn is true, through the same toggle path as the
                // button.
                turnFlash_ON_OFF(false);

                // Points frame delivery at a new Handler with no callback, so any further frames
                // are ignored instead of being decoded.
                cameraConnector.solvilioCameraManager.requestPreviewFrame(new Handler(), MSG_DECODE);

                // Everything below needs the view tree; without it only the state, zoom level,
                // torch and frame target are reset.
                if (rlFullScreen != null) {
                    if (param_OverlayMode == OM_MW) {
                        cameraConnector.mwOverlay.removeOverlay();
                    } else {
                        if (rlSurfaceContainer != null && param_OverlayMode == OM_IMAGE)
                            rlSurfaceContainer.removeView(overlayImage);
                    }

                    // zoomLevel was set to 0 above, so this animates back to 100 before the
                    // preview stops.
                    updateZoom(true);
                    cameraConnector.solvilioCameraManager.stopPreview();
                    // Full-screen mode tears the views down so the next start builds them again;
                    // embedded mode only hides them.
                    if (cameraConnector.scanInFullScreen) {
                        resetScannerViews();
                    } else {
                        rlFullScreen.setVisibility(View.GONE);
                    }
                    // Cleared after the views change, so a worker that reads it later sends
                    // nothing.
                    PartialView.this.handler = null;
                    stopProgressBarUpdate();
                }
            }
        });

    }

    public void resetScannerViews() {
        // Children are removed before the references are cleared, so no view keeps a parent that
        // could block it from being added again.
        if (rlSurfaceContainer != null) rlSurfaceContainer.removeAllViews();
        if (scrollView != null) scrollView.removeView(rlSurfaceContainer);
        if (rlFullScreen != null) rlFullScreen.removeAllViews();

        overlayImage = null;
        flashButton = null;
        zoomButton = null;
        closeButton = null;
        overlayView = null;
        softButton = null;
        surfaceView = null;
        rlSurfaceContainer = null;
        scrollView = null;
        pBar = null;
        // With rlFullScreen null, the next startScannerView takes the first-build path and creates
        // a new texture view, which opens the camera again.
        if (rlFullScreen != null) {
            if (rlFullScreen.getParent() != null)
                ((ViewGroup) rlFullScreen.getParent()).removeView(rlFullScreen);
        }
        rlFullScreen = null;
    }

    public void setSoftTrigger(final RelativeLayout triggerButton) {

        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only stored. The trigger is added during the next first-time build of the view
                // tree, not into a tree that already exists.
                softButton = triggerButton;
            }
        });
    }

    /**
     * Milliseconds elapsed in the current countdown.
     */
    int progressBarCurrentDuration = 0;

    public void resetProgressBar(int duration) {
        if (progressHandler != null)
            stopProgressBarUpdate();

        // In layouts without the countdown bar the call ends here, after stopping any countdown
        // already running.
        if (pbProgress == null)
            return;

        // A duration of 0 hides the bar. Any other value restarts the countdown from zero,
        // measured in milliseconds.
        if (duration == 0) {
            pbProgress.setVisibility(View.GONE);
        } else {
            pbProgress.setVisibility(View.VISIBLE);
            progressBarCurrentDuration = 0;
            pbProgress.setMax(duration);
            startProgressBarUpdate();
        }
    }

    Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each tick adds 250 ms. With a 1000 ms duration the bar shows 750, 500, 250 and then
            // 0, which stops the updates 750 ms after the start.
            progressBarCurrentDuration += 250;

            pbProgress.setProgress(pbProgress.getMax() - progressBarCurrentDuration);
            if (progressBarCurrentDuration >= pbProgress.getMax()) {
                stopProgressBarUpdate();
            } else {
                // Reschedules itself through progressHandler, so clearing that handler ends the
                // chain.
                progressHandler.postDelayed(mProgressUpdater, 250);
            }
        }
    };

    private void startProgressBarUpdate() {
        progressHandler = new Handler();
        // The first tick runs immediately, and the Handler is bound to the calling thread's
        // looper.
        mProgressUpdater.run();
    }

    private void stopProgressBarUpdate() {
        try {
            // With no countdown running, progressHandler is null and the resulting
            // NullPointerException is caught, so callers such as stopScanner can call this without
            // checking first.
            progressHandler.removeCallbacks(mProgressUpdater);
            progressHandler = null;
        } catch (Exception e) {

            // Catch the exception, if any.
        }
    }

    // endregion
}
