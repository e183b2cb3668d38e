/*
 * Opens Help from the drawer, waits for the server's three help pages to fill the list, taps one
 * title, and checks that HelpActivity shows that title and loads the page body into its WebView.
 * It also checks that the pages were fetched from /cms exactly once.
 */
package com.taltavik.tastykhana.fragments.other;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.UserSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.HelpActivity;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMSFragmentTest {
    @Rule public AppTestRule app = new AppTestRule();

    @Test
    public void helpPagesListOpensThePageInTheViewer() {
        FragmentActivity home = homeWithRestaurants();
        drawer(home, "Help");
        ListView pages = (ListView) home.findViewById(R.id.listHelp);
        // The list fills asynchronously, so the test idles until all three rows exist; reading the
        // adapter at once would see it empty.
        idleUntil("the help pages", () -> pages.getCount() == 3);
        assertEquals("Terms and conditions\nPrivacy policy\nFrequently asked questions\n", rows(pages));

        tap(pages, "Privacy policy");
        Activity help = next(home);
        assertEquals(HelpActivity.class, help.getClass());
        assertTrue(screen(help), screen(help).contains("Privacy policy"));
        WebView page = (WebView) help.findViewById(R.id.webViewHelp);
        // The body is passed as data with a base URL rather than as a URL load, so the shadow's
        // last loadDataWithBaseURL call is the one inspected.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("We keep your name, e-mail"));
        // A single recorded GET shows that opening a page reused the list's content and did not
        // fetch /cms a second time.
        assertEquals(1, app.server.calls("GET", "/cms").size());
    }
}
