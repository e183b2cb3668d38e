/*
 * Serves as the JUnit rule and the static helpers behind the app's Robolectric tests. Before each
 * test it resets the listed static fields by reflection and starts StubServer; after it, it stops
 * pending requests, destroys the screens and stops the server. Activities are built only through
 * launch and next, which record their controllers in one static list so that endScreens, recreate
 * and coldStart can reach every screen. idleUntil and idleFor pump the main looper between short
 * sleeps and end finishing screens each round. The navigation helpers build on them to walk from
 * the splash to a home screen with an area chosen.
 */
package com.taltavik.tastykhana.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.SplashScreenActivity;
import com.taltavik.tastykhana.data.prefs.VoucherSharedPrefsData;
import com.taltavik.tastykhana.data.models.MobileCountryCode;
import com.taltavik.tastykhana.utils.MobileCodeUtils;
import com.taltavik.tastykhana.utils.serverUtils.Network;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import stubserver.StubServer;

/**
 * Starts the server stand-in for each test, clears the app's static state that outlives one test in
 * Robolectric's sandbox, and drives screens the way the app itself moves between them.
 */
public class AppTestRule extends ExternalResource {
    /**
     * Each row holds a class name followed by static fields of that class to reset.
     */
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

    /**
     * Shared by all static helpers: holds every controller made by launch, in creation order, and
     * is emptied before each test and on coldStart.
     */
    private static final List<ActivityController<? extends Activity>> sControllers = new ArrayList<>();
    public StubServer server;

    @Override
    protected void before() throws Exception {
        sControllers.clear();
        resetStatics();
        // Clearing the property first means no port value from an earlier test is present when the
        // server starts.
        System.clearProperty("stub.port");
        server = StubServer.start();
    }

