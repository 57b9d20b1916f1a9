package com.melleno.selene;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Screen that lists the runtime, special-access and global permissions this app still lacks. It
 * finishes with RESULT_OK once the list is empty. The list starts from m_permissions, and entries
 * are removed as they are granted.
 */
public class PermissionActivity extends Activity{
    private static class PermissionData {
        /**
         * The dangerous flag marks a special-access permission that is granted on a settings page
         * (dangerousPage), not through requestPermissions. The global flag marks a device-wide
         * setting, not a per-app grant.
         */
        public PermissionData(String permissionString, int permissionName, int permissionDesc, int permissionImage, boolean isGroup, String[] permGroup, boolean dangerous, boolean global, Intent dangerousPage) {
            this.permissionString = permissionString;
		    this.permissionName = permissionName;
		    this.permissionDesc = permissionDesc;
		    this.permissionImage = permissionImage;
            this.isGroup = isGroup;
            this.permGroup = permGroup;
            this.dangerous = dangerous;
            this.global = global;
            this.dangerousPage = dangerousPage;
	    }


        /**
         * Shorthand for a single, non-dangerous, non-global permission with an empty group.
         */
        public PermissionData(String permissionString, int permissionName, int permissionDesc, int permissionImage, Intent dangerousPage) {
            this(permissionString, permissionName, permissionDesc, permissionImage, false, new String[0], false, false, dangerousPage);
        }

	    public final String permissionString;
	    public final String[] permGroup;
        public final int permissionName;
	    public final int permissionDesc;
	    public final int permissionImage;
        public final boolean isGroup;

	    //Set if the user tries to select this permission but it has already been denied.
	    //Occurs after the permission dialog pops up.
	    public boolean denied;
        public boolean dangerous;
        public boolean global;
        public Intent dangerousPage;
    }

    /**
     * Not used in this file.
     */
    public static final int GET_PERMISSIONS = 39;
    private String packageName;
    private PermissionData dangerousPermissionRequested;
    private boolean dangerousWarningShown;
    private Context ctx;

    /**
     * Permission handler
     * Handles both dangerous and non-dangerous permissions.
     * Sends non-dangerous permissions to the getPermission method and launches the activity
     * for the dangerous ones.
     * @param pd:
     * permission Data struct that needs to be requested.
     * Notes:
     *  This runs from a clickListener in an arrayAdapter and must be public
     */
    public void permissionHandler( PermissionData pd){
        // The global check comes first because the global entry is built with dangerous=false and
        // would otherwise reach getPermission.
        if(pd.global){
            //do in code popup
            showLegacyInstallPermissionDialog();
        }
        else if(pd.dangerous) {
            // The first dangerous tap shows an explanatory list of every remaining special
            // permission. Later taps go straight to the settings page.
            if(!dangerousWarningShown) {
                showDangerPermissionDialog(getDangerousPermissions(), true, pd, false);
                dangerousWarningShown = true;
            }
            else{
                getDangerousPermission(pd);
            }
        }
        else {
            getPermission(pd);
        }
    }

    /**
     * Remembers which permission was sent to settings so onResume can verify it on return. The
     * package URI scopes the settings page to this app.
     */
    public void getDangerousPermission(PermissionData pd) {
        dangerousPermissionRequested = pd;
        Uri uri = Uri.fromParts("package", packageName, null);
        pd.dangerousPage.setData(uri);
        this.startActivity(pd.dangerousPage);
    }

    /**
     * Guards the one-time re-check on return and the blocked dialog. It is reset when a new chain
     * of settings pages or prompts starts.
     */
    private boolean onResumeCalled = false;
    @Override
    public void onResume(){
        super.onResume();
        if(!onResumeCalled) {
            // Only special-access permissions are verified here. Normal runtime results arrive
            // through onRequestPermissionsResult.
            if(dangerousPermissionRequested != null && checkDangerousPermission(dangerousPermissionRequested)) {
                m_permissions.remove(dangerousPermissionRequested);
                adpPerm.notifyDataSetChanged();
                onResumeCalled = true;
            }
        }
        // Each return from a settings page opens the next queued dangerous page, one per resume,
        // until the queue is empty.
        if (!allDangerousPermissions.isEmpty() && dangerousWarningShown) { //We want to make sure that we have completed the first dangerous warning to trigger the next one
            PermissionData temp = allDangerousPermissions.get(0);
            allDangerousPermissions.remove(0);
            // Once the last queued page is handed out, the accept-all sequence ends, unless the
            // legacy install dialog still has to follow.
            if(allDangerousPermissions.isEmpty() && !requestLegacyInstall) {
                acceptAll = false;
                onResumeCalled = false;
            }
            getDangerousPermission(temp); //could be dialog loop
        }

        // Finishes the activity if nothing is left. With log=true, denials are not shown from
        // here.
        checkPermissions(true); //in case user fixed all the permissions
        if (!onResumeCalled && !acceptAll && !requestLegacyInstall && deniedFound) {
            onResumeCalled = true;
            //immediate way
            showBlockedDialog();
        }
        // On API 23–25, the legacy "unknown sources" dialog is shown only after every dangerous
        // permission has been handled. Its flags are cleared first so it shows only once.
        if(getDangerousPermissions().isEmpty() && requestLegacyInstall){
            acceptAll = false;
            onResumeCalled = false;
            requestLegacyInstall = false;
            showLegacyInstallPermissionDialog();
        }

    }

