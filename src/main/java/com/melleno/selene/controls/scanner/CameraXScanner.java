package com.melleno.selene.controls.scanner;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.melleno.selene.CLogger;
import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.DefaultActivity;
import com.melleno.selene.R;
import com.melleno.selene.controls.BaseView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen barcode scanner control that binds a CameraX preview and an ML Kit analyzer to the
 * hosting activity, and reports one scanned barcode, or a cancellation, to JavaScript.
 */
@SuppressLint("ViewConstructor")
@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class CameraXScanner extends BaseView {
    private View inflatedView;
    private ImageButton flashButton;
    private PreviewView previewView;
    private CameraSelector cameraSelector;
    private Preview preview;
    private ViewFinderOverlay overlay;
    private Camera camera;
    private ImageAnalysis imageAnalysis;
    private Scanner analyzer;
    private ScaleGestureDetector scaleGestureDetector;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    private boolean flashState = false;
    /**
     * Starts true so that any close before a barcode is sent reports a cancelled result in
     * onDestroy; only a successful scan sets it to false.
     */
    private boolean cancelled = true;
    private CameraControl cameraControl;
    private CameraInfo cameraInfo;

    static final int MODULE = 100067;
    private static String EVENT_BARCODE = "barcode";
    private static String EVENT_SEND_BARCODE = "send_barcode";
    private static String EVENT_PARAMETER = "parameter";
    private static String EVENT_ITEMNAME = "itemName";
    private static String EVENT_TYPE = "eventType";

    private static String BARCODE_CODE = "code";
    private static String BARCODE_TYPE = "type";
    private static String BARCODE_CANCELLED = "cancelled";

    public CameraXScanner(Context context, JSONObject config, String id) {
        super(context, config, id);
        // checkCameraHardware runs against the context the superclass stored, before the cast
        // below, and returns false for a null context.
        if (!checkCameraHardware(m_context))
            this.close("device has no camera");
        else {
            // The cast requires the context to be a DefaultActivity; a different Context type
            // throws ClassCastException here.
            m_context = (DefaultActivity) context;
            m_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            initCameraButtonsAndView();
        }
    }

    public void initCameraButtonsAndView() {
        LayoutInflater inflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout file to put into the app
        inflatedView = inflater.inflate(R.layout.activity_camera_x_scanner, null);

        // Initialise previewView, which will hold the camera preview
        previewView = inflatedView.findViewById(R.id.cameraPreviewView);

        // Initialise overlay, then set the size of the view finder. It seems this has to be done here
        // because if it is done immediately, the view isn't loaded yet, leading to the view finder
        // only appearing once a redraw is forced (F.ex. pressing flash button)
        overlay = inflatedView.findViewById(R.id.overlay);
        // Posting defers the sizing until after layout, so that getWidth and getHeight inside
        // setViewFinder are no longer zero.
        overlay.post(overlay::setViewFinder);

        // Initialise cameraProviderFuture and exception handling
        cameraProviderFuture = ProcessCameraProvider.getInstance(m_context);
        // The camera is bound on the main thread once the provider resolves. Until then
        // cameraControl and cameraInfo are null, and the flash button, pinch and tap do nothing.
        cameraProviderFuture.addListener(() -> {
            // A control closed before the provider resolved binds no camera.
            if (cameraProviderFuture == null)
                return;
            try {
                cameraProvider = cameraProviderFuture.get();
                createCameraPreview(cameraProvider);
            } catch (ExecutionException e) {
                CLogger.LogStackTrace(MODULE, "initCameraButtonsAndView - ExecutionException caught: ", e);
            } catch (InterruptedException e) {
                CLogger.LogStackTrace(MODULE, "initCameraButtonsAndView - InterruptedException caught: ", e);
            }
        }, ContextCompat.getMainExecutor(m_context));

        // Initialise flashButton, and nested onClick listener
        flashButton = inflatedView.findViewById(R.id.flashButton);

        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon and flashState track the state this button requested, not the state the
                // camera reports. Before the camera is bound there is no torch to switch.
                if (cameraControl == null)
                    return;
                if (flashState) {
                    flashButton.setImageResource(R.drawable.flashbuttonoff);
                    cameraControl.enableTorch(false);
                    flashState = false;
                }
                else {
                    flashButton.setImageResource(R.drawable.flashbuttonon);
                    cameraControl.enableTorch(true);
                    flashState = true;
                }
            }
        });

        setUpZoomAndTapFocus();
    }

    // Sets up pinch zoom and touch to focus
    private void setUpZoomAndTapFocus() {
        // An OnScaleGestureListener can be assigned to a ScaleGestureDetector to receive pinch gestures
        // This ScaleGestureDetector will handle camera pinch zoom
        scaleGestureDetector = new ScaleGestureDetector(m_context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Perform a pinch zoom. currentZoom holds the current zoom level, while factor holds the scale for the zoom,
                // calculated by the gesture detector. zoom then holds what the camera control should be zoomed by to perform the pinch zoom
                if (cameraInfo == null)
                    return false;
                float currentZoom = cameraInfo.getZoomState().getValue().getZoomRatio();
                float factor = detector.getScaleFactor();
                // The ratio is multiplied rather than set, so successive gesture steps compound.
                // For example, 2.0 times a factor of 1.1 gives 2.2. CameraX rejects a ratio
                // outside the camera's supported range, and the zoom does not change.
                float zoom = currentZoom * factor;

                cameraControl.setZoomRatio(zoom);
                return true;
            }
        });

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Handle pinch zoom
                scaleGestureDetector.onTouchEvent(event);

                // Next, handle tap to focus when the finger is lifted
                if (event.getAction() == MotionEvent.ACTION_UP && cameraControl != null) {
                    // First, a MeteringPoint is constructed from the x and y coordinates of the tap
                    // This is then passed to FocusMeteringAction's Builder. A FocusMeteringAction is a struct containing
                    // a collection of MeteringPoint's and additional metadata about the metering operation
                    MeteringPoint point = previewView.getMeteringPointFactory().createPoint(event.getX(), event.getY());
                    FocusMeteringAction.Builder action = new FocusMeteringAction.Builder(point);
                    cameraControl.startFocusAndMetering(action.build());
                }

                // Consume the event so no other listeners receive it
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without this, only continuous presses and drags will generate events. For scale (zoom) detection, we need pinch events.
        // These are special MotionEvents actions which we must pass down to the ScaleGestureDetector
        scaleGestureDetector.onTouchEvent(event);
        // Consuming the event keeps the gesture sequence coming to this view.
        return true;
    }

    private void createCameraPreview(ProcessCameraProvider cameraProvider) {
        // Preview, selector and analysis are kept in fields so that onResume can bind them again
        // after onPause has unbound them.
        preview = new Preview.Builder().build(); // Creates a new Preview use case
        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // imageAnalysis delivers frames from the camera feed to the analyzer
        // We can use this to scan a section of the camera feed for barcodes
        imageAnalysis = new ImageAnalysis.Builder()

                // ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST guarantees only one image will be processed at a time, by dropping any extra images while
                // processing is still ongoing
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Analysis runs on the main thread, which is needed because analyze reads the PreviewView
        // bitmap. The cost is that each frame's crop and upload happens on the UI thread.
        analyzer = new Scanner();
        imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(m_context), analyzer);
        // Binding to the activity's lifecycle also lets CameraX stop the camera when the activity
        // stops.
        camera = cameraProvider.bindToLifecycle(this.m_context, cameraSelector, preview, imageAnalysis);
        cameraControl = camera.getCameraControl();
        cameraInfo = camera.getCameraInfo();
    }

    protected boolean checkCameraHardware(Context context) {
        if (context != null)
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        else
            return false;
    }

    @Override
    public boolean validateConfig(){
        return true;
    }

    @Override
    public void cleanup() {
        // m_context is cleared first, so nothing below and no later callback may rely on it.
        this.m_context = null;

        if (inflatedView != null) {
            inflatedView.setOnClickListener(null);
            inflatedView = null;
        }

        if (previewView != null) {
            previewView.setOnTouchListener(null);
            previewView = null;
        }

        if (camera != null) {
            camera = null;
        }

        if (cameraProvider != null) {
            // cameraProvider stays referenced after unbinding, so a later onPause or onResume
            // still finds it.
            cameraProvider.unbindAll();
        }

        if (analyzer != null) {
            // Releases the barcode detector's resources.
            analyzer.scanner.close();
        }

        cameraProviderFuture = null;
        cameraControl = null;
        cameraInfo = null;
    }

    @Override
    public void handleKeyEvent(KeyEvent event) {
        //Keyboard has been pressed
    }

    @Override
    public void onFinish(int resultCode) {
    }

    @Override
    public void onDestroy() {
        // If the barcode scanner was cancelled, send JSON with an empty code and the cancelled value
        if (cancelled) {
            // The cancelled payload uses the number 0 for code, while a successful scan sends the
            // raw value string. Receivers must handle both types.
            JSONObject barcode = new JSONObject();

            try {
                barcode.put(BARCODE_CODE, 0);
                barcode.put(BARCODE_TYPE, "");
                barcode.put(BARCODE_CANCELLED, cancelled);
                sendToJavascript(EVENT_BARCODE, EVENT_SEND_BARCODE, barcode);
            }
            catch (JSONException e) {
                CLogger.LogStackTrace(MODULE, "onDestroy - JSONException caught: ", e);
            }
        }

        CLogger.Log(CLogger.LOG_INFO, MODULE, "onDestroy for CameraXScanner has been called.");
    }

    @Override
    public void onPause() {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "onPause for CameraXScanner has been called.");
        // Before the provider future completes there is nothing bound to release.
        if (cameraProvider != null)
            cameraProvider.unbindAll(); // Releases the camera use cases
    }

    @Override
    public void onResume() {
        CLogger.Log(CLogger.LOG_INFO, MODULE, "onResume for CameraXScanner has been called.");
        // This rebinds all three use cases, including imageAnalysis, even if it was unbound after
        // a scan. Before the provider future completes, its listener binds them instead.
        if (cameraProvider == null)
            return;
        cameraProvider.bindToLifecycle(this.m_context, cameraSelector, preview, imageAnalysis);
        // onPause's unbinding turned the torch off; it goes on again as the flash button shows.
        if (flashState)
            cameraControl.enableTorch(true);
    }

    private void sendToJavascript(String itemname, String eventtype, JSONObject data) {
        try {
            JSONObject eventobject = new JSONObject();
            eventobject.put(EVENT_ITEMNAME, itemname);
            eventobject.put(EVENT_TYPE, eventtype);
            eventobject.put(EVENT_PARAMETER, data);

            // The JSON text is pasted straight into script source. JSONObject.toString escapes the
            // values so they parse as a JavaScript object literal.
            String evalString = "cog.core.callCallback ( \"cog.events.fireEventWithObject\", " + eventobject.toString() + ");";

            CogAndroidHelper.performEval(evalString);
        }
        catch (JSONException e) {
            CLogger.LogStackTrace(MODULE, "sendToJavascript - JSONException caught: ", e);
        }
    }

    @Override
    public View getView() {
        return inflatedView;
    }

    /**
     * Analyzer that scans the visible preview for barcodes, rather than the raw camera frame, so
     * that detection matches what the user sees.
     */
    private class Scanner implements ImageAnalysis.Analyzer {
        BarcodeScanner scanner = BarcodeScanning.getClient();
        InputImage image;

        @Override
        public void analyze(ImageProxy imageProxy) {
            // Due to CameraX's internal structure, instead of getting a bitmap of the image as a whole,
            // we need get the bitmap of the preview view, as this contains the cropping and centering required
            Bitmap imageBitmapBuffer = previewView.getBitmap();
            // getBitmap returns null until the preview has a frame to show.
            if (imageBitmapBuffer == null) {
                // No preview frame available yet; release the image so analysis continues
                imageProxy.close();
                return;
            }

            // We take the middle portion of the bitmap and convert it into an InputImage,
            // the format used by the machine learning barcode scanner.
            // Then process is called, with a success and failure listener placed on it, with
            // additional steps required in the case a barcode is detected
            Bitmap cropped = Bitmap.createBitmap(imageBitmapBuffer, (int) (imageBitmapBuffer.getWidth() / 7.0), (int) (imageBitmapBuffer.getHeight() / 4.0), imageBitmapBuffer.getWidth() - (int) (imageBitmapBuffer.getWidth() / 3.5), imageBitmapBuffer.getHeight() / 2);
            if (cropped != null) {
                // The bitmap is already upright as displayed, so the rotation passed is 0.
                image = InputImage.fromBitmap(cropped, 0);
                scanner.process(image)
                        .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                            @Override
                            public void onSuccess(List<Barcode> barcodes) {
                                for (Barcode barcode : barcodes) {
                                    // A barcode has been scanned, unbind the image analysis as we have no more use for it.
                                    cameraProvider.unbind(imageAnalysis);

                                    cancelled = false;

                                    // At this point, a barcode has been scanned so send it back to JavaScript
                                    JSONObject scannedBarcode = new JSONObject();
                                    try {
                                        // Scanned data is stored using key value pairs, which we add here
                                        scannedBarcode.put(BARCODE_CODE, barcode.getRawValue());
                                        scannedBarcode.put(BARCODE_TYPE, barcode.getFormat());
                                        scannedBarcode.put(BARCODE_CANCELLED, cancelled);

                                        // Send the data back to JavaScript
                                        CLogger.Log(CLogger.LOG_INFO, MODULE, "Barcode scanned, sending data to framework: " + scannedBarcode);
                                        sendToJavascript(EVENT_BARCODE, EVENT_SEND_BARCODE, scannedBarcode);
                                    } catch (JSONException e) {
                                        CLogger.LogStackTrace(MODULE, "analyze - JSONException caught: ", e);
                                    }

                                    // Wait half a second, then cancel the control. The wait is
                                    // posted, not slept, because the task listeners run on the
                                    // main thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(CameraXScanner.this::cancel, 500);

                                    // Only the first scanned barcode is used
                                    break;
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                CLogger.Log(CLogger.LOG_ALERT, MODULE, "Scanning for barcodes failed - Error: " + e);

                                // Close the control as we need to return to JavaScript with a cancelled status
                                cancel();
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                            @Override
                            public void onComplete(@NonNull Task<List<Barcode>> task) {
                                // Closing in onComplete covers success and failure alike. Under
                                // KEEP_ONLY_LATEST, an unclosed proxy would stall analysis
                                // permanently.
                                imageProxy.close(); // This is needed so the next image can be delivered to the analyzer
                            }
                        });
            }
        }
    }
}