    @SuppressWarnings("unchecked")
    private static void resetStatics() throws Exception {
        for (String[] entry : STATICS) {
            // Class.forName also initialises a class not yet loaded, so the reset below overwrites
            // whatever its static initialiser set.
            Class<?> type = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field field = type.getDeclaredField(entry[i]);
                field.setAccessible(true);
                Class<?> t = field.getType();
                // The value follows the field's declared type: long gives 0L, boolean gives false,
                // and anything else gives null.
                field.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
            }
        }
        // Named once, in the language of the test that first loads them
        java.lang.reflect.Method codes = MobileCodeUtils.class.getDeclaredMethod("buildCodeList");
        codes.setAccessible(true);
        // invoke(null) works because buildCodeList is static; its result replaces the cached code
        // list.
        MobileCodeUtils.sCodeList = (List<MobileCountryCode>) codes.invoke(null);
    }

    /** Ends every screen as the system would, then starts the process again: statics gone, storage kept. */
    public static void coldStart() throws Exception {
        // Every live screen is destroyed, finishing or not, before the controllers are forgotten,
        // so no old activity carries into the new process.
        endScreens(false);
        sControllers.clear();
        resetStatics();
        // Calling onCreate on the existing application reruns its start-up against the freshly
        // reset statics.
        RuntimeEnvironment.getApplication().onCreate();
    }

    @Override
    protected void after() {
        // No answer of this test may reach the next one's screens
        Network.stopPendingRequests();
        // Destroys every screen still alive, not only the finishing ones.
        endScreens(false);
        // Runs the messages posted during teardown while the server still answers.
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    /** Pauses, stops and destroys the screens not yet destroyed (only the finishing ones if asked). */
    private static void endScreens(boolean finishingOnly) {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(sControllers)) {
            Activity activity = controller.get();
            // Steps each screen through pause, stop and destroy in that order; destroyed screens
            // are skipped, so none is ended twice.
            if (!activity.isDestroyed() && (!finishingOnly || activity.isFinishing())) controller.pause().stop().destroy();
        }
    }

    /** Runs the main looper with short real sleeps until the condition holds (Volley answers on its own threads). */
    public static void idleUntil(String what, BooleanSupplier condition) {
        // Gives up after 60 seconds of wall time with an AssertionError that names what was
        // awaited.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Ending finishing screens each round does what the system does after finish(), so a
            // finished screen is destroyed before the next check.
            endScreens(true);
            // The condition is checked after idling, so one round is enough when the awaited
            // answer was already posted.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            try {
                // Volley answers on its own threads and posts back to the main looper, so real
                // time has to pass between idle rounds.
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Pumps for a fixed time with no condition; tests use it where they assert that something did
     * not happen, such as no request sent or no screen started.
     */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            endScreens(true);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // The controller is recorded before setup, so endScreens and recreate can find it; setup
        // takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        sControllers.add(controller);
        return controller.setup().get();
    }

    /** Makes the screen again as the system does on a rotation; the new activity. */
    public static <T extends Activity> T recreate(T activity) {
        for (ActivityController<? extends Activity> controller : sControllers) {
            if (controller.get() == activity) {
                // The controller's recreate yields a new activity instance and keeps it, so later
                // lookups match the new one.
                @SuppressWarnings("unchecked") T again = (T) controller.recreate().get();
                return again;
            }
        }
        // Reached for any activity that was not built through launch or next.
        throw new AssertionError("not a screen of this test");
    }

    /** Waits for the activity to start another one and builds that one from a copy of the intent, parcelled as the system hands it. */
    public static Activity next(Activity from) {
        // A one-slot array lets the lambda store the intent it found, since a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        idleUntil("a screen started from " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, because writing left its position after the
        // data.
        parcel.setDataPosition(0);
        Intent handed = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without the test class loader, extras holding app Parcelables such as Vendor could not
        // be read back from the copy.
        handed.setExtrasClassLoader(AppTestRule.class.getClassLoader());
        try {
            // The activity class comes from the intent's explicit component name.
            return launch(Class.forName(handed.getComponent().getClassName()).asSubclass(Activity.class), handed);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** First run from the launcher: splash, onboarding, the country picked, then the home screen it opens. */
    public static FragmentActivity firstRunToHome(String country) {
        // The splash starts with an empty intent, as from the launcher, and the first screen it
        // starts is the onboarding.
        Activity onboarding = next(launch(SplashScreenActivity.class, new Intent()));
        ListView countries = (ListView) onboarding.findViewById(android.R.id.list);
        idleUntil("the country list", () -> shows(countries, country));
        pick(countries, country);
        // The country's new voucher pops up on the onboarding while it is open, and holds it until closed
        idleUntil("the new voucher", () -> VoucherSharedPrefsData.getVoucherCodes(null).length > 0);
        HomeSteps.closeNewVoucher((FragmentActivity) onboarding);
        return (FragmentActivity) next(onboarding);
    }

    /** On the home screen's address page: taps the city field and picks each place in the pickers that follow. */
    public static void chooseArea(FragmentActivity home, String... places) {
        home.findViewById(R.id.cityButton).performClick();
        for (String place : places) {
            // The picker list is looked up again for each place, because every pick opens a new
            // picker that becomes the deepest list: Karachi, Clifton and Block 2 walk three
            // pickers in turn.
            idleUntil(place, () -> shows(pickerList(home.getSupportFragmentManager()), place));
            pick(pickerList(home.getSupportFragmentManager()), place);
        }
    }

    /** Pakistan, Karachi, Clifton Block 2: the home screen showing that area's restaurants. */
    public static FragmentActivity homeWithRestaurants() {
        FragmentActivity home = firstRunToHome("Pakistan");
        chooseArea(home, "Karachi", "Clifton", "Block 2");
        // A known restaurant name of that area on screen shows that the list has loaded.
        idleUntil("the restaurants", () -> screen(home).contains("Sea View Pizza"));
        return home;
    }

    /** The deepest fragment list (android.R.id.list) on screen, such as the open picker's. */
    public static ListView pickerList(FragmentManager fm) {
        // A null result lets shows return false, so idleUntil keeps waiting while no picker is
        // open yet.
        if (fm.getFragments() == null) return null;
        // Walks back from the last added fragment and looks into child managers first, so the
        // newest and most nested list wins.
        for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
            Fragment f = fm.getFragments().get(i);
            if (f == null) continue;
            ListView list = pickerList(f.getChildFragmentManager());
            if (list != null) return list;
            if (f.getView() != null && f.getView().findViewById(android.R.id.list) instanceof ListView) {
                return (ListView) f.getView().findViewById(android.R.id.list);
            }
        }
        return null;
    }

    public static boolean shows(ListView list, String text) {
        for (int i = 0; list != null && i < list.getCount(); i++) {
            // The match is a substring of the item's toString, so any item that contains "Block 2"
            // also matches it.
            if (String.valueOf(list.getItemAtPosition(i)).contains(text)) return true;
        }
        return false;
    }

    /** Taps the first row whose item shows the text. */
    public static void pick(ListView list, String text) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Null items are skipped, but they still appear as null in the failure message.
            if (item != null && String.valueOf(item).contains(text)) {
                // The row view is built fresh from the adapter, so the click works even when that
                // row is not laid out on screen.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                return;
            }
            items.append(item).append(" | ");
        }
        // Fails with every row seen, joined by " | ", when none of them matches.
        throw new AssertionError("no " + text + " in " + items);
    }

    /** The visible texts of a view tree, one per line. */
    public static String texts(View view) {
        // An invisible or gone view drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        // A TextView's own text comes before its children's: visible labels "Total" and "Rs.
        // 1,260" give "Total\nRs. 1,260\n".
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    public static String screen(Activity activity) {
        // Starts from the decor view, so the whole activity window is read, not just the content
        // view.
        return texts(activity.getWindow().getDecorView());
    }
}
