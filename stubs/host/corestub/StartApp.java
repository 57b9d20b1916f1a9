// The app's start in its host: Robolectric plays the phone. Launches DefaultActivity from the
// launcher intent and prints what a user would see: toasts, dialogs, the web view's URL, and a
// screenshot at target/start-screen.png. Run it with the start command in README.md.
package corestub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.melleno.selene.AppPausedService;
import com.melleno.selene.DefaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        System.out.println("start: launcher intent " + launch);
        Host.bindable(AppPausedService.class);
        Activity activity = Robolectric.buildActivity(DefaultActivity.class, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("start: screenshot target/start-screen.png");
        // the gates close the activity 2 s after their toast.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        System.out.println("start: toast " + (ShadowToast.shownToastCount() == 0 ? "none" : "\"" + ShadowToast.getTextOfLatestToast() + "\""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("start: dialog " + (dialog == null ? "none" : dialog + " showing=" + dialog.isShowing()));
        DefaultActivity app = (DefaultActivity) activity;
        System.out.println("start: web view " + (app.getAppView() == null ? "not created" : app.getAppView().getUrl()));
        System.out.println("start: activity finishing=" + activity.isFinishing());
    }
}
