/*
 * Receives the result of configuring a camera2 capture session for a CameraPreview. The preview is
 * held only through a weak reference, so this callback does not keep it alive. On success the
 * session is stored on the preview and updatePreview is then called; on failure the event is only
 * logged.
 */
package com.melleno.selene.controls;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCaptureSession;
import android.os.Build;
import android.support.annotation.NonNull;

import com.melleno.selene.CLogger;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraPreviewCaptureSessionStateCallback extends CameraCaptureSession.StateCallback
{
	private WeakReference<CameraPreview> m_preview;
	
	public CameraPreviewCaptureSessionStateCallback(CameraPreview preview)
	{
		m_preview = new WeakReference<CameraPreview>(preview);
	}
	
	@Override
	public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession)
	{
		CameraPreview preview = m_preview.get();
		
		// If the preview has already been collected, nothing is done with the configured session.
		if (preview != null)
		{
			preview.setCameraCaptureSession(cameraCaptureSession);
			preview.updatePreview();
		}
	}

	@Override
	public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession)
	{
		// The preview is not notified of the failure, so its stored session is left unchanged.
		CLogger.Log(CLogger.LOG_INFO, 100044, "onConfigureFailed called for the cameraCaptureSession");
	}
}
