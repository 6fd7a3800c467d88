/*
 * Checks that the manifest's launcher entry resolves to exactly one activity, that launching it
 * opens the dashboard, and that a signed-out user sees "Not signed in". The test walks the visible
 * view tree into a text listing, adds the menu list's adapter items separately, and renders the
 * decor view into a PNG.
 */
package com.obtavan.earnpense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app the way Android would, against the API replacement: the manifest's launcher
 * activity opens, and what it shows is printed and drawn to target/dashboard.png.
 */
public class StartApp extends AppTestBase {

    @Test
    public void launcherOpensTheDashboard() throws Exception {
        // setPackage limits resolution to this app's own activities, so launchers from other
        // installed packages cannot change the count of one.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        assertEquals(1, launchers.size());
        // The class name is loaded reflectively so the test follows whatever the manifest
        // declares; asSubclass throws ClassCastException if the resolved class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();
        assertTrue(activity instanceof DashboardActivity);
        // settle lets asynchronous work started during setup finish before the views are read.
        settle();

        StringBuilder shown = new StringBuilder("The dashboard shows:\n");
        print(activity.findViewById(R.id.drawer), shown);
        ListView menu = activity.findViewById(R.id.menu_list);
        shown.append("Menu:");
        // Menu entries come from the adapter, not from child views, because print skips every
        // ListView.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) shown.append(" [").append(menu.getAdapter().getItem(i)).append(']');
        System.out.println(shown);
        assertTrue(shown.toString().contains("Not signed in"));

        View screen = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap rejects a zero width
        // or height when the window has no size yet.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Drawn to target/dashboard.png");
    }

    /**
     * Depth-first walk: a view that is not VISIBLE prunes its whole subtree, a ListView is
     * skipped, and each TextView with non-empty text adds one indented line; buttons and edit
     * texts are TextViews too.
     */
    private static void print(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || view instanceof ListView) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