    /**
     * Checking a permission dynamically.
     * @param pd:
     * The permission to check.
     * @return
     * Returns whether or not the permission has been allowed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean checkDangerousPermission(PermissionData pd) {
        // Any other permission string falls through and is reported as denied.
        switch (pd.permissionString){
            case Manifest.permission.REQUEST_INSTALL_PACKAGES:
                // canRequestPackageInstalls exists only on API 26+, so older devices always count
                // as not granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&getPackageManager().canRequestPackageInstalls() ) {
                    pd.denied = false;
                    return true;
                }
            break;
            case Manifest.permission.SYSTEM_ALERT_WINDOW:
                // ctx is set in onCreate, and the null check covers calls made before that point.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ctx != null && Settings.canDrawOverlays(ctx)) {
                    pd.denied = false;
                    return true;
                }
            break;
        }
        pd.denied = true;
        return false;
    }

    /**
     *Checking if a global permission has been allowed or not
     * @param pd:
     * The permission to check.
     * @return
     * Returns whether the permission has been allowed or not.
     */
    public boolean checkGlobalPermission(PermissionData pd){
        boolean result;
        // Only the legacy install setting is known here. It is read from Settings.Secure, where 1
        // means enabled. A missing setting or API 26+ counts as not allowed.
        switch (pd.permissionString){
            case INSTALL_NON_MARKET_APPS_GLOBAL_PERMISSION:
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    try {
                        int installPackages = Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS);
                        result = installPackages == 1;
                    } catch (Settings.SettingNotFoundException e) {
                        result = false;
                    }
                    if(result) {
                        pd.denied = false;
                        return true;
                    }
                } else{
                    result = false;
                }
                break;
            default:
                result = false;
        }
        pd.denied = true;
        return result;
    }

    /**
     * Requesting a permission. If it exists, unblock it for the activity, if not
     * ask the user to allow the permission.
     * @param pd:
     * The permission to request.
     */
    public void getPermission(PermissionData pd){
        // Below API 23 runtime permissions do not exist, so nothing is requested.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Casting Math.random() to int always gives 0, and the result handler ignores the
            // request code.
            int requestCode = (int) Math.random(); //request code is not checked in the result
            String[] permissions;
            if(pd.isGroup){
                permissions = pd.permGroup;
            } else{
                permissions =  new String[]{pd.permissionString};
            }

            // Permissions already held skip the system prompt and are removed straight away.
            if(!havePermission(pd)) {
                this.requestPermissions(permissions, requestCode);
            } else {
                m_permissions.remove(pd);
                adpPerm.notifyDataSetChanged();
                checkPermissions(false);
            }
        }
    }
    private boolean acceptAll = false;
    private ArrayList<PermissionData> allDangerousPermissions = new ArrayList<>();
    private boolean requestLegacyInstall = false;

    /**
     * Handles the Accept All button. It requests every missing runtime permission in one system
     * prompt, then moves on to the dangerous ones from onRequestPermissionsResult.
     */
    void getAllPermissions() {
        ArrayList<PermissionData> dangerous = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int requestCode = (int) Math.random(); //request code is not checked in the result
            ArrayList<String> permissionsToRequest = new ArrayList<>();
            PermissionData requiresLegacyInstallPermission = null;
            // The loop runs over a copy, because granted entries are removed from the list.
            for (PermissionData p : new ArrayList<>(m_permissions)) {
                if (p.dangerous) {
                    dangerous.add(p);
                } else {
                    // The global entry is a settings switch, not a runtime permission: its dialog
                    // follows the runtime prompt and it is never requested.
                    if(p.global){
                        requiresLegacyInstallPermission = p;
                    } else if(!havePermission(p)) {
                        if(!p.isGroup) {
                            permissionsToRequest.add(p.permissionString);
                        } else{
                            permissionsToRequest.addAll(Arrays.asList(p.permGroup));
                        }
                    } else {
                        m_permissions.remove(p);     //We already have this Permission so don't request it
                        adpPerm.notifyDataSetChanged();
                    }
                }
            }
            //so we can automate going through them.
            acceptAll = true;
            // The global entry only exists on legacy devices with the install permission in the
            // manifest. The flag defers its dialog until onResume after the runtime prompt.
            if(requiresLegacyInstallPermission!=null && isLegacyDevice()){
                //Deal with the install non market apps permission
                //But if it is Oreo or above ignore it because there is another popup.
                requestLegacyInstall = true;
            }
            // With nothing to request there is no result callback, so the dangerous sequence (or
            // the legacy install dialog) has to start here.
            if(permissionsToRequest.size()>0) {
                this.requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), requestCode);
                //the control passed to onRequestPermissionResult afterwards.
            }
            else{
                //request dangerous permissions
                if(dangerous.size() > 0)
                    showDangerPermissionDialog(dangerous, false, null, true);
                else if(requestLegacyInstall) {
                    //no runtime prompt to return from, so the legacy install dialog comes now
                    //with the flags cleared, as onResume does.
                    acceptAll = false;
                    requestLegacyInstall = false;
                    showLegacyInstallPermissionDialog();
                }
            }
        }
    }

    /**
     * An override of, an android built-in Activity method that is called when a request permission
     * results with a result.
     * @param requestCode:
     * The request code.
     * @param permissions:
     * A list of permissions that were requested.
     * @param grantResults:
     * A list of grant results corresponding to each permission.
     */
    private boolean deniedFound = false;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each returned permission name to its grant result, so group members can be looked
        // up by name.
        HashMap<String,Integer> resultsByPermission = new HashMap<>();
        for(int j=0; j < permissions.length; j++){
            resultsByPermission.put(permissions[j], grantResults[j]);
        }
        // An empty result means the prompt was interrupted, so every status is left unchanged.
        if(permissions.length == 0) {return;}
        boolean onlyBackgroundDenied=false;
        //For each denied permission, save the denied status.
        //And Remove allowed permission from the permissions list.
        for(int i=0; i < m_permissions.size(); i++){
            PermissionData pd = m_permissions.get(i);
            if(pd.isGroup) {
                String[] permGroup = pd.permGroup;
                boolean allAllowed = true;

                //Firstly get all that were denied
                ArrayList<String> denied = new ArrayList<>();
                boolean containsAnyPerm = false;
                for(String s:permGroup) {
                    if(resultsByPermission.containsKey(s)) {
                        containsAnyPerm = true;
                        boolean allowed = resultsByPermission.get(s).equals(PackageManager.PERMISSION_GRANTED);
                        if(!allowed){
                            denied.add(s);
                        }
                        allAllowed &= allowed;
                    }
                }

                if(containsAnyPerm) {

                    //if all are allowed then remove the permission
                    if (allAllowed) {
                        m_permissions.remove(pd);
                        adpPerm.notifyDataSetChanged();
                        // Steps the index back so the element that shifted into slot i is not
                        // skipped.
                        i--;
                    }
                    else { //check one by one
                        if (!pd.dangerous) {
                            Log.d("CIQM", "Permission denied for " + getResources().getString(pd.permissionName));
                            pd.denied = true;
                            // A location group where only background location was refused gets the
                            // GPS-specific dialog, not the generic blocked one.
                            if (denied.size() == 1 && denied.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                                onlyBackgroundDenied = true;
                            } else {
                                deniedFound = true;
                            }
                        }
                    }
                }
            }
            else if (resultsByPermission.containsKey(pd.permissionString)) {
                if (resultsByPermission.get(pd.permissionString) == PackageManager.PERMISSION_GRANTED) {
                    m_permissions.remove(pd);
                    i--;
                    adpPerm.notifyDataSetChanged();
                } else {
                    // Only denied if the permission is not dangerous.
                    // Dangerous permissions return false always.
                    if (!pd.dangerous) {
                        Log.d("CIQM", "Permission denied for " + getResources().getString(pd.permissionName));
                        pd.denied = true;
                        deniedFound=true;
                    }
                }
            }
        }

        // After Accept All's runtime prompt, this continues into the dangerous permissions, but
        // only once, before any dangerous warning has been shown.
        if(!dangerousWarningShown) {
            if (acceptAll) {
                if (!getDangerousPermissions().isEmpty()) {
                    //start the popups for each dangerous permission
                    ArrayList<PermissionData> dangerous = getDangerousPermissions();
                    onResumeCalled = false;
                    if(isLegacyDevice()){
                        //Deal with the install non market apps permission
                        //But if it is Oreo or above ignore it because there is another popup.
                        requestLegacyInstall = true;
                    }
                    showDangerPermissionDialog(dangerous, false, null, true);
                }
            }
        }

        // Only one dialog is raised. The background-location case replaces the blocked-dialog
        // path.
        if(onlyBackgroundDenied) {
            showBlockedGPSPermissionDialog();
        } else {
            checkPermissions(true);
        }
    }

    /**
     * Handling the case when the user already has the permission.
     * @param pd:
     * The Permission to check.
     * @return
     * Returns true if the user has the permission and false otherwise.
     * Sets the pd for whether the user has denied the permission before.
     */
    boolean havePermission(PermissionData pd) {
        // A group counts as held only if every member is granted. For example, fine and coarse
        // granted with background refused gives false. Group members do not set the denied flag.
        if(pd.isGroup) {
            //assume all permissions in group mean the same thing.
            //todo Need to review location here, asks for fine (many ticks) it will return coarse, you must upgrade
            boolean havePerm = true;
            for(String permission:pd.permGroup){
                havePerm &= (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
            }
            return havePerm;
        }
        else{
            int r = ContextCompat.checkSelfPermission(this, pd.permissionString);
            if (r==PackageManager.PERMISSION_DENIED){
                pd.denied = true;
            }
            return r == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Drops entries that are already satisfied, whether runtime, special-access or global. The
     * index steps back after each removal so no entry is skipped.
     */
    private void checkExistingPermissions(){
        for(int i = 0; i < m_permissions.size(); i++ ) {
            PermissionData pd = m_permissions.get(i);
            if(!pd.dangerous && havePermission(pd) ){
                //if you have got a permission already, remove it, no need to display it.
                m_permissions.remove(i--);
            } else if(pd.dangerous && checkDangerousPermission(pd)) {
                //Dangerous permissions that need to be checked locally because
                //that don't return the normal way.
                m_permissions.remove(i--);
            } else if(pd.global && checkGlobalPermission(pd)) {
                //Permission that is global to the phone, not the app.
                m_permissions.remove(i--);
            }
        }
        checkPermissions(true);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from a settings screen, the list is re-evaluated, the adapter told of the
        // change and the rows redrawn, because the adapter holds the same list.
        checkExistingPermissions();
        adpPerm.notifyDataSetChanged();
        ListView permissions = findViewById(R.id.permissionList);
        permissions.invalidateViews();
    }

    /**
     * Called when the permission activity is created.
     * Builds the list of permissions that are still missing and displays it.
     * @param savedInstanceState:
     * A global object that is a persisted state. We don't use it in this case.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // permissionPresentInManifest takes a JSONArray, so a single entry is reused for each
        // query.
        JSONArray manifestPermissions = new JSONArray();
        manifestPermissions.put(Manifest.permission.REQUEST_INSTALL_PACKAGES);
        boolean containsInstallPermission = CogAndroidHelper.permissionPresentInManifest(manifestPermissions);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && containsInstallPermission) {
            m_permissions.add(new PermissionData(Manifest.permission.REQUEST_INSTALL_PACKAGES, R.string.perm_install_name, R.string.perm_install_desc, R.drawable.ic_outline_get_app, false, null, true, false, new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)));
        }
        // The install permission is shown as a special-access entry on API 26+ and as the global
        // setting on API 23–25.
        if(isLegacyDevice() && containsInstallPermission)
            m_permissions.add(new PermissionData(INSTALL_NON_MARKET_APPS_GLOBAL_PERMISSION, R.string.perm_install_name, R.string.perm_install_desc, R.drawable.ic_outline_get_app, false, null, false, true, new Intent(Settings.ACTION_SECURITY_SETTINGS)));
        manifestPermissions.remove(0);
        manifestPermissions.put(Manifest.permission.SYSTEM_ALERT_WINDOW);
        // The overlay entry is only added on API 29+.
        if(CogAndroidHelper.permissionPresentInManifest(manifestPermissions) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            m_permissions.add(new PermissionData(Manifest.permission.SYSTEM_ALERT_WINDOW, R.string.perm_display_over_name, R.string.perm_display_over_desc, R.drawable.ic_outline_tv, false, null, true, false, new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION)));
        }
        packageName = this.getPackageName();
        ctx = this.getApplicationContext();

        checkExistingPermissions();
        // Items start out not denied, so no rows are reported as blocked before the user acts.
        // checkExistingPermissions would otherwise mark missing ones as denied.
        for(PermissionData permissionData: m_permissions){
            permissionData.denied = false;
        }
		setContentView(R.layout.activity_permission);

		// The adapter shares m_permissions, so every removal elsewhere changes what is displayed.
		adpPerm = new AdapterPermission(this, 0, m_permissions);
		ListView permissions = findViewById(R.id.permissionList);
		Button acceptAll = findViewById(R.id.acceptAll);
		acceptAll.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  getAllPermissions();
			  }
			});
		permissions.setAdapter(adpPerm);

	}

    AdapterPermission adpPerm;

    /**
     * It checks to see if there are any permissions left.
     * If there are no more permissions left, it finishes the activity
     * else it will prompt the user that certain permissions were denied.
     */
    private void checkPermissions(boolean log){
        //If there are no permissions left close the dialog.
        if(m_permissions.isEmpty()){
            Intent returnIntent = new Intent();
            setResult(android.app.Activity.RESULT_OK,returnIntent);
            finish();
        } else {
	        boolean first = true;
	        StringBuilder denied = new StringBuilder("");
	        //for all permissions if they are denied put them in the accumulator
	        for(int i=0; i < m_permissions.size(); i++){
		        PermissionData pd = m_permissions.get(i);
		        if(pd.denied) {
			        //if this is not the first denied permission add a new line
                    if(!first) {
			            denied.append("\n");
			        } else {
			            first = false;
			        }
			        denied.append(getResources().getString(pd.permissionName));
		        }
	        }
	        //if there are denied permissions display a message with the list
            if(!log && !first){
                Log.d("CIQM", "Remaining permissions are denied. " + denied.toString());
			    showBlockedDialog();
		    }
        }
    }

	/**
	 * The positive button opens this app's settings page. The result is not handled here. onResume
	 * re-checks the permissions when the user returns.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Do not close the app here, since onResume will be triggered and will delegate onwards
                    //if a permission has been enabled in app settings.

                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    startActivityForResult(intent, 5945);
            }
        }
    };

	void showBlockedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(getResources().getString(R.string.permission_denied)).setPositiveButton(R.string.okay, dialogClickListener).show();
	}

    void showBlockedGPSPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.gps_permission_denied)).setPositiveButton(R.string.okay, dialogClickListener).show();
    }

    //do the warning popup then a request
    void showDangerPermissionDialog(final ArrayList<PermissionData> allDangerousPermissions,boolean showNoThanks, final PermissionData pd, final boolean acceptAll){
        Activity activity = this;
        String first = getString(R.string.dangerous_perm_dialog_1) + "\n\n";
        for (PermissionData permission: allDangerousPermissions) {
            first += "\u2022 " + ctx.getString(permission.permissionName) + "\n";
        }
        String last = "\n" + getString(R.string.dangerous_perm_dialog_2);
        String message = first + last;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(message);
        String ok = getString(android.R.string.ok);

        // showNoThanks opens the tapped permission's page. With both flags false, OK only
        // dismisses the dialog.
        if(showNoThanks || acceptAll) {
            if(acceptAll) {
                this.allDangerousPermissions = allDangerousPermissions;
                // The caller's list is taken as the queue, so an empty list would fail here. Every
                // caller passes a non-empty list.
                final PermissionData temp = this.allDangerousPermissions.get(0);
                this.allDangerousPermissions.remove(0);
                builder.setPositiveButton(ok, (dialog, id) -> {
                    dangerousWarningShown = true;
                    getDangerousPermission(temp);
                });
            }
            else {
                builder.setPositiveButton(ok, (dialog, id) -> getDangerousPermission(pd));
            }
        } else{
            builder.setPositiveButton(ok, (dialog, id) -> {
                //Do nothing, OK is to confirm you understand and have read the message.
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    void showLegacyInstallPermissionDialog(){
        String message = getString(R.string.nougat_install_permission_dialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        String ok = getString(android.R.string.ok);
        builder.setPositiveButton(ok, (dialog, id) -> {
            Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            this.startActivity(intent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * True on API 23–25. These devices have runtime permissions but still use the global install
     * setting.
     */
    boolean isLegacyDevice(){
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    ArrayList<PermissionData>  getDangerousPermissions() {
        ArrayList<PermissionData> dangerousPermissions = new ArrayList<>();
        for(PermissionData permissionData: m_permissions){
            if(permissionData.dangerous) {
                dangerousPermissions.add(permissionData);
            }
        }
        return dangerousPermissions;
    }

    /**
     * Adapter for Permissions to show on the listView
     */
    static class AdapterPermission extends ArrayAdapter<PermissionData> {
	    PermissionActivity m_ctx;
	    ArrayList<PermissionData> m_permissions;
	    static LayoutInflater s_inflater = null;

	    public AdapterPermission(PermissionActivity context, int textViewResourceId, ArrayList<PermissionData> permissions) {
	        super(context, textViewResourceId, permissions);
            m_ctx = context;
            m_permissions = permissions;
	        s_inflater = (LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	    public int getCount() {
	        return m_permissions.size();
	    }

	    /**
	     * Returns its argument unchanged.
	     */
	    public PermissionData getPermission(PermissionData permission) {
	    	return permission;
	    }

	    public long getPermissionId(int position) {
	        return position;
	    }

	    /**
	     * The click listener captures position and reads the list when clicked, so it uses the
	     * current list contents.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
		       View vi = convertView;
		       //Create a new viewHolder if there is no view to recycle.
		       final ViewHolder holder;
		       if(convertView == null) {
		    	   vi = s_inflater.inflate(R.layout.permissionfragment, null);
		    	   holder = new ViewHolder();
		           holder.display_text = vi.findViewById(R.id.permission_name);
		           holder.display_description = vi.findViewById(R.id.permission_description);
		           holder.display_image = vi.findViewById(R.id.permission_image);
		           vi.setTag(holder);  //Recycling our list items
		       } else {
		    	   holder = (ViewHolder) vi.getTag();
		       } //end else

		       holder.display_text.setText(m_ctx.getText(m_permissions.get(position).permissionName));
		       holder.display_description.setText(m_ctx.getText(m_permissions.get(position).permissionDesc));
		       holder.display_image.setImageResource(m_permissions.get(position).permissionImage);
		       holder.display_image.setContentDescription(m_ctx.getText(m_permissions.get(position).permissionName));
		       vi.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					   m_ctx.permissionHandler(m_permissions.get(position));
				    }
			    });

			    return vi;
		   }

		   //Our basic view holder.
		   public static class ViewHolder{
		       public TextView display_text;
		       public TextView display_description;
		       public ImageView display_image;
		   }
    }

    /**
     * On API 29+, location is requested as a group that includes background location. Below that,
     * only fine location is requested.
     */
    private ArrayList<PermissionData> m_permissions = new ArrayList<>(Arrays.asList(
		new PermissionData( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q? Manifest.permission_group.LOCATION: Manifest.permission.ACCESS_FINE_LOCATION, R.string.perm_gps_name, R.string.perm_gps_desc, R.drawable.ic_outline_location_on, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q /* is group*/,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION} : null,
                false /*dangerous*/, false /*global*/, null),
		new PermissionData( Manifest.permission.CAMERA, R.string.perm_camera_name, R.string.perm_camera_desc, R.drawable.ic_outline_camera_alt, false, null, false, false, null),
		new PermissionData(Manifest.permission.RECORD_AUDIO, R.string.perm_audio_name, R.string.perm_audio_desc, R.drawable.ic_outline_mic, false, null, false, false, null),
		new PermissionData(Manifest.permission.READ_PHONE_STATE, R.string.perm_phonestate_name, R.string.perm_phonestate_desc, R.drawable.ic_outline_phone, false, null, false, false, null),
        new PermissionData(Manifest.permission_group.STORAGE, R.string.perm_storage_name, R.string.perm_storage_desc, R.drawable.ic_outline_sd_storage, true /*is group*/,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, false /*dangerous*/, false /*global*/, null)

		));
	/**
	 * Used as a local key only. It is not a real permission name, so it never reaches
	 * requestPermissions.
	 */
	public final String INSTALL_NON_MARKET_APPS_GLOBAL_PERMISSION = "Settings.Secure.INSTALL_NON_MARKET_APPS";
}
