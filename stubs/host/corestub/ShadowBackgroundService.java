// Stand-in for the native core's service entry points declared by BackgroundService
// (backgroundServiceInit, backgroundServiceDeinit): prints and records them; init answers 0. It
// extends ShadowService, so the service keeps Robolectric's Service shadow (shadowOf).
package corestub;

import com.melleno.selene.BackgroundService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(BackgroundService.class)
public class ShadowBackgroundService extends ShadowService {

    @Implementation
    protected static int backgroundServiceInit() {
        NativeCore.record("backgroundServiceInit", "[]");
        return 0;
    }

    @Implementation
    protected static void backgroundServiceDeinit() {
        NativeCore.record("backgroundServiceDeinit", "[]");
    }
}
