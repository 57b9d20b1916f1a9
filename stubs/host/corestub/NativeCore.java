// Stand-in for the app's native core library ("bootstrap"), which is not part of this repository
// and cannot load on the JVM: what the Java side hands to the core is printed as a "core:" line
// and kept here, so that a run or a test can read it back. Both lists may be read, copied and
// cleared while the app's threads append to them.
package corestub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeCore {

    // every call made into the core, in order, as "name args".
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    // every line logged through the core's logger.
    public static final List<String> logs = new CopyOnWriteArrayList<>();

    private NativeCore() {
    }

    static synchronized void record(String name, String args) {
        calls.add(name + " " + args);
        System.out.println("core: " + name + " " + args);
    }

    static synchronized void log(String line) {
        logs.add(line);
        System.out.println(line);
    }

    /**
     * Whether a call to the named core function was made whose arguments contain the given text.
     */
    public static synchronized boolean called(String name, String argsPart) {
        for (String call : calls)
            if (call.startsWith(name + " ") && call.contains(argsPart))
                return true;
        return false;
    }
}
