/*
 * Handles camera2 device lifecycle events for a CameraPreview and its activity, both held through
 * weak references. On open, the preview's open/close lock is released, the device is handed to the
 * preview and a preview session is created. On disconnect or error, the lock is released, the
 * device is closed and the preview's camera is set to null. An error also asks the activity to
 * remove its native control.
 */
package com.melleno.selene.controls;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.support.annotation.NonNull;

import com.melleno.selene.CLogger;
import com.melleno.selene.DefaultActivity;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraPreviewStateCallback extends CameraDevice.StateCallback
{
	private WeakReference<DefaultActivity> m_context;
	private WeakReference<CameraPreview> m_parent;
	
	public CameraPreviewStateCallback(DefaultActivity context, CameraPreview parent)
	{
		m_context = new WeakReference<DefaultActivity>(context);
		m_parent = new WeakReference<CameraPreview>(parent);
	}
	
	@Override
	public void onOpened(@NonNull CameraDevice cameraDevice)
	{
		CameraPreview parent = m_parent.get();
		if (parent != null)
		{
			//This is called when the camera is open
			parent.releaseCameraOpenCloseLock();
			CLogger.Log(CLogger.LOG_INFO, 100044, "Camera Preview - onOpened called.");
			parent.setCamera(cameraDevice);
			parent.createCameraPreview();
		}
		else
		{
			// No preview is left to take the device, so it is closed here.
			cameraDevice.close();
		}
	}

	@Override
	public void onDisconnected(@NonNull CameraDevice cameraDevice)
	{
		CameraPreview parent = m_parent.get();
		if (parent != null)
		{
			parent.releaseCameraOpenCloseLock();
			CLogger.Log(CLogger.LOG_INFO, 100044, "Camera Preview - onDisconnected called. Closing camera device.");
			cameraDevice.close();
			parent.setCamera(null);
		}
	}

	@Override
	public void onError(@NonNull CameraDevice cameraDevice, int error)
	{
		CameraPreview parent = m_parent.get();
		if (parent != null)
		{
			parent.releaseCameraOpenCloseLock();
			// The log is at alert level, unlike the info-level logs for open and disconnect, and
			// includes the camera2 error code.
			CLogger.Log(CLogger.LOG_ALERT, 100044, "Camera Preview - onError called, error code: " + error);
			cameraDevice.close();
			parent.setCamera(null);
		}
		
		// The activity is checked separately from the preview, so the native control is still
		// removed after the preview has been collected.
		DefaultActivity act = m_context.get();
		if (act != null)
		{
			act.removeNativeControl();
		}
	}
}
