/*
 * Finds the app's own content providers whose authority starts with PROVIDER_PREFIX, treats each
 * as a named plugin, and relays string calls to it. attachPlugin and executePlugin open a
 * PluginInstance through openPlugin and cache it in m_plugins. callPlugin only uses an instance
 * that is already cached, while canExecutePlugin and updateInstalledPlugins go through
 * evalPluginNoAttach, which falls back to a one-off ContentResolver.call. Each instance links to
 * the plugin's binder, so the death of the plugin's process closes its client and fires a
 * JavaScript event. m_plugins is guarded by the manager's monitor and each instance's fields by
 * the instance's own monitor, and most public methods report failure as an error string rather
 * than throwing.
 */
package com.melleno.selene;

import android.app.PendingIntent;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PluginManager {
		
    /**
     * Authority of a plugin's provider is this prefix plus the plugin name. initialise,
     * evalPluginNoAttach and updateInstalledPlugins all build or strip authorities with it, so
     * changing it changes which providers count as plugins.
     */
    public static String PROVIDER_PREFIX="com.melleno.selene.PLUGIN.";    
    
    /**
     * Single shared manager, created when the class loads and returned by instance(); m_plugins
     * therefore lives for the whole process.
     */
    private static final PluginManager instance = new PluginManager();
        
    /**
     * Returns null when the bundle is null or holds neither key. "err" wins over "ret" when both
     * are present and is wrapped by errorString, so callers test the result with isErrorString.
     * For example, a bundle of {ret:"true"} gives "true".
     */
    private String decodeCallBundleToString(Bundle bundle){
        if (bundle==null || (!bundle.containsKey("err") && !bundle.containsKey("ret"))){
            return null;
        }
        if (bundle.containsKey("err")){
            return CogAndroidHelper.errorString(bundle.getString("err"));
        }
        return bundle.getString("ret");
    }
        
    /**
     * Wraps one unstable provider client per plugin, plus an optional binder token used only to
     * learn of the plugin process dying.
     */
    private final class PluginInstance implements IBinder.DeathRecipient{
        private final String                m_pluginName;
        /**
         * Null means closed: isClosed reports only on this field, and initialise sets it last,
         * after every check has passed.
         */
        private ContentProviderClient       m_client = null;
        /**
         * Stays null when the plugin does not support GetBinder, and is reset by close so the
         * death link is removed only once.
         */
        private IBinder                     m_token = null;
        
        public PluginInstance(String pluginName){
            m_pluginName = pluginName;
            m_client = null;
            m_token = null;            
        }                
        
        /**
         * Every failure path releases the acquired client before throwing, so a failed initialise
         * leaves no client held and the instance still reports closed. Not synchronized: it is
         * only called from openPlugin, under the manager's lock, before the instance is shared.
         */
        public void initialise() throws PluginException{            
            Uri uri = Uri.parse("content://" + PluginManager.PROVIDER_PREFIX + m_pluginName);            
            // An unstable client is used so a crash in the plugin's process surfaces as
            // DeadObjectException on later calls instead of taking this process down with it.
            ContentProviderClient client = CogAndroidHelper.getApplicationContext().getContentResolver().acquireUnstableContentProviderClient(uri);
            if (client==null){
                throw new PluginException("Cannot get content provider client for plugin");
            }
            Bundle bundle;
            String strbundle;
            try {
                // Call arguments are passed as a JSON array string, here naming the function to
                // test.
                bundle = client.call("CanExec", "[\"GetBinder\"]",null);
                strbundle=decodeCallBundleToString(bundle);
            } catch (RemoteException e) {
                client.release();
                throw new PluginException("Failed to call('CanExec') for GetBinder function");
            }
            if (strbundle==null){
                client.release();
                throw new PluginException("Bad call('CanExec') return data");
            }
            if (CogAndroidHelper.isErrorString(strbundle)){
                  client.release();
                  throw new PluginException("Error from call('CanExec') - "+strbundle);
            }
            // Any reply other than exactly "true", such as "false", is accepted and setup goes on
            // without a token. Such a plugin's death is then noticed only when call hits
            // DeadObjectException.
            if (!strbundle.equals("true")){
                // Plugin does not support GetBinder - just log this.
                CLogger.Log(CLogger.LOG_NOTICE, MODULE, "PluginInstance::initialise : Plugin does not support 'GetBinder': "+m_pluginName + " (result was "+strbundle+"). *** Cannot provide notification of plugin death ***");
            } else{
                try {
                    bundle = client.call("GetBinder", "[]", null);
                } catch (RemoteException e) {
                    client.release();
                    throw new PluginException("Failed to call('GetBinder')");
                }
                if (bundle==null ){
                    client.release();
                    throw new PluginException("Bad call('GetBinder') return data");
                }
                if (bundle.containsKey("err")){
                    client.release();
                    throw new PluginException("Error from call('GetBinder') - "+bundle.getString("err"));
                }
                // Unlike other calls, GetBinder returns an IBinder under "ret", not a string, so
                // decodeCallBundleToString cannot be used here.
                IBinder token = bundle.getBinder("ret");
                if (token==null){
                    client.release();
                    throw new PluginException("Bad call('GetBinder') return data");
                }
                try {
                    // linkToDeath throws RemoteException if the binder is already dead, which
                    // means the plugin died between the two calls.
                    token.linkToDeath(this, 0);
                } catch (RemoteException e) {
                    client.release();
                    throw new PluginException("Plugin content provider died during setup");
                }
                m_token = token;
            }
            m_client = client;
        }
        
        @Override 
        public void binderDied() {            
            try{
                CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginInstance::binderDied :  Detected that plugin: "+m_pluginName +" has died. Closing client and notifying workflow");
                close();
                
                String  eventName = "pluginDeath";
                String  jsFuncName = "cog.events.fireEvent";
                String  jsFunc = jsFuncName + "('" + m_pluginName + "', " + " '"+eventName+"');";
                JSONArray plugargs = new JSONArray();
                plugargs.put(jsFunc);            
                CogAndroidHelper.runNativeFunc("JavaScript", plugargs);
            }
            catch (Throwable th){
                // Catch any errors and log them 
                CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginInstance::binderDied : error whilst handling plugin death:"+m_pluginName+" error:"+th.toString());
            }
        };    
        
        /**
         * Safe to call repeatedly, since each field is nulled once handled. The two steps are
         * tried separately, so a failure to unlink still lets the client be released.
         */
        public void close(){
            synchronized (this){
                try{
                    if (m_token!=null){
                        m_token.unlinkToDeath(this,0);
                        m_token = null;
                    }
                }catch (Throwable th){
                    // Catch any errors and log them 
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginInstance::close : got error attempting to unlink death recipient for plugin:"+m_pluginName+" error:"+th.toString());
                }
                try{
                    if (m_client!=null){
                        m_client.release();
                        m_client = null;
                    }
                }catch (Throwable th){
                    // Catch any errors and log them 
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginInstance::close : got error attempting to close content provider client for plugin:"+m_pluginName+" error:"+th.toString());
                }
            }
        }
        
        public boolean isClosed(){
            synchronized(this){
                return m_client==null;
            }
        }
        
        /**
         * Returns the plugin's reply string, or an error string for any failure other than
         * DeadObjectException. The client is read under the lock but used outside it, so a slow
         * plugin call never blocks close or isClosed.
         */
        public String call(String func, String args) throws DeadObjectException {
            try {
                ContentProviderClient client;
                synchronized(this){
                   client = m_client;
                }
                if (client==null){
                    throw new Exception("Plugin is no longer available");
                }
                Bundle bundle;
                bundle = client.call(func, args, null);
                // A Parcelable under "ret" is treated as a PendingIntent and sent before the reply
                // is decoded. A null bundle throws NullPointerException here, which the outer
                // catch turns into an error string.
                if (bundle.getParcelable("ret")!=null){
                   PendingIntent intent = bundle.getParcelable("ret");
                   intent.send();
                }
                String strbundle;
                strbundle=decodeCallBundleToString(bundle);
                if (strbundle==null){
                    throw new Exception("Bad dispatch return data");                    
                }
                return strbundle;
            } catch (DeadObjectException e) {
                 CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginInstance::call : FAILED with DeadObjectException - Connection no longer active");
                 binderDied();
                 throw(e);
            } catch (Throwable th){
                 return CogAndroidHelper.errorString(th.toString());
             }
        }
    }    
    
    /**
     * Keyed by plugin name and read or written only under the manager's monitor. An entry may be a
     * closed instance after its plugin died, until openPlugin replaces it or closePlugin removes
     * it.
     */
    private Map<String,PluginInstance>   m_plugins =  new HashMap<String,PluginInstance>();
        
    public static PluginManager instance(){
        return instance;
    }
    
    /**
     * Returns the cached instance if it is still open, otherwise builds and initialises a new one,
     * retrying once after 250 ms. The whole body holds the manager's lock, so two threads cannot
     * both create an instance for the same name, but every other map access waits through the
     * sleep. On a second failure it returns null and stores nothing, so any earlier closed entry
     * stays in the map.
     */
    private PluginInstance openPlugin(String pluginName){
        PluginInstance inst;
        synchronized(this){
            inst = m_plugins.get(pluginName);
            if (inst==null || inst.isClosed()){
                inst=null;
            } else {
                return inst;
            }
            inst = new PluginInstance(pluginName);
            boolean didInitialise=false;
            try{
                inst.initialise();
                didInitialise=true;
            }catch(PluginException e1){
                try{
                    // We may have failed to initialise because plugin is being killed at present... wait a little and try again
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::openPlugin : Plugin did not initialise, will try once more in case plugin was being killed");
                    // An interrupt only cuts the wait short; the retry still runs.
                    try{Thread.sleep(250);}catch(InterruptedException ex){};
                    inst.initialise();
                    didInitialise=true;
                } catch(PluginException e2){
                    CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::openPlugin : Plugin did not initialise - "+e2.getMessage());            
                }
            }
            if (didInitialise){
                m_plugins.put(pluginName, inst);
            } else {
                inst=null;
            }
        }
        return inst;
    }
    
    /**
     * Removes the entry under the lock but closes it outside, so a slow unlink or release does not
     * hold up other manager calls. An unknown name does nothing.
     */
    private void closePlugin(String pluginName){
        PluginInstance inst;
        synchronized(this){
           inst = m_plugins.get(pluginName);
           if (inst!=null){
               m_plugins.remove(pluginName);
           }
        }
        if (inst!=null){
            inst.close();
        }
    }
    
    /**
     * May return a closed instance, so callers check isClosed themselves or rely on call's "no
     * longer available" error.
     */
    private PluginInstance getPluginInst(String pluginName){
        synchronized(this){
           return m_plugins.get(pluginName);
        }
    }
        
    /**
     * On success it returns the plugin name unchanged; on failure it returns an error string. The
     * opened instance stays cached for later callPlugin calls.
     */
    public String attachPlugin(String pluginName){
        try {
            PluginInstance inst = openPlugin(pluginName);
            if (inst == null) return CogAndroidHelper.errorString("Failed to get plugin " + pluginName);
            return pluginName;
        } catch (Throwable th){
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::attachPlugin - Failed to attach : " + th.getMessage());            
            return CogAndroidHelper.errorString(th.toString());
        }
    }
    
    /**
     * Never throws; any error while closing is logged and dropped.
     */
    public void detachPlugin(String pluginName){
        try {
            closePlugin(pluginName);
        }catch (Throwable th){
            // Catch any errors and log them 
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::detachPlugin : error whilst handling detaching from plugin :"+pluginName+" error:"+th.toString());
        }
    }    
    
    /**
     * Never opens a connection, so the plugin must have been attached first. A cached instance
     * that has since died yields an error string from call rather than being reopened.
     */
    public String callPlugin(String pluginName, String funcName, String args){
        try {
            PluginInstance inst = getPluginInst(pluginName);
            if (inst==null){
                throw new Exception("Plugin is not attached");
            }                        
            return inst.call(funcName, args);
        } catch (DeadObjectException e) {
            return CogAndroidHelper.errorString("Connection to the plugin was lost : "+e.getMessage());
        } catch (Throwable th){
            return CogAndroidHelper.errorString(th.toString());
        }
    }

    /**
     * Opens the plugin on demand and leaves it cached, so later callPlugin calls for the same name
     * work without attachPlugin.
     */
    public String executePlugin(String pluginName, String funcName, String args){
        try {
            PluginInstance inst = openPlugin(pluginName);
            if (inst==null){
                return CogAndroidHelper.errorString("Failed to open instance of plugin "+pluginName);
            }
            return inst.call(funcName, args);
        } catch (DeadObjectException e) {
            return CogAndroidHelper.errorString("Connection to the plugin was lost : "+e.getMessage());
        } catch (Throwable th){
            return CogAndroidHelper.errorString(th.toString());
        }
    }    

    /**
     * Uses an open cached connection if one exists, otherwise calls the provider once through
     * ContentResolver without caching anything. The reply is parsed as one JSON value, for example
     * "true" becomes Boolean.TRUE, "{}" a JSONObject and "\"t\"" the String t. A null reply, an
     * error string or unparseable text all become PluginException.
     */
    private Object evalPluginNoAttach(String pluginName, String funcName, String args) throws PluginException{
        PluginInstance inst = getPluginInst(pluginName);
        String result = null;
        if (inst!=null && !inst.isClosed()){
            try {
                // Cached connection already exists
                CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::evalPluginNoAttach : Using existing connection for "+funcName+"("+args+")");                                        
                result = inst.call(funcName, args);
            } catch (DeadObjectException e) {
                // Failed with DeadObjectException - Connection no longer active - try again by connecting directly to the content provider
                CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::evalPluginNoAttach : Using existing connection FAILED with DeadObjectException for "+funcName+"("+args+") - Connection no longer active");
                // call has already closed the instance through binderDied, so clearing inst sends
                // this request down the direct-provider path below.
                inst=null;
            } catch (Throwable th){
                throw new PluginException("Failed to call using open plugin connection : "+th.getMessage());
            }
        }
        // Also taken when the cached instance was closed before this call began.
        if (inst==null || inst.isClosed()){
            // No existing connection - call content provider directly
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::evalPluginNoAttach : Calling content provider for plugin "+pluginName+" directly for call "+funcName+"("+args+")");
            Uri uri = Uri.parse("content://" + PluginManager.PROVIDER_PREFIX + pluginName);    
            // Errors thrown by ContentResolver.call, such as an unknown authority, are unchecked
            // and propagate past this method; canExecutePlugin and updateInstalledPlugins catch
            // Throwable.
            Bundle bundle = CogAndroidHelper.getApplicationContext().getContentResolver().call(uri, funcName, args, null);
            result=decodeCallBundleToString(bundle);
        }
        if (result==null){
            // Null result
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::evalPluginNoAttach : - Bad dispatch return data for call "+funcName+"("+args+")");                                    
            throw new PluginException("Bad dispatch return data");
        }
        if (CogAndroidHelper.isErrorString(result)){
            // Got error for call
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::evalPluginNoAttach : - Got error for call to "+funcName+"("+args+") - "+result);                            
            throw new PluginException(result);
        }
        JSONTokener tokener = new JSONTokener(result);
        try{
            return tokener.nextValue();
        } catch(JSONException e){
            // Failed to parse JSON result for call
            CLogger.Log(CLogger.LOG_ALERT, MODULE, "PluginManager::evalPluginNoAttach : Failed to parse result for call "+funcName+"("+args+") error was "+e.getMessage());                            
            throw new PluginException("Failed to parse result : "+result+" : "+e.getMessage());            
        }
    }

    
    /**
     * Asks CanExec with ["funcName"] and returns true only when the reply parses to Boolean true.
     * A quoted reply "\"true\"" parses to the String true and gives false, as does any failure.
     */
    public boolean canExecutePlugin(String pluginName, String funcName){
        try{
            // This will try and use cached plugin connection if available, else it will connect directly to the content provider and run the command to work out if the plugin provides for funcName
            Object result = evalPluginNoAttach(pluginName, "CanExec", "[\""+funcName+"\"]");
            return result.equals(true);
        }catch (Throwable th){
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::canExecutePlugin:: executePlugin failed for plugin:"+pluginName+" func:"+funcName);
            return false;
        }
    }
    
    /**
     * Collects providers from installed packages whose name starts with this app's package name,
     * queries GetType and GetConfig for each prefixed authority, and passes the lot to
     * registerPlugins as JSON. Returns false only when there is no context, no package manager or
     * no provider, or when the scan throws; otherwise true, even if no plugin registered.
     */
    public boolean updateInstalledPlugins(){
        
        long startTime = SystemClock.uptimeMillis();
        
        List<ProviderInfo> providerList = new ArrayList<ProviderInfo>() ;
        
        Context context = CogAndroidHelper.getApplicationContext();
        
        if (context==null){
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: no application context");
            return false;
        }
        
        PackageManager pm = context.getPackageManager();
        
        if (pm==null){
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: failed to get package manager");
            return false;
        }
        
        try{
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: Calling getInstalledPackages to get all content providers.");
            List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PROVIDERS);

            // Populate the list of provider info that we got from the PackageManager
            Context appContext = CogAndroidHelper.getApplicationContext();
            for (PackageInfo pack: packages) {
                // Filter out data providers from other apps, we only want to search for plugins found in own app.
                if (pack.providers != null && pack.packageName.startsWith(appContext.getPackageName())) {
                    for (int i = 0; i < pack.providers.length; i++) {
                        providerList.add(pack.providers[i]);
                        CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: Adding provider: " + pack.providers[i].authority + " for package: " + pack.packageName);
                    }
                }
            }
            // Returning here skips registerPlugins entirely.
            if (providerList.isEmpty()){
                CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: failed to get list of content providers");
                return false;
            }    
        } catch (Exception ex){
            CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: Caught exception on getInstalledPackages: " + ex);
            return false;
        }
        CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: Successfully called getInstalledPackages.");

        // For each content providers that starts with PROVIDER_PREFIX we get the type and config and add that to the JSON submitted to native code 
        JSONObject foundPluginJson = new JSONObject();
        for(ProviderInfo p : providerList){
            if(p.authority.startsWith(PROVIDER_PREFIX)){
                // The plugin name is the rest of the authority, e.g.
                // "com.melleno.selene.PLUGIN.x" gives "x".
                String plugin = p.authority.substring(PROVIDER_PREFIX.length());
                try{
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: Found " + plugin);                    
                    // A failure in either query skips just this plugin, and the others are still
                    // registered.
                    Object pluginType = evalPluginNoAttach(plugin, "GetType", null);
                    Object pluginConfig = evalPluginNoAttach(plugin, "GetConfig", null);
                    JSONObject pluginJson = new JSONObject();
                    pluginJson.put("type", pluginType);
                    pluginJson.put("cfg", pluginConfig);
                    // For plugin "x" with type "\"t\"" and config "{}", this produces
                    // {"x":{"type":"t","cfg":{}}}.
                    foundPluginJson.put(plugin, pluginJson);
                }catch (Throwable th){
                    // Catch any errors and log them
                    CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: failed to reg plugin:"+plugin+" : "+th.toString());
                }
            }
        }
        // Called even when no authority matched, in which case it passes "{}"; its boolean result
        // is ignored.
        registerPlugins(foundPluginJson.toString());
        
        CLogger.Log(CLogger.LOG_INFO, MODULE, "PluginManager::updateInstalledPlugins:: found ammount of plugins:"+foundPluginJson.length()+" time taken:"+(SystemClock.uptimeMillis()-startTime));

        return true;
    }
    
    /**
     * Implemented in native code; receives the JSON object of plugin name to type and config.
     */
    public native  boolean registerPlugins(String plugins);

    /**
     * Module identifier passed with every CLogger call from this class.
     */
    public static final int MODULE = 100048;
    
}
