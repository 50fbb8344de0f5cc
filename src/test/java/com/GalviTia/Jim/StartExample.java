package com.GalviTia.Jim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, and writes a picture of its first screen to
 * target/start.png. Not a test of the suite (its name keeps it out of `mvn test`); run it with
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 * It does the system's part and no more: it starts the launcher activity that the manifest names,
 * runs the services that the app starts (the list screen starts only the playlist manager, an
 * IntentService, and binds none), and lets their broadcasts reach the app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(launcher.name), launch).setup().get();

        Looper mainLooper = Looper.getMainLooper();
        shadowOf(mainLooper).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(mainLooper).idle()) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService((Class<IntentService>) serviceClass, intent).create().handleIntent();
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start screen: " + png);
    }
}
