// Stand-in for the native core's logger (CLogger.CLog): prints the log line to stdout and keeps it
// in NativeCore.logs.
package corestub;

import com.melleno.selene.CLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CLogger.class)
public class ShadowCLogger {

    @Implementation
    protected static void CLog(int priority, int module, String note) {
        NativeCore.log("log " + priority + " " + module + ": " + note);
    }
}
