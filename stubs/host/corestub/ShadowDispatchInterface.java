// Stand-in for the native core's script dispatcher (DispatchInterface.execNative): runs the
// platform method registered under the target with the params as its JSON argument array, and
// returns the result as JSON, or {"err": ...} when it fails.
package corestub;

import com.melleno.selene.CogAndroidHelper;
import com.melleno.selene.DispatchInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;

@Implements(DispatchInterface.class)
public class ShadowDispatchInterface {

    @Implementation
    protected byte[] execNative(int callbackId, String target, byte[] params, String configs) {
        String result;
        try {
            Object value = CogAndroidHelper.callPlatformMethod(target, new JSONArray(new String(params, StandardCharsets.UTF_8)));
            result = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(JSONObject.wrap(value));
        } catch (Exception e) {
            result = "{\"err\":" + JSONObject.quote(e.toString()) + "}";
        }
        NativeCore.record("exec", target + " " + new String(params, StandardCharsets.UTF_8) + " -> " + result);
        return result.getBytes(StandardCharsets.UTF_8);
    }
}
