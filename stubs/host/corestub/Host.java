// The host's part that Robolectric leaves to the caller: Android creates a bound service and hands
// its binder to the client, Robolectric only hands on a binder registered beforehand; and a call
// that ends the process on a phone must not end the test run.
package corestub;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {

    private Host() {
    }

    /**
     * Creates the service and registers the binder its onBind returns; returns the service.
     */
    public static <T extends Service> T bindable(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /**
     * Runs the call with the process's exit refused; returns the status it asked to exit with, or
     * null when it did not.
     */
    @SuppressWarnings("removal")
    public static Integer exitStatusOf(Runnable call) {
        Integer[] status = {null};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code + " refused by the host");
            }

            // Allows every other check, unlike SecurityManager's own, so that the finally block
            // may remove this manager.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            call.run();
        } catch (SecurityException refused) {
            // the exit, refused
        } finally {
            System.setSecurityManager(null);
        }
        return status[0];
    }
}
