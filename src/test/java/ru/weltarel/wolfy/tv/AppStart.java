/*
 * Drives the app as a user would. start resets the process state, launches the launcher activity,
 * optionally signs in and then taps texts in order. After each of these steps it calls settle,
 * which runs the main looper for a while, follows any activities that were started and hands the
 * final one to save. screenCount, shared by every save, numbers the screenshots in the order they
 * were taken. findByText and tap find and click views by their shown text, while type and id find
 * views by resource name.
 */
package ru.weltarel.wolfy.tv;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start command (see README): starts the middleware stand-in, launches the manifest's
 * launcher activity under Robolectric, and saves a screenshot of each screen it reaches under
 * target/screens, printing the texts the screen shows. With -Dlogin and -Dpassword it signs in;
 * -Dtaps="text1;text2" then taps, one after the other, the shown views with those texts.
 * Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Relative to the working directory; start creates it before the first save.
     */
    private final File screens = new File("target/screens");
    /**
     * Pre-incremented in save, so the first file is numbered 01.
     */
    private int screenCount;

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestSupport.freshStart();
        screens.mkdirs();
        Application application = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity, because launch is used here without a
        // null check.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = settle(Robolectric.buildActivity(launcher, launch).setup().get());

        String login = System.getProperty("login");
        if (login != null) {
            type(activity, "editTextLogin", login);
            type(activity, "editTextPassword", System.getProperty("password", ""));
            activity.findViewById(id(activity, "button")).performClick();
            activity = settle(activity);
        }
        // With the empty default, split gives one empty string, which is skipped below; "a;;b"
        // yields "a", "", "b", and only the middle entry is skipped.
        String taps = System.getProperty("taps", "");
        for (String text : taps.split(";")) {
            if (text.isEmpty()) {
                continue;
            }
            View view = findByText(activity.getWindow().getDecorView(), text);
            // A text that is not found ends the remaining taps without failing the run.
            if (view == null) {
                System.out.println("No view shows \"" + text + "\"");
                break;
            }
            System.out.println("Tap \"" + text + "\"");
            tap(view);
            // Reassigned because a tap may have started another activity.
            activity = settle(activity);
        }
    }

    /**
     * Lets requests finish, follows a newly started activity, then saves and prints the screen.
     */
    @SuppressWarnings("unchecked")
    private Activity settle(Activity activity) throws Exception {
        TestSupport.runFor(3000);
        // getNextStartedActivity consumes the intent. The recursion follows chains such as A to B
        // to C and saves only the last activity reached.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<Activity> nextClass = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
            return settle(activity);
        }
        save(activity);
        return activity;
    }

    private void save(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Clamped to at least 1 by 1 because createBitmap rejects a size of zero, which a root
        // that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // For example, the third saved screen of MainScreenActivity is written as
        // 03-MainScreenActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++screenCount, activity.getClass().getSimpleName()));
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Screen " + file + ": " + texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // An invisible or gone view hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // An EditText is shown as hint=text, so a hint of Login with typed text abc gives
            // "Login=abc"; a null hint is printed as "null".
            CharSequence text = view instanceof EditText ? ((EditText) view).getHint() + "=" + ((EditText) view).getText() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Needs an exact match. The search is depth-first in child order, so the first match in
        // tree order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the view, or the nearest clickable parent, or the list item the view sits in.
     */
    private static void tap(View view) {
        View target = view;
        while (target != null) {
            // Checked at every level before clickability, so a tap inside a list row fires the
            // list's item listener with that row's position.
            if (target.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            if (target.isClickable()) {
                target.performClick();
                return;
            }
            // The walk stops once the parent is no longer a View, that is, above the decor view.
            target = target.getParent() instanceof View ? (View) target.getParent() : null;
        }
        // Used when nothing on the path up the tree is clickable or inside a list.
        view.performClick();
    }

    private static void type(Activity activity, String idName, String text) {
        ((EditText) activity.findViewById(id(activity, idName))).setText(text);
    }

    private static int id(Activity activity, String idName) {
        // getIdentifier returns 0 when no id has this name, and findViewById then finds nothing.
        return activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
    }
}
