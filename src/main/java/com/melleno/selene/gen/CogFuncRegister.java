/*
 * Registers a fixed table of platform methods with CogAndroidHelper in one static call. Each entry
 * gives the owning class, the method name as a string, a comma-separated list of parameter names
 * and an integer. The entries cover the background service, general Android helpers, audio,
 * Bluetooth, GPS, printing, speech, Google Maps SDK circles, markers and view transform,
 * notifications, push and the system web view. Nothing is returned and no state is kept here: each
 * call hands its entry straight to CogAndroidHelper.registerPlatformMethod.
 */
package com.melleno.selene.gen;

import com.melleno.selene.BackgroundService;
import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.CogAudio;
import com.melleno.selene.CogBluetooth;
import com.melleno.selene.CogGPS;
import com.melleno.selene.CogPrint;
import com.melleno.selene.CogSpeech;
import com.melleno.selene.Notifications;
import com.melleno.selene.PushService;
import com.melleno.selene.SeleneSystemWebView;
import com.melleno.selene.controls.googleMapSDK.CircleManager;
import com.melleno.selene.controls.googleMapSDK.MapSDKView;
import com.melleno.selene.controls.googleMapSDK.MarkerManager;

/**
 * Holds no fields and has a single static member, so it never needs an instance.
 */
