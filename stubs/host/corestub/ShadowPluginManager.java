// Stand-in for the native core's plugin registration (PluginManager.registerPlugins): prints and
// records the plugins JSON, and returns nothing.
package corestub;

import com.melleno.selene.PluginManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginManager.class)
public class ShadowPluginManager {

    @Implementation
    protected boolean registerPlugins(String plugins) {
        NativeCore.record("registerPlugins", plugins);
        return false;
    }
}
