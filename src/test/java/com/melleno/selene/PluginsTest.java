/*
 * Installs two plugin apps into the shadow package manager, each as a content provider whose
 * authority begins with PluginManager.PROVIDER_PREFIX. One echoes its arguments and the other
 * answers every call with an error. Plugins answer through ContentProvider.call with a Bundle that
 * holds the answer under ret or a message under err. The first test checks that resuming
 * DefaultActivity hands only the working plugin to the core through registerPlugins, and that the
 * Plugin platform methods reach the provider through the DispatchInterface bridge. The second
 * checks that package-added and package-removed broadcasts register the plugins again.
 */
package com.melleno.selene;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import corestub.NativeCore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.melleno.selene.AppRun.clearNativeCore;
import static com.melleno.selene.AppRun.hostDefaultActivity;
import static com.melleno.selene.AppRun.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

    /**
     * The host's part: a plugin app's content provider. It offers "Echo", which answers its
     * arguments.
     */
    public static class EchoPlugin extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle reply = new Bundle();
            switch (method) {
                // The answer is the text true only when arg is exactly ["Echo"], so asking about
                // Scan gives false.
                case "CanExec": reply.putString("ret", String.valueOf("[\"Echo\"]".equals(arg))); break;
                case "GetType": reply.putString("ret", "\"echo\""); break;
                case "GetConfig": reply.putString("ret", "{\"version\":1}"); break;
                case "Echo": reply.putString("ret", arg); break;
                // The message names the method, which is what the call to Scan further down looks
                // for.
                default: reply.putString("err", "no function " + method);
            }
            return reply;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /**
     * A plugin that answers every function with an error.
     */
    public static class BrokenPlugin extends EchoPlugin {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle reply = new Bundle();
            // GetType and GetConfig fail too, which is why this plugin never appears in
            // registerPlugins.
            reply.putString("err", "broken");
            return reply;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        clearNativeCore();
        hostDefaultActivity();
        install("echo", EchoPlugin.class);
        install("broken", BrokenPlugin.class);
    }

    private void install(String name, Class<? extends ContentProvider> provider) {
        ProviderInfo info = new ProviderInfo();
        // The plugin's name, echo or broken, goes into both the authority and the package name,
        // and platform methods refer to a plugin by that name.
        info.authority = PluginManager.PROVIDER_PREFIX + name;
        info.name = provider.getName();
        // Each plugin lives in its own package, so deleting the echo package later leaves the
        // broken one installed.
        info.packageName = app.getPackageName() + "." + name;
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = info.packageName;
        pkg.providers = new ProviderInfo[] {info};
        shadowOf(app.getPackageManager()).installPackage(pkg);
        // Creating the provider with this ProviderInfo makes calls to its authority reach the
        // instance; installing the package alone only makes it discoverable.
        Robolectric.buildContentProvider(provider).create(info);
    }

    @Test
    public void pluginFoundOnResumeAnswersThroughPlatformMethods() {
        // The activity is only created here; the core calls made during creation are cleared
        // before start and resume, so registerPlugins below must come from resuming.
        ActivityController<DefaultActivity> controller = Robolectric.buildActivity(DefaultActivity.class).create();
        DefaultActivity activity = controller.get();
        activity.createApplication();
        idle();
        NativeCore.calls.clear();
        controller.start().resume();
        // a plugin that fails is left out, the others are handed to the core.
        assertTrue(NativeCore.calls.toString(), NativeCore.calls.contains("registerPlugins {\"echo\":{\"type\":\"echo\",\"cfg\":{\"version\":1}}}"));

        WebView webView = (WebView) activity.getAppView().getEngine().getView();
        DispatchInterface bridge = (DispatchInterface) shadowOf(webView).getJavascriptInterface("DispatchInterface");
        assertEquals("true", bridge.exec(1, "PluginCanExecPlatform", "[\"echo\",\"Echo\"]", "{}"));
        assertEquals("false", bridge.exec(2, "PluginCanExecPlatform", "[\"echo\",\"Scan\"]", "{}"));
        // The third element, ["hello"], is passed to the plugin as JSON text. Echo returns that
        // text unchanged, and the bridge quotes it once more as a string, hence the escaped
        // quotes.
        assertEquals("\"[\\\"hello\\\"]\"", bridge.exec(3, "PluginExecPlatform", "[\"echo\",\"Echo\",[\"hello\"]]", "{}"));
        assertEquals("\"echo\"", bridge.exec(4, "PluginAttachPlatform", "[\"echo\"]", "{}"));
        // An attached plugin's arguments are already a string, "[2]", and come back as the same
        // text quoted.
        assertEquals("\"[2]\"", bridge.exec(5, "PluginCallAttachedPlatform", "[\"echo\",\"Echo\",\"[2]\"]", "{}"));
        assertTrue(bridge.exec(6, "PluginCallAttachedPlatform", "[\"echo\",\"Scan\",\"[]\"]", "{}").contains("no function Scan"));
        bridge.exec(7, "PluginDetachPlatform", "[\"echo\"]", "{}");
        // After detaching, the same call that worked before fails as not attached.
        assertTrue(bridge.exec(8, "PluginCallAttachedPlatform", "[\"echo\",\"Echo\",\"[2]\"]", "{}").contains("Plugin is not attached"));
        assertTrue(bridge.exec(9, "PluginExecPlatform", "[\"missing\",\"Echo\",\"[]\"]", "{}").contains("Failed to open instance of plugin missing"));
        assertTrue(bridge.exec(10, "PluginAttachPlatform", "[\"missing\"]", "{}").contains("Failed to get plugin missing"));
        // With no function name or arguments the call fails with an error object instead of
        // reaching the plugin.
        assertTrue(bridge.exec(11, "PluginExecPlatform", "[\"echo\"]", "{}").startsWith("{\"err\":"));
        assertEquals("true", bridge.exec(12, "PluginUpdatePlatform", "[]", "{}"));
    }

    @Test
    public void packageBroadcastsUpdatePlugins() {
        // Robolectric registers the manifest's receivers by their actions only, so the broadcasts
        // go without the package's URI.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED));
        idle();
        assertTrue(NativeCore.called("registerPlugins", "\"echo\":{\"type\":\"echo\""));

        NativeCore.calls.clear();
        // Only the echo package is deleted; broken stays installed but still fails, so the list
        // handed to the core becomes empty.
        shadowOf(app.getPackageManager()).deletePackage(app.getPackageName() + ".echo");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED));
        idle();
        assertTrue(NativeCore.calls.toString(), NativeCore.calls.contains("registerPlugins {}"));
    }
}