public class CogFuncRegister {
    /**
     * Makes the same 83 registration calls in source order on every run. Nothing here guards
     * against a second run, so a repeat call sends all 83 entries again.
     */
    public static void registerCogFuncs(){
        // The method name is a plain string, so the compiler does not check it against
        // BackgroundService, and renaming a method there means changing this string too. The third
        // argument is the parameter-name list, which is empty for entries with no named
        // parameters. All eight BackgroundService entries pass 5 as the last argument.
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "startListeningForNetEvents","",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "stopListeningForNetEvents","",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "notifyCapabilities","array",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "reregisterPush","",5);
        // CloseService is the only BackgroundService entry with a parameter name, closeApp.
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "CloseService","closeApp",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "SecurityCheck","",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "ForceClose","",5);
        CogAndroidHelper.registerPlatformMethod(BackgroundService.class, "DebuggerCheck","",5);
        // CogAndroidHelper registers its own methods here. The final integer varies from entry to
        // entry among 1, 3 and 5, so a new entry's value must be chosen for that entry rather than
        // copied from its neighbour.
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "startService","",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "isServiceRunning","",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "bringAppToForeground","param",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "getWebViewVersion","",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "WasStartedOnBoot","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "enableRemoteDebugging","enabled",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "createNativeControl","",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "setWebViewUrl","url",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "getBuildSDKVersion","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "getMacAddress","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "AppInstalled","appName",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "IsGoodMDMInstalled","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "LaunchCoPilotIntent","appName",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "LaunchGoogleMapsIntent","config",1);
        // A parameter list with several names is one string separated by commas, here with a space
        // after each comma. Other entries, such as the map ones, leave the space out.
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "MemoryCreatePlatformLeakById","index, type, size, num",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "MemoryRemovePlatformLeakById","id",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginUpdatePlatform","",1);
        // The Plugin entries take plugin and func names. The exec and call-attached forms also
        // take args.
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginCanExecPlatform","plugin, func",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginExecPlatform","plugin, func, args",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginCallAttachedPlatform","plugin, func, args",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginAttachPlatform","plugin",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PluginDetachPlatform","plugin",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "getPlatformTimeZoneOffset","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "CloseApplication","",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PlatformTestFunc","funcName, args",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PlatformCopyPictureToDeviceGallery","source",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "SetWhiteList","appName,url",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "AddWhiteListAccess","url",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "PlatformLaunchMFA","url",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "retrieveADBLogs","",1);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "SetScreenRotationMode","orientation",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "ReserveScreenSpace","percent",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "installPlatformVersion","downloadLocation",3);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "showDisableToast","",3);
        // These last two CogAndroidHelper entries are the only ones for that class that pass 5.
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "isForegroundAppRunning","",5);
        CogAndroidHelper.registerPlatformMethod(CogAndroidHelper.class, "permissionPresentInManifest","",5);
        // Every audio and Bluetooth entry passes 1 as the final integer.
        CogAndroidHelper.registerPlatformMethod(CogAudio.class, "PlatformPlayAudio","path",1);
        CogAndroidHelper.registerPlatformMethod(CogAudio.class, "PlatformStopAudio","",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothGetState","",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothGetDevices","",1);
        // Connect names two parameters, uuid and then the address. Disconnect, write and name
        // lookup take the address alone.
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothConnect","uuid, adress",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothDisconnect","address",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothWriteData","address, data",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothStartServer","uuid",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothStopServer","",1);
        CogAndroidHelper.registerPlatformMethod(CogBluetooth.class, "PlatformBluetoothGetConnectedDeviceName","address",1);
        // CogGPS exposes one entry, which passes 5 and names six parameters in a single string.
        CogAndroidHelper.registerPlatformMethod(CogGPS.class, "configureGPS","instanceName, enabled, minTime, minDistance, reqNMEA, getLastKnown",5);
        // The print entry and the five speech entries below all pass 3.
        CogAndroidHelper.registerPlatformMethod(CogPrint.class, "RenderPrintImage","data, filename, config",3);
        CogAndroidHelper.registerPlatformMethod(CogSpeech.class, "SetupSpeech","locale",3);
        CogAndroidHelper.registerPlatformMethod(CogSpeech.class, "GetDefaultLocale","",3);
        CogAndroidHelper.registerPlatformMethod(CogSpeech.class, "CancelSpeech","",3);
        CogAndroidHelper.registerPlatformMethod(CogSpeech.class, "Speak","speech",3);
        CogAndroidHelper.registerPlatformMethod(CogSpeech.class, "GetLocales","",3);
        // The map entries for CircleManager, MapSDKView and MarkerManager all pass 3. The add
        // calls take a position first, while every remove and set call takes an id first.
        CogAndroidHelper.registerPlatformMethod(CircleManager.class, "GMSDK_addCircle","lat,long,radius,fillColour,strokeColour",3);
        CogAndroidHelper.registerPlatformMethod(CircleManager.class, "GMSDK_Circle_removeCircle","id",3);
        CogAndroidHelper.registerPlatformMethod(CircleManager.class, "GMSDK_Circle_setPosition","id,lat,long",3);
        CogAndroidHelper.registerPlatformMethod(CircleManager.class, "GMSDK_Circle_setRadius","id,radius",3);
        // The view transform takes position, zoom, tilt and bearing together in one call.
        CogAndroidHelper.registerPlatformMethod(MapSDKView.class, "GMSDK_setTransform","lat,long,zoom,tilt,bearing",3);
        CogAndroidHelper.registerPlatformMethod(MarkerManager.class, "GMSDK_addMarker","lat,long,title,icon",3);
        CogAndroidHelper.registerPlatformMethod(MarkerManager.class, "GMSDK_Marker_removeMarker","id",3);
        CogAndroidHelper.registerPlatformMethod(MarkerManager.class, "GMSDK_Marker_setPosition","id,lat,long",3);
        // Every notification and push entry passes 5, like the background service entries.
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyUser","message, title, haveCounter, counter, alwaysAlert",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyAuth","isAuthed, id, haveCred",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifySubtitle","text",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyPushState","val",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyMsgSync","val",5);
        // Traffic state lists six names, each value preceded by its have counterpart.
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyTrafficState","haveupload, upload, havedownload, download, havesync, sync",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyPushWarning","val",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyPushRegInProgress","val",5);
        CogAndroidHelper.registerPlatformMethod(Notifications.class, "notifyNetworkStateChange","connected",5);
        // The three PushService entries take no named parameters.
        CogAndroidHelper.registerPlatformMethod(PushService.class, "IsGooglePlayServicesAvailable","",5);
        CogAndroidHelper.registerPlatformMethod(PushService.class, "StartFcmRegistrationRetryTimer","",5);
        CogAndroidHelper.registerPlatformMethod(PushService.class, "ResetFcmRegistrationRetryTimer","",5);
        // The two web view entries each take a controlName and pass 3, and they are the last
        // registrations made.
        CogAndroidHelper.registerPlatformMethod(SeleneSystemWebView.class, "AddPredictiveField","controlName",3);
        CogAndroidHelper.registerPlatformMethod(SeleneSystemWebView.class, "SetCurrentField","controlName",3);
    }
 }
