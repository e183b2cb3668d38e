package com.taltavik.tastykhana.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import stubserver.StubServer;

/**
 * Starts the server stand-in for each test, clears the app's static state that outlives one test in
 * Robolectric's sandbox, and drives screens the way the app itself moves between them.
 */
public class AppTestRule extends ExternalResource {
    private static final String[][] STATICS = {
            {"com.taltavik.tastykhana.utils.ConfigurationStore", "sConfiguration", "sUserData", "sGuestUserData",
                    "sShouldDownloadImages", "sInstallApp", "sForceUpdate", "sSessionStart"},
            {"com.taltavik.tastykhana.utils.TranslationUtils", "sInstance"},
            {"com.taltavik.tastykhana.utils.VendorFilterHandler", "sInstance"},
            {"com.taltavik.tastykhana.utils.serverUtils.Network", "mQueue", "mOauth"},
            {"com.taltavik.tastykhana.net.requests.GetRequestToken", "mInstance"},
            {"com.taltavik.tastykhana.net.requests.GetCountryRequest", "sLastRequestTimeStamp", "sShouldShowOnNextScreen"},
            {"com.taltavik.tastykhana.net.MemCache", "sInstance"},
            {"com.taltavik.tastykhana.data.models.checkout.ShoppingCart", "mInstance"},
            {"com.taltavik.tastykhana.custom.images.FPImageView", "mImagesQueue", "mImageLoader"},
            {"com.taltavik.tastykhana.utils.Utils", "mFormatter", "mDecimalFormatLanguage"},
    };

    public StubServer server;

    @Override
    protected void before() throws Exception {
        for (String[] entry : STATICS) {
            Class<?> type = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                field.setAccessible(true);
                Class<?> t = field.getType();
                field.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
            }
        }
        System.clearProperty("stub.port");
        server = StubServer.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper with short real sleeps until the condition holds (Volley answers on its own threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the activity to start another one and builds that one from the same intent. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        idleUntil("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            return launch(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    public static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
