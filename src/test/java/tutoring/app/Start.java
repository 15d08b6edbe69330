package tutoring.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.squareup.picasso.PicassoProvider;

import standin.StandIns;
import tutoring.app.common.Session;

/**
 * The start: runs the app under Robolectric against the stand-in servers. It launches the manifest's launcher
 * intent, or -Dactivity=<class> with -Ddata=<uri> and -Dextras=name=value,... (true/false and whole numbers are
 * typed, a value in single quotes is text); -Dkey=<key> starts logged in. It idles the main looper for -Didle=<ms> (3000), writes target/<activity>.png
 * and prints the texts on the screen and the URL the web view was told to load; a dialog on top is drawn and printed
 * too. Run it by name (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachedWebViewShadow.class)
public class Start {
    @BeforeClass
    public static void servers() throws Exception {
        StandIns.tutoring();
        StandIns.cms();
        StandIns.signal();
    }

    /** The app's launcher intent: the launcher activity of the app's own package (the video module has its own entry). */
    public static Intent launcher(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.startsWith(context.getPackageName() + ".")) {
                return main.setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        throw new IllegalStateException("no launcher activity in " + context.getPackageName());
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the manifest's provider that gives Picasso.get() its context
        Robolectric.setupContentProvider(PicassoProvider.class, context.getPackageName() + ".com.squareup.picasso");
        if (System.getProperty("key") != null) Session.setPersistent("key", System.getProperty("key"));
        String name = System.getProperty("activity");
        Intent intent = name == null ? Start.launcher(context)
                : new Intent().setClassName(context, name);
        if (System.getProperty("data") != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("data")));
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.isEmpty()) continue;
            String key = extra.substring(0, extra.indexOf('=')), value = extra.substring(extra.indexOf('=') + 1);
            if (value.matches("'.*'")) intent.putExtra(key, value.substring(1, value.length() - 1));
            else if (value.matches("true|false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
            else intent.putExtra(key, value);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        Activity activity = controller.get();
        List<String> pages = new ArrayList<>();
        webViews(activity.getWindow().getDecorView(), pages);
        controller.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + Long.getLong("idle", 3000);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        // a dialog shown over the screen (the video module's daily banner, for one) is drawn over it, in the middle
        Dialog dialog = ShadowDialog.getLatestDialog();
        View top = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
        if (top != null) {
            top.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
            top.layout(0, 0, top.getMeasuredWidth(), top.getMeasuredHeight());
            canvas.translate((480 - top.getMeasuredWidth()) / 2f, (800 - top.getMeasuredHeight()) / 2f);
            top.draw(canvas);
        }
        String png = "target/" + type.getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen of " + type.getName() + ": " + png);
        for (String page : pages) System.out.println("web view was told to load: " + page);
        print(root);
        if (top != null) {
            System.out.println("dialog on top:");
            print(top);
        }
    }

    /** The URL each web view was told to load as the screen was created (later loads are the screen's calls on its page). */
    private static void webViews(View view, List<String> pages) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) pages.add(shadowOf((WebView) view).getLastLoadedUrl());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), pages);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof WebView) {
            System.out.println("web view's last load: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
