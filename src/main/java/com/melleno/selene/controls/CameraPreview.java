/*
 * A full-screen photo control. It inflates a camera layout and waits for the CameraX provider on
 * the main thread. Once the provider is ready, it binds a back-facing preview and a still-capture
 * use case to the activity's lifecycle. A capture writes the image bytes to the temp file and
 * shows them for review, where the user can retry or confirm. Pinch zooms the preview and a tap
 * starts focus and metering. The flash mode is read from shared preferences at construction and
 * saved back in cleanup.
 */
package com.melleno.selene.controls;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.melleno.selene.CLogger;
import com.melleno.selene.DefaultActivity;
import com.melleno.selene.R;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Every camera-dependent field (cameraProvider, imageCapture, cameraControl, cameraInfo) stays
 * null until the provider future resolves. Each handler checks for null, so taps that arrive
 * before the camera is bound do nothing instead of failing.
 */
@SuppressLint("ViewConstructor")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraPreview extends CameraBase {

    private ProcessCameraProvider cameraProvider;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private PreviewView previewView;
    private ConstraintLayout previewConstraint;
    private ConstraintLayout confirmationConstraint;
    private Button captureButton;
    private ImageButton cancelButton;
    private ImageButton retryButton;
    private ImageButton confirmButton;
    private ImageView confirmationImage;
    private ImageButton flashButton;
    private ImageButton flashOnButton;
    private ImageButton flashOffButton;
    private ImageButton flashAutoButton;
    private LinearLayout layoutFlashOptions;
    private ScaleGestureDetector scaleGestureDetector;
    private CameraControl cameraControl;
    private CameraInfo cameraInfo;
    private ImageCapture imageCapture;
    private File file;
    private int flashMode;
    private SharedPreferences cameraFlashState;


    private View inflatedView;

    /**
     * The order matters here. init must run first so that file points at the temp path. Next,
     * m_context and flashMode are set. Only then can initCameraButtonsAndView pick the flash icon
     * and schedule the provider listener that builds ImageCapture from flashMode.
     */
    public CameraPreview(Context context, JSONObject config, String tempImageFilename) {
        super(context, config, tempImageFilename);

        init();

        m_context = (DefaultActivity) context;
        m_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        cameraFlashState = m_context.getSharedPreferences("com.melleno.selene.controls", Context.MODE_PRIVATE);
        // With no saved value, for example on first use, the flash starts off.
        flashMode = cameraFlashState.getInt("cameraFlashState", ImageCapture.FLASH_MODE_OFF);

        initCameraButtonsAndView();
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initCameraButtonsAndView() {
        // The view is inflated with no parent. getView hands it to the host, which attaches it.
        LayoutInflater layoutInflater = (LayoutInflater) m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflatedView = layoutInflater.inflate(R.layout.activity_camera, null);

        previewView = inflatedView.findViewById(R.id.cameraPreviewView);
        previewConstraint  = inflatedView.findViewById(R.id.previewConstraint);
        confirmationConstraint  = inflatedView.findViewById(R.id.confirmationConstraint);
        confirmationImage  = inflatedView.findViewById(R.id.confirmationImage);
        layoutFlashOptions  = inflatedView.findViewById(R.id.layoutFlashOptions);

        // The listener runs on the main executor, so the views and CameraX can be used directly
        // inside it. It fires only after the future completes, so get() does not block. It either
        // returns the provider or throws the exceptions caught below.
        cameraProviderFuture = ProcessCameraProvider.getInstance(m_context);
        cameraProviderFuture.addListener(() -> {
            // A control closed before the provider resolved binds no camera.
            if (cameraProviderFuture == null)
                return;
            try {
                cameraProvider = cameraProviderFuture.get();

                createCameraPreview(cameraProvider);
            }
            catch (ExecutionException ex) {
                // A provider that fails to load ends the control through returnFailed, so the user
                // never sees a preview.
                CLogger.LogStackTrace(100044, "initCameraButtonsAndView - ExecutionException caught: ", ex);
                returnFailed("ExecutionException caught in initCameraButtonsAndView");
            }
            catch (InterruptedException ex) {
                CLogger.LogStackTrace(100044, "initCameraButtonsAndView - InterruptedException caught: ", ex);
                returnFailed("InterruptedException caught in initCameraButtonsAndView");
            }
        }, ContextCompat.getMainExecutor(m_context));

        captureButton = inflatedView.findViewById(R.id.captureButton);
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CLogger.Log(CLogger.LOG_DEBUG, 100044,"Capture button has been clicked - attempting to capture image.");

                // The button is disabled for the whole capture, so a second tap cannot start an
                // overlapping capture. It is enabled again only by resetCameraToRetry or by the
                // early return in takePicture.
                captureButton.setEnabled(false);
                takePicture();
            }
        });

        cancelButton = inflatedView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This calls CameraBase's cancel directly through the enclosing instance.
                CameraPreview.super.cancel();
            }
        });

        retryButton = inflatedView.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetCameraToRetry();
            }
        });

        confirmButton = inflatedView.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish(Activity.RESULT_OK);
            }
        });

        flashButton = inflatedView.findViewById(R.id.flashButton);
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutFlashOptions.setVisibility(View.VISIBLE);
            }
        });

        // The icon mirrors the mode restored from preferences. Any value other than off or on gets
        // the auto icon.
        if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            flashButton.setImageResource(R.drawable.flashoff);
        }
        else if (flashMode == ImageCapture.FLASH_MODE_ON) {
            flashButton.setImageResource(R.drawable.flashon);
        }
        else {
            flashButton.setImageResource(R.drawable.ic_baseline_flash_auto_24);
        }

        flashOffButton = inflatedView.findViewById(R.id.flashOffButton);
        flashOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutFlashOptions.setVisibility(View.GONE);
                flashMode = ImageCapture.FLASH_MODE_OFF;
                flashButton.setImageResource(R.drawable.flashoff);
                // Each flash option updates the field, the icon and the live ImageCapture
                // together. If tapped before the camera is bound, the field alone is set, and the
                // ImageCapture is built with it.
                setUpFlash();
            }
        });

        flashOnButton = inflatedView.findViewById(R.id.flashOnButton);
        flashOnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutFlashOptions.setVisibility(View.GONE);
                flashMode = ImageCapture.FLASH_MODE_ON;
                flashButton.setImageResource(R.drawable.flashon);
                setUpFlash();
            }
        });

        flashAutoButton = inflatedView.findViewById(R.id.flashAutoButton);
        flashAutoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutFlashOptions.setVisibility(View.GONE);
                flashMode = ImageCapture.FLASH_MODE_AUTO;
                flashButton.setImageResource(R.drawable.ic_baseline_flash_auto_24);
                setUpFlash();
            }
        });

        setUpZoomAndTapFocus();
    }

    /**
     * Pinch and tap share one touch listener. Every event goes to the scale detector, and a tap is
     * also turned into a focus request.
     */
    private void setUpZoomAndTapFocus() {
        scaleGestureDetector = new ScaleGestureDetector(m_context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector detector) {
                // Relies on cameraInfo, and on the zoom state having a value, which exists only
                // after createCameraPreview has run; before that a pinch does nothing.
                if (cameraInfo == null)
                    return false;
                // The new ratio is the current ratio times this gesture step's factor. For
                // example, a current zoom of 2.0 and a step factor of 1.1 request 2.2. Spreading
                // the fingers gives factors above 1, so zoom goes up.
                float zoomRatio = cameraInfo.getZoomState().getValue().getZoomRatio();
                float scaleFactor = detector.getScaleFactor();

                cameraControl.setZoomRatio(zoomRatio * scaleFactor);

                return true;
            }
        });

        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event, including the ones that end in a tap.
                // Returning true keeps the preview receiving the rest of the gesture.
                scaleGestureDetector.onTouchEvent(event);

                // ACTION_UP fires when the last pointer lifts, so focus is also requested at the
                // final finger position when a pinch ends.
                if(event.getAction() == MotionEvent.ACTION_UP && cameraControl != null) {
                    MeteringPointFactory meteringPointFactory = previewView.getMeteringPointFactory();
                    // The preview's factory maps view coordinates to a point the camera can meter,
                    // so the raw touch coordinates can be used here.
                    MeteringPoint meteringPoint = meteringPointFactory.createPoint(event.getX(), event.getY());

                    FocusMeteringAction.Builder actionBuilder = new FocusMeteringAction.Builder(meteringPoint);

                    cameraControl.startFocusAndMetering(actionBuilder.build());
                }

                return true;
            }
        });
    }

    /**
     * This returns to the live preview and re-arms capture. The temp file is left alone, and the
     * next capture overwrites it.
     */
    private void resetCameraToRetry() {
        previewConstraint.setVisibility(View.VISIBLE);
        confirmationConstraint.setVisibility(View.GONE);
        captureButton.setEnabled(true);
    }

    private  void setPictureConfirmationView() {
        previewConstraint.setVisibility(View.GONE);
        confirmationConstraint.setVisibility(View.VISIBLE);
    }

    private void takePicture() {
        // Before the camera is bound there is nothing to capture with; the button stays usable.
        if (imageCapture == null) {
            captureButton.setEnabled(true);
            return;
        }
        // The in-memory callback is used instead of a file callback. The bytes are written by
        // saveImageCaptured, and the callback runs on the main thread so it can update views.
        imageCapture.takePicture(ContextCompat.getMainExecutor(m_context), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                // saveImageCaptured always closes the proxy. After this call, only the ImageInfo
                // read below is taken from it.
                saveImageCaptured(image);
                // A failed save has reported the failure and closed the control.
                if (confirmationImage == null)
                    return;

                // The preview bitmap is decoded back from the file just written. The shown image
                // is therefore exactly what confirm hands on.
                final Bitmap imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

                confirmationImage.setImageBitmap(imageBitmap);

                // Only a reported rotation of 90 degrees is applied to the confirmation view. Any
                // other value leaves the view's rotation as it was.
                if (image.getImageInfo().getRotationDegrees() == 90) {
                    confirmationImage.setRotation(90);
                }

                setPictureConfirmationView();
            }

            @Override
            public void onError(@NonNull ImageCaptureException ex) {
                super.onError(ex);

                CLogger.LogStackTrace(100044, "takePicture - ImageCaptureException caught: ", ex);
                // A failed capture ends the control with an error, so the capture button is not
                // re-enabled here.
                returnFailed("ImageCaptureException caught in takePicture");
            }
        });
    }

    /**
     * This is called once, from the provider listener. The ImageCapture is built with the current
     * flashMode, so a mode picked before binding takes effect. bindToLifecycle ties both use cases
     * to the activity, so CameraX starts and stops them with it.
     */
    private void createCameraPreview(ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder()
                .build();

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();

        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageCapture = new ImageCapture.Builder()
                .setFlashMode(flashMode)
                .build();

        Camera camera = cameraProvider.bindToLifecycle(m_context, cameraSelector, imageCapture, preview);
        // cameraControl and cameraInfo are set only after binding succeeds. Their being non-null
        // is what the zoom and focus handlers test.
        cameraControl = camera.getCameraControl();

        cameraInfo = camera.getCameraInfo();
    }

    /**
     * This is a no-op until the camera is bound. The flashMode field still carries the choice into
     * createCameraPreview.
     */
    private void setUpFlash() {
        if (imageCapture != null)
            imageCapture.setFlashMode(flashMode);
    }

    @Override
    public void init() {
        super.init();
        // tempFilename is set by the base constructor. The same File is overwritten by each
        // capture and read back for the confirmation bitmap.
        file = new File(this.tempFilename);
    }

    /**
     * Nulling cameraProviderFuture makes a provider listener that is still pending return without
     * binding. Nulling confirmationImage stops a capture callback that is still in flight.
     * unbindAll releases the camera. cameraFlashState is kept so the final write below can still
     * run.
     */
    @Override
    public void cleanup() {
        m_context = null;

        if (captureButton != null) {
            captureButton.setOnClickListener(null);
            captureButton = null;
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
            cancelButton = null;
        }

        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
            confirmButton = null;
        }

        if (retryButton != null) {
            retryButton.setOnClickListener(null);
            retryButton = null;
        }

        if (inflatedView != null) {
            inflatedView.setOnClickListener(null);
            inflatedView = null;
        }

        if (previewView != null) {
            previewView.setOnTouchListener(null);
            previewView = null;
        }

        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        cameraProviderFuture = null;
        previewConstraint = null;
        confirmationConstraint = null;
        confirmationImage = null;
        imageCapture = null;
        cameraControl = null;
        cameraInfo = null;

        // apply() writes the preference asynchronously. The next CameraPreview reads this value in
        // its constructor.
        cameraFlashState.edit().putInt("cameraFlashState", flashMode).apply();
    }

    @Override
    public void onDestroy() {
        CLogger.Log(CLogger.LOG_INFO, 100044, "onDestroy for CameraPreview has been called.");
    }

    @Override
    public void handleKeyEvent(KeyEvent event) {
        int dispatchKeyCode = event.getKeyCode();

        if (dispatchKeyCode == KeyEvent.KEYCODE_CAMERA)
        {
            CLogger.Log(CLogger.LOG_INFO, 0, "KEYCODE_CAMERA has been caught in CameraPreview - taking picture.");

            // Unlike the capture button, the hardware camera key does not disable anything.
            // Repeated presses each start a capture.
            takePicture();
        }
    }

    @Override
    public void onPause() {
        CLogger.Log(CLogger.LOG_INFO, 100044, "onPause for CameraPreview has been called.");
    }

    @Override
    public void onResume() {
        CLogger.Log(CLogger.LOG_INFO, 100044, "onResume for CameraPreview has been called.");
    }

    @Override
    public View getView() {
        return inflatedView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the control itself are used only for pinch-zoom. Returning true
        // consumes them.
        scaleGestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * The bytes of the image's first plane are written to file unchanged. On a write failure the
     * error is reported through returnFailed. Either way, the proxy and the stream are closed in
     * finally.
     */
    private void saveImageCaptured(ImageProxy image) {
        FileOutputStream fileOutputStream = null;
        try {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // Sized by remaining, so the image's bytes from the buffer's position to its limit are
            // copied.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            // The stream opens without append, so each capture replaces the previous temp file
            // instead of adding to it.
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bytes);

            CLogger.Log(CLogger.LOG_INFO, 100044, "Image has been successfully saved.");
        }
        catch (FileNotFoundException ex) {
            CLogger.Log(CLogger.LOG_INFO, 100044, "FileNotFoundException caught: " + ex);
            returnFailed("File does not exist.");
            onDestroy();
        }
        catch (IOException ex) {
            CLogger.Log(CLogger.LOG_INFO, 100044, "IOException caught: " + ex);
            returnFailed("IOException has caused save failure.");
            onDestroy();
        }
        finally {
            if (image != null) {
                // The proxy must be closed on every path, including failure. ImageCapture does not
                // deliver further images while one is still held.
                image.close();
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException ex) {
                    CLogger.Log(CLogger.LOG_ALERT, 100044, "Failed to close image file, ex: " + ex);
                }
            }
        }
    }

}
