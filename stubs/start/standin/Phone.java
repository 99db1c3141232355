// The start, a stand-in phone (not a test): Robolectric launches the app from the launcher intent
// of its manifest against the server stand-in, waits for the feed update, opens the filter screen
// and comes back Home as a user would, prints the texts on the screen and what the server
// received, and saves a screenshot as target/home.png.  Run: mvn -q test -Dtest=Phone
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nl.zenrofen.StuDo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    @Test
    public void start() throws Exception {
        FlyerServer server = new FlyerServer(new File("stubs/server"));
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<Activity> home = open(launch);
        FlyerServer.finishTasks();

        home.get().findViewById(R.id.toFilter).performClick();
        home.pause().stop();
        ActivityController<Activity> filter = open(shadowOf(home.get()).getNextStartedActivity());
        filter.get().onBackPressed();
        filter.pause().stop();
        if (shadowOf(filter.get()).getNextStartedActivity().getComponent().equals(launch.getComponent())) {
            home.restart().resume();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View screen = home.get().getWindow().getDecorView();
        System.out.println("Screen of " + home.get().getLocalClassName() + ":");
        printTexts(screen);
        System.out.println("Server received:");
        server.requests.forEach(System.out::println);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/home.png");
        server.stop();
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Intent intent) throws Exception {
        Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
