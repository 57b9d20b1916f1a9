// Stand-in for the native core's entry points declared by CogAndroidHelper: prints and records
// what they were given, and returns nothing.
package corestub;

import com.melleno.selene.CogAndroidHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CogAndroidHelper.class)
public class ShadowCogAndroidHelper {

    @Implementation
    protected static void nativeBootStrap(boolean fromService, String filesDir) {
        NativeCore.record("BootStrap", "[" + fromService + "," + filesDir + "]");
    }

    @Implementation
    protected static String nativeRunFunc(String funcName, String args, int opts) {
        NativeCore.record(funcName, args);
        return null;
    }
}
