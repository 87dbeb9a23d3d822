/*
 * Runs as one Robolectric test: it starts ServerStandIn, sets ecourl.base to its URL, launches the
 * package's launcher activity, prints each visible TextView's text (or its hint in brackets when
 * the text is empty) and saves a PNG of the window. When start.user is set, it fills in and
 * submits the login form, then idles the main looper up to 500 times until an activity starts or a
 * toast appears.
 */
package me.garnetor.app.android.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import me.garnetor.app.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app as its host does. It starts the server stand-in, points EcoURL's
 * setting at it, launches the manifest's launcher (MainActivity) under Robolectric, prints the
 * texts that the screen shows and saves a screenshot to target/start.png. Given -Dstart.user and
 * -Dstart.password, it types that login into the form and sends it to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start();
        System.setProperty("ecourl.base", server.baseUrl());
        System.out.println("Server stand-in at " + server.baseUrl());

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + launcher.getSimpleName() + ":");
        printTexts(root);

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");

        String user = System.getProperty("start.user");
        if (user != null) {
            ((EditText) activity.findViewById(R.id.txtLoginUsername)).setText(user);
            ((EditText) activity.findViewById(R.id.txtLoginPassword)).setText(System.getProperty("start.password", ""));
            ((Button) activity.findViewById(R.id.btnLogin)).performClick();
            Intent next = null;
            for (int i = 0; i < 500 && next == null && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("Login as " + user + ": "
                    + (next != null ? "opens " + next.getComponent().getShortClassName() : "toast \"" + ShadowToast.getTextOfLatestToast() + "\""));
        }
        server.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
