/*
 * Finds fragments and reads or taps parts of the home screen in Robolectric tests. It searches the
 * fragment tree, closes the new-voucher popup, works the navigation drawer and moves the main
 * looper's clock. The fragment search in find is what closeNewVoucher builds on, and the text
 * reading and idling come from AppTestRule.
 */
package com.taltavik.tastykhana.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import java.time.Duration;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.HomeActivity;
import com.taltavik.tastykhana.adapters.SlidingMenuAdapter;
import com.taltavik.tastykhana.fragments.vouchers.NewVoucherDialogFragment;

/** Steps for the start, home shell and address screens: finding fragments and reading dialogs. */
public class HomeSteps {

    /** The last fragment of the type anywhere in the activity's fragment tree, or null. */
    public static <T> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T> T find(FragmentManager fm, Class<T> type) {
        // The support FragmentManager gives null here when nothing was ever added, which counts as
        // no match.
        if (fm.getFragments() == null) return null;
        // The walk runs from the last fragment back, so the most recently added one wins. Each
        // fragment is tested before its children.
        for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
            Fragment f = fm.getFragments().get(i);
            if (f == null) continue;
            // Only added fragments count. A fragment that is being removed is skipped, but its
            // child fragments are still searched.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    /** Closes the new-voucher popup open on the screen, if any, and gives its text (or null). */
    public static String closeNewVoucher(FragmentActivity activity) {
        NewVoucherDialogFragment voucher = find(activity, NewVoucherDialogFragment.class);
        if (voucher == null) return null;
        // The text is read before OK is tapped, while the popup's views still exist.
        String text = dialogText(voucher);
        voucher.getView().findViewById(R.id.buttonOk).performClick();
        AppTestRule.idleFor(50);
        return text;
    }

    /** The visible texts of a dialog fragment's window. */
    public static String dialogText(DialogFragment dialog) {
        // A shown dialog's window also holds its title and buttons, so its decor view is read.
        // Without a dialog, the fragment's own view is used.
        if (dialog.getDialog() != null) return AppTestRule.texts(dialog.getDialog().getWindow().getDecorView());
        return AppTestRule.texts(dialog.getView());
    }

    /** The texts of the navigation drawer's rows, one per line. */
    public static String drawer(FragmentActivity home) {
        ListView list = (ListView) home.findViewById(R.id.leftDrawer);
        StringBuilder out = new StringBuilder();
        // Rows are built fresh from the adapter, so rows scrolled off the drawer are included too.
        for (int i = 0; i < list.getCount(); i++) out.append(AppTestRule.texts(list.getAdapter().getView(i, null, list)));
        return out.toString();
    }

    /** Taps the navigation drawer row whose title is the string resource. */
    public static void tapDrawer(FragmentActivity home, int nameResource) {
        ListView list = (ListView) home.findViewById(R.id.leftDrawer);
        SlidingMenuAdapter adapter = (SlidingMenuAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            HomeActivity.ItemInfo item = adapter.getItem(i);
            // Rows are matched by string resource id, not by shown text, so the match works in any
            // language.
            if (item.nameResource == nameResource) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppTestRule.idleFor(50);
                return;
            }
        }
        // The error lists the drawer's rows, to show what was there instead.
        throw new AssertionError("no drawer row " + home.getString(nameResource) + " in " + drawer(home));
    }

    /** The fragment shown in the home screen's content frame. */
    public static Fragment content(FragmentActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
    }

    /** Plays frames for the given time (the looper's clock moves, the window is drawn), so slides such as drawers end. */
    public static void frames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a size of zero, so a window that has not been laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Time moves in steps of 16 ms, rounding up. For millis 50 the steps start at 0, 16, 32
        // and 48, four steps making 64 ms.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Drawing at each step lets work driven by draw calls, such as running animations,
            // move on.
            root.draw(new Canvas(bitmap));
        }
    }
}
