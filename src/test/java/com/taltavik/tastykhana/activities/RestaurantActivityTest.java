/*
 * Robolectric tests for the restaurant screen, reached from the home list or from deep links. They
 * cover categories and menus, quick add through the topping picker, product details, deals and
 * search, the leave question and the abandoned cart, the info page and reviews, opening-hours
 * filtering, closed vendors, vendors with their own site, a chain's location page, and group
 * orders. Tests change the fake server's data or clock (app.server) before the home screen loads,
 * drive the UI through the shared helpers, and then check several things: rendered text, the cart
 * badge, the shared ShoppingCart singleton and the requests the server recorded. The static
 * helpers here reach into the fragment tree. openVendor gets a restaurant screen ready;
 * pickerPage, openPage and ticked work the topping picker's ViewPager; last picks the newest
 * fragment of a class.
 */
package com.taltavik.tastykhana.activities;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static com.taltavik.tastykhana.testing.RestaurantSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.app.AlertDialog;
import android.support.v7.widget.SearchView;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;
import org.robolectric.shadows.ShadowDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.vendors.Vendor;
import com.taltavik.tastykhana.fragments.checkout.NewBasketFragment;
import com.taltavik.tastykhana.fragments.tutorial.HelpDialogFragment;
import com.taltavik.tastykhana.testing.AppTestRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RestaurantActivityTest {
    /**
     * app.server is the rule's fake server: tests change its vendors or clock before the home
     * screen loads and read back the reviews, group orders and calls it recorded.
     */
    @Rule public AppTestRule app = new AppTestRule();

    /**
     * Picks the named vendor on a fresh home list and takes the activity started next. It then
     * waits until that activity's picker list exists and has more than two rows. The null check
     * comes first because the list may not exist yet while the screen loads.
     */
    static FragmentActivity openVendor(String name) {
        FragmentActivity home = homeWithRestaurants();
        pick(pickerList(home.getSupportFragmentManager()), name);
        FragmentActivity restaurant = (FragmentActivity) next(home);
        idleUntil("the vendor's categories", () -> pickerList(restaurant.getSupportFragmentManager()) != null
                && pickerList(restaurant.getSupportFragmentManager()).getCount() > 2);
        return restaurant;
    }

    /**
     * The restaurant screen's content fragment, looked up by its frame id; it is null while
     * nothing is in the frame.
     */
    static Fragment content(FragmentActivity restaurant) {
        return restaurant.getSupportFragmentManager().findFragmentById(R.id.restaurantContentFrame);
    }

    /**
     * The cart badge's text, read as a string; it is "0" before anything is added.
     */
    static String badge(Activity restaurant) {
        return ((TextView) restaurant.findViewById(R.id.quantityTextView)).getText().toString();
    }

    /** The topping picker over the products list: taps the rows showing the texts, then next or done. */
    static void pickerPage(Fragment products, String... options) {
        Fragment page = openPage(products);
        // The pager is taken as the page view's direct parent, so this relies on pages sitting
        // straight inside the ViewPager.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) page.getView().getParent();
        // The current index is read before tapping, so that an automatic advance can be told apart
        // from none and next is not pressed twice.
        int before = pager.getCurrentItem();
        for (String option : options) tap((ListView) page.getView().findViewById(android.R.id.list), option);
        // a variation tap moves on by itself
        if (pager.getCurrentItem() == before) page.getView().findViewById(R.id.buttonNext).performClick();
        idleFor(100);
    }

    /** The topping picker's page on screen over the products list. */
    static Fragment openPage(Fragment products) {
        // The picker is a DialogFragment in the products fragment's child manager, under
        // "picker_tag". instantiateItem at the current index hands back the page fragment shown
        // there. With a fragment pager adapter, it may also open a fragment transaction, which
        // finishUpdate then commits, so the pager is left as it was.
        DialogFragment picker = (DialogFragment) products.getChildFragmentManager().findFragmentByTag("picker_tag");
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) picker.getView().findViewById(R.id.toppingPager);
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        pager.getAdapter().finishUpdate(pager);
        return page;
    }

    /** The options ticked on the topping picker's page on screen. */
    static String ticked(Fragment products) {
        // Builds a fresh view for every row through the adapter and keeps the texts of rows whose
        // optionalTitleTextView is checked. Rows without that view are skipped, and an empty
        // result means nothing is ticked.
        ListView list = (ListView) openPage(products).getView().findViewById(android.R.id.list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            android.widget.Checkable box = (android.widget.Checkable) row.findViewById(R.id.optionalTitleTextView);
            if (box != null && box.isChecked()) out.append(texts(row));
        }
        return out.toString();
    }

    @Test
    public void aVendorOpensOnItsMenuAndTheCartFillsFromQuickAddAndProductDetails() {
        FragmentActivity restaurant = openVendor("Karachi Biryani");
        // The restaurant screen is started with the picked vendor, id 101, under "v" and with a
        // non-null "a" extra.
        assertEquals(101, ((Vendor) restaurant.getIntent().getParcelableExtra("v")).getId());
        assertNotNull(restaurant.getIntent().getParcelableExtra("a"));
        String shown = screen(restaurant);
        assertTrue(shown, shown.contains("Karachi Biryani House") && shown.contains("10% off big orders")
                && shown.contains("Biryani and rice") && shown.contains("Drinks"));
        // Empty cart: badge 0 and not selected. Selection turns on once the minimum order is met,
        // as checked below.
        assertEquals("0", badge(restaurant));
        assertFalse(restaurant.findViewById(R.id.quantityTextView).isSelected());

        pick(pickerList(restaurant.getSupportFragmentManager()), "Biryani and rice");
        idleFor(100);
        Fragment products = content(restaurant);
        ListView list = pickerList(restaurant.getSupportFragmentManager());
        // The row's rightView adds without opening details: it brings up the topping picker over
        // the products list.
        row(list, "Beef Pulao").findViewById(R.id.rightView).performClick();
        idleFor(100);
        pickerPage(products, "Raita");
        assertEquals("1", badge(restaurant));
        assertTrue(screen(restaurant), screen(restaurant).contains("1 x Rs. 480"));
        // the minimum order (Rs. 400) is reached
        assertTrue(restaurant.findViewById(R.id.quantityTextView).isSelected());
        // The first add also puts a help dialog in the products' child fragments; the test clicks
        // it away before the next quick add.
        DialogFragment help = (DialogFragment) products.getChildFragmentManager().findFragmentByTag(HelpDialogFragment.TAG);
        assertNotNull(help);
        help.getView().performClick();
        idleFor(100);

        row(list, "Chicken Biryani").findViewById(R.id.rightView).performClick();
        idleFor(100);
        // Family is a variation, so its tap moves on by itself, and the next page is passed with
        // nothing ticked. The page after that has a required choice, so next with nothing ticked
        // only shows the toast, and Medium is then ticked on that same page.
        pickerPage(products, "Family");
        pickerPage(products);
        pickerPage(products);
        assertEquals(restaurant.getString(R.string.NEXTGEN_SELECT_MANDATORY_CHOICES), ShadowToast.getTextOfLatestToast());
        pickerPage(products, "Medium");
        pickerPage(products);
        // The badge counts items: one Beef Pulao plus one Chicken Biryani gives 2.
        assertEquals("2", badge(restaurant));
        assertTrue(screen(restaurant), screen(restaurant).contains("1 x Rs. 1,250"));

        pick(list, "Chicken Biryani");
        Activity details = next(restaurant);
        assertEquals(ProductDetailsActivity.class, details.getClass());
        Fragment sheet = ((FragmentActivity) details).getSupportFragmentManager().findFragmentById(R.id.screenContainer);
        String page = screen(details);
        assertTrue(page, page.contains("Chicken Biryani\nBasmati rice") && page.contains("Select Spice level")
                && page.contains("Quantity: 1"));
        // The quantity stops at 20 however many more taps come: 25 presses give 20, priced Rs.
        // 7,000, that is Rs. 350 each. The 18 presses down then leave 2.
        for (int i = 0; i < 25; i++) details.findViewById(R.id.plusButton).performClick();
        assertTrue(screen(details), screen(details).contains("Quantity: 20\n+\nRs. 7,000"));
        for (int i = 0; i < 18; i++) details.findViewById(R.id.minusButton).performClick();
        details.findViewById(R.id.addToCartButton).performClick();
        idleFor(100);
        // Adding while a required section is unchosen shows the same toast and keeps the details
        // screen open.
        assertEquals(restaurant.getString(R.string.NEXTGEN_SELECT_MANDATORY_CHOICES), ShadowToast.getTextOfLatestToast());
        pickerPage(sheet, "Extra hot");
        pickerPage(sheet, "Boiled egg");
        // Two at Rs. 390 each, with Extra hot and Boiled egg, gives Rs. 780.
        assertTrue(screen(details), screen(details).contains("Extra hot") && screen(details).contains("Quantity: 2\n+\nRs. 780"));
        // another variation brings its own sections, chosen afresh
        details.findViewById(R.id.productVariationsLine).performClick();
        idleFor(100);
        pickerPage(sheet, "Family");
        pickerPage(sheet, "Mild");
        pickerPage(sheet);
        page = screen(details);
        // Family replaces the earlier variation: Boiled egg is gone, and 2 at Rs. 1,250 gives Rs.
        // 2,500, the unit price the quick add showed.
        assertTrue(page, page.contains("Family (serves 4)") && page.contains("Mild") && !page.contains("Boiled egg")
                && page.contains("Quantity: 2\n+\nRs. 2,500"));
        assertFalse(details.isFinishing());
        details.findViewById(R.id.addToCartButton).performClick();
        assertTrue(details.isFinishing());
        // Robolectric does not carry a finished activity's result back by itself. receiveResult
        // hands the details screen's result code and intent to the restaurant, as onActivityResult
        // would get them.
        shadowOf(restaurant).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        idleFor(100);
        // The two items added from details raise the badge from 2 to 4.
        assertEquals("4", badge(restaurant));
        assertTrue(screen(restaurant), screen(restaurant).contains("3 x Rs. 3,750"));

        // Tapping the badge swaps the content for the basket, whose rows name the chosen
        // variation, for example Beef Pulao (Single).
        restaurant.findViewById(R.id.quantityTextView).performClick();
        idleFor(100);
        assertTrue(content(restaurant) instanceof NewBasketFragment);
        idleUntil("the filled basket", () -> screen(restaurant).contains("Beef Pulao (Single)") && screen(restaurant).contains("Subtotal"));
        idleFor(300);
    }

    @Test
    public void anotherVariationInThePickerShowsAndKeepsItsOwnChoices() {
        FragmentActivity restaurant = openVendor("Sea View Pizza");
        pick(pickerList(restaurant.getSupportFragmentManager()), "Pizzas");
        idleFor(100);
        Fragment products = content(restaurant);
        row(pickerList(restaurant.getSupportFragmentManager()), "Margherita").findViewById(R.id.rightView).performClick();
        idleFor(100);
        pickerPage(products, "Medium");
        pickerPage(products, "Pan crust");
        pickerPage(products, "Olives");
        // Olives is ticked and next pressed, then Mushrooms is tapped without leaving its page, so
        // the pager stands on its fourth page. Three Previous presses bring it back to the first
        // page, the variation page.
        tap((ListView) openPage(products).getView().findViewById(android.R.id.list), "Mushrooms");
        for (int page = 3; page > 0; page--) {
            openPage(products).getView().findViewById(R.id.buttonPrevious).performClick();
            idleFor(50);
        }
        // Choosing another variation clears what was ticked for the old one. The crust page, and
        // after Thin crust the following page, come back with nothing ticked, so Olives and
        // Mushrooms are not carried over.
        pickerPage(products, "Large");
        assertEquals("", ticked(products));
        pickerPage(products, "Thin crust");
        assertEquals("", ticked(products));
        pickerPage(products);
        pickerPage(products);
        assertEquals("1", badge(restaurant));
        assertTrue(screen(restaurant), screen(restaurant).contains("1 x Rs. 1,300"));
    }

    @Test
    public void theDealOpensAndSearchInsideTheRestaurantOpensTheMatch() {
        FragmentActivity restaurant = openVendor("Karachi Biryani");
        // The deal row toggles its terms: the first click shows them and the second hides them.
        // animate gives the collapse time to finish before the text is read.
        View deal = restaurant.findViewById(R.id.dealsLayout);
        assertFalse(screen(restaurant), screen(restaurant).contains("10% off orders above Rs. 1500"));
        deal.performClick();
        idleFor(100);
        assertTrue(screen(restaurant), screen(restaurant).contains("10% off big orders\n10% off orders above Rs. 1500"));
        deal.performClick();
        animate(restaurant, 1000);
        assertFalse(screen(restaurant), screen(restaurant).contains("10% off orders above Rs. 1500"));

        // Each search starts by clicking the action again and looking the SearchView up anew
        // through its menu item; the results list found the first time is reused for both
        // searches.
        restaurant.findViewById(R.id.action_search).performClick();
        idleFor(100);
        SearchView search = (SearchView) menuItem(restaurant, R.id.action_search).getActionView();
        // setQuery without submit only filters: "drin" leaves the single category Drinks, and
        // tapping it shows that category's products.
        search.setQuery("drin", false);
        ListView results = (ListView) restaurant.findViewById(R.id.searchList);
        idleUntil("the matching category", () -> results.getCount() == 1);
        tap(results, "Drinks");
        idleFor(100);
        assertTrue(screen(restaurant), screen(restaurant).contains("Mint Margarita"));

        restaurant.findViewById(R.id.action_search).performClick();
        idleFor(100);
        search = (SearchView) menuItem(restaurant, R.id.action_search).getActionView();
        search.setQuery("soft", false);
        idleUntil("the matching product", () -> results.getCount() == 1);
        // Submitting the same query while a single product matches opens that product's details
        // screen.
        search.setQuery("soft", true);
        Activity details = next(restaurant);
        assertTrue(screen(details), screen(details).contains("Soft drink\nChilled can"));
    }

    @Test
    public void leavingWithItemsAsksFirstAndTheBasketLinkBringsTheCartBack() {
        FragmentActivity restaurant = openVendor("Karachi Biryani");
        pick(pickerList(restaurant.getSupportFragmentManager()), "Drinks");
        idleFor(100);
        row(pickerList(restaurant.getSupportFragmentManager()), "Mint Margarita").findViewById(R.id.rightView).performClick();
        idleFor(100);
        assertEquals("1", badge(restaurant));
        // The first back leaves the category's products for the category list. Only the second
        // back, with an item in the cart, asks before leaving.
        restaurant.onBackPressed();
        idleFor(100);
        assertTrue(screen(restaurant), screen(restaurant).contains("Biryani and rice"));
        restaurant.onBackPressed();
        idleFor(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The negative button keeps the screen. The positive one finishes it, and the cart is then
        // stored as the last abandoned cart for country pk.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertFalse(restaurant.isFinishing());
        restaurant.onBackPressed();
        idleFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(restaurant.isFinishing());
        idleUntil("the abandoned cart", () -> SharedPreferencesData.getLastAbandonedCart("pk") != null);

        // The basket link brings that cart back in a new restaurant screen that opens straight on
        // the basket, badge 1.
        Activity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=b")));
        FragmentActivity back = (FragmentActivity) next(link);
        idleUntil("the basket", () -> content(back) instanceof NewBasketFragment);
        idleFor(300);
        assertEquals("1", badge(back));
        assertTrue(screen(back), screen(back).contains("Mint Margarita"));
    }

    @Test
    public void aLinkToAVariationOpensItsProductPreselected() {
        homeWithRestaurants();
        // v picks vendor 102 and pv one of its product variations: the restaurant screen opens and
        // then starts the details screen with Large already chosen.
        Activity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?v=102&pv=2122")));
        FragmentActivity restaurant = (FragmentActivity) next(link);
        Activity details = next(restaurant);
        assertEquals(ProductDetailsActivity.class, details.getClass());
        String page = screen(details);
        assertTrue(page, page.contains("Chicken Tikka Pizza") && page.contains("Large\nRs. 1,400"));
        // Back pressed on the restaurant screen under the details shows its category list.
        restaurant.onBackPressed();
        idleFor(100);
        assertTrue(screen(restaurant), screen(restaurant).contains("Pizzas\nSides"));

        // a vendor the server does not know, or a basket link with no cart left behind: the screen closes
        link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?v=999")));
        Activity unknown = next(link);
        idleUntil("the unknown vendor's screen closed", unknown::isFinishing);
        link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=b")));
        // This screen is already finishing when next returns, so unlike the unknown vendor no wait
        // is needed.
        assertTrue(next(link).isFinishing());

        // "i" opens on the info page over the menu, which back shows
        link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?s=i&v=101")));
        FragmentActivity info = (FragmentActivity) next(link);
        idleUntil("the info page", () -> screen(info).contains("Where is Karachi Biryani House?"));
        info.onBackPressed();
        idleFor(100);
        assertTrue(screen(info), screen(info).contains("Biryani and rice\nDrinks"));
    }

    @Test
    public void theInfoPageShowsTheVendorPagesItsReviewsAndTakesANewOne() {
        FragmentActivity home = homeWithRestaurants();
        logIn(home, "ayesha@example.com", "secret12");
        pick(pickerList(home.getSupportFragmentManager()), "Karachi Biryani");
        FragmentActivity restaurant = (FragmentActivity) next(home);
        idleUntil("the vendor header", () -> restaurant.findViewById(R.id.restaurantHeaderView) != null);
        // Tapping the header swaps the menu for the info page, which shows the newest review once
        // reviews have loaded.
        restaurant.findViewById(R.id.restaurantHeaderView).performClick();
        idleUntil("the newest review", () -> screen(restaurant).contains("Perfect spice"));
        Fragment info = content(restaurant);
        assertTrue(info instanceof com.taltavik.tastykhana.fragments.restaurant.RestaurantDetailsFragment);
        String page = screen(restaurant);
        assertTrue(page, page.contains("Shop 7, Khayaban-e-Roomi, Clifton Block 2") && page.contains("Dum biryani and pulao")
                && page.contains("12 reviews") && page.contains("02.03.2025 - Bilal A.") && page.contains("Open 24 hours")
                && page.contains("Cash on delivery\nCredit or debit card"));
        // The map is a child fragment of the info page, found by its container id.
        assertNotNull(info.getChildFragmentManager().findFragmentById(R.id.containerMapFragment));

        info.getView().findViewById(R.id.textViewReviewReadMore).performClick();
        idleFor(100);
        DialogFragment reviews = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("ReviewsDialogFragment");
        ListView list = (ListView) reviews.getView().findViewById(R.id.listViewReviews);
        // Footer rows are left out of the count: the first page holds 10 reviews plus a footer.
        assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The dialog is laid out 20000 px tall so every row, the footer included, is inside the
        // window. The list then grows to all 12 reviews, and once nothing is left to load the
        // footer is removed.
        layOut(reviews.getDialog().getWindow().getDecorView(), 480, 20000);
        idleUntil("the second page", () -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
        layOut(reviews.getDialog().getWindow().getDecorView(), 480, 20000);
        assertEquals(0, list.getFooterViewsCount());
        reviews.getView().findViewById(R.id.buttonBack).performClick();
        idleFor(100);

        info.getView().findViewById(R.id.buttonReviewAdd).performClick();
        idleFor(100);
        DialogFragment add = (DialogFragment) info.getChildFragmentManager().findFragmentByTag("AddReviewDialogFragment");
        ((android.widget.RatingBar) add.getView().findViewById(R.id.ratingBarReview)).setRating(4);
        ((TextView) add.getView().findViewById(R.id.editTextTitle)).setText("Lunch");
        ((TextView) add.getView().findViewById(R.id.editTextComment)).setText("Raita was great");
        add.getView().findViewById(R.id.buttonOk).performClick();
        // The add dialog counts as gone once it is being removed or is no longer added. The newest
        // review the fake server recorded for pk then carries the rating, the comment and vendor
        // 101; the title is not checked.
        idleUntil("the review sent", () -> add.isRemoving() || !add.isAdded());
        com.google.gson.JsonObject sent = app.server.reviews("pk").get(app.server.reviews("pk").size() - 1);
        assertEquals("Raita was great", sent.get("comment").getAsString());
        assertEquals(4, sent.get("rating").getAsInt());
        assertEquals(101, sent.get("vendor_id").getAsInt());
    }

    @Test
    public void onlyMenusOpenNowAreListed() {
        // the device clock at 06:00 in Karachi, in the part of a night menu after midnight
        android.os.SystemClock.setCurrentTimeMillis(java.time.Duration.ofHours(1).toMillis());
        // Now in Asia/Karachi, taken from the device clock just set, so the breakfast hours below
        // are relative to it.
        android.text.format.Time now = new android.text.format.Time("Asia/Karachi");
        now.setToNow();
        // Both new menus are copies of vendor 101's first menu with their own id, name and hours,
        // added to the server's vendor data before the home screen loads.
        com.google.gson.JsonArray menus = app.server.vendor("pk", 101).getAsJsonArray("menus");
        com.google.gson.JsonObject night = menus.get(0).getAsJsonObject().deepCopy();
        night.addProperty("id", 1012);
        night.addProperty("name", "Night menu");
        // The night menu runs from 20:00 to 07:00, across midnight, so 06:00 lies in its
        // after-midnight part and the menu counts as open.
        night.addProperty("opening_time", "20:00");
        night.addProperty("closing_time", "07:00");
        com.google.gson.JsonObject breakfast = menus.get(0).getAsJsonObject().deepCopy();
        breakfast.addProperty("id", 1013);
        breakfast.addProperty("name", "Breakfast");
        // Breakfast opens two hours from now and closes three hours from now, so it is closed. The
        // % 24 keeps the hour valid: at hour 22 it would run from 00:00 to 01:00.
        breakfast.addProperty("opening_time", String.format("%02d:00", (now.hour + 2) % 24));
        breakfast.addProperty("closing_time", String.format("%02d:00", (now.hour + 3) % 24));
        menus.add(night);
        menus.add(breakfast);

        FragmentActivity home = homeWithRestaurants();
        pick(pickerList(home.getSupportFragmentManager()), "Karachi Biryani");
        FragmentActivity restaurant = (FragmentActivity) next(home);
        idleUntil("the menus", () -> screen(restaurant).contains("Night menu"));
        ListView list = pickerList(restaurant.getSupportFragmentManager());
        // The menu picker lists only the open menus, All day and Night menu. Picking the night
        // menu shows the categories copied from the first menu.
        assertTrue(items(list), items(list).contains("All day | Night menu |"));
        assertFalse(items(list), items(list).contains("Breakfast"));
        pick(list, "Night menu");
        idleFor(100);
        assertTrue(screen(restaurant), screen(restaurant).contains("Night menu\n") && screen(restaurant).contains("Biryani and rice\nDrinks"));
    }

    @Test
    public void aClosedVendorOpensOnItsInfoWithTheClosedNotice() {
        // The fake server's clock is fixed at 14:00 Karachi time, and the server then reports one
        // vendor in Gulberg III open and one closed.
        app.server.setClock(java.time.Clock.fixed(java.time.ZonedDateTime.of(2026, 3, 10, 14, 0, 0, 0,
                java.time.ZoneId.of("Asia/Karachi")).toInstant(), java.time.ZoneId.of("UTC")));
        FragmentActivity home = firstRunToHome("Pakistan");
        chooseArea(home, "Lahore", "Gulberg", "Gulberg III");
        idleUntil("the restaurants", () -> screen(home).contains("Lahore Breakfast Club"));
        String shown = screen(home);
        assertTrue(shown, shown.contains("Open restaurants (1)\nGulberg Karahi")
                && shown.contains("Closed restaurants (1)\nLahore Breakfast Club"));
        // Picking the closed vendor opens straight on its info page; its hours, 07:00-11:30,
        // exclude 14:00.
        pick(pickerList(home.getSupportFragmentManager()), "Lahore Breakfast Club");
        FragmentActivity restaurant = (FragmentActivity) next(home);
        idleUntil("the info page", () -> content(restaurant) instanceof com.taltavik.tastykhana.fragments.restaurant.RestaurantDetailsFragment);
        idleFor(200);
        assertTrue(screen(restaurant), screen(restaurant).contains("Daily 07:00-11:30"));
        // The closed notice is started through the application, not the restaurant activity, so
        // its intent is read from the application's shadow and launched by hand to check its text.
        Intent closed = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FPClosedDialogActivity.class.getName(), closed.getComponent().getClassName());
        Activity notice = launch(FPClosedDialogActivity.class, closed);
        assertTrue(screen(notice), screen(notice).contains("Lahore Breakfast Club"));
        // On a closed vendor's info page the add-review button is hidden.
        assertEquals(View.GONE, restaurant.findViewById(R.id.buttonReviewAdd).getVisibility());
    }

    @Test
    public void aVendorWithItsOwnSiteOpensInTheBrowser() {
        // With a redirection URL on vendor 102, picking it from the list starts a browser view
        // intent from the home screen itself.
        app.server.vendor("pk", 102).addProperty("redirection_url", "https://pizza.example.com/order");
        FragmentActivity home = homeWithRestaurants();
        pick(pickerList(home.getSupportFragmentManager()), "Sea View Pizza");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://pizza.example.com/order", browser.getDataString());

        // a link to it: the restaurant screen hands over to the browser and closes
        Activity link = launch(DeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tastykhana://open?v=102")));
        Activity restaurant = next(link);
        // The restaurant screen opened by the link starts the browser and finishes; the started
        // intent is read from its shadow once it is finishing.
        idleUntil("the browser", restaurant::isFinishing);
        assertEquals("https://pizza.example.com/order", shadowOf(restaurant).getNextStartedActivity().getDataString());
    }

    @Test
    public void aChainsLocationPageLeadsOnToItsMenu() {
        FragmentActivity home = firstRunToHome("Pakistan");
        chooseArea(home, "Lahore", "Gulberg", "Gulberg II");
        idleUntil("the restaurants", () -> screen(home).contains("Gulberg Karahi"));
        pick(pickerList(home.getSupportFragmentManager()), "Gulberg Karahi");
        FragmentActivity restaurant = (FragmentActivity) next(home);
        // For this chain vendor, the content is a web page for choosing a location instead of the
        // menu.
        idleUntil("the location page", () -> content(restaurant) instanceof com.taltavik.tastykhana.fragments.restaurant.DominosWebFragment);
        android.webkit.WebView web = (android.webkit.WebView) restaurant.findViewById(R.id.webView);
        assertEquals("https://karahibrothers.example.com/location", shadowOf(web).getLastLoadedUrl());
        // the page redirects once a location is picked
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://karahibrothers.example.com/success-mobile-location?vendorId=103&store=7", null);
        // onPageStarted is called by hand with the success URL, as the web view client would get
        // it. This hides the web view, shows the menu and copies the URL's store parameter, 7,
        // into the current vendor's web params.
        idleFor(100);
        assertEquals(View.GONE, web.getVisibility());
        assertTrue(screen(restaurant), screen(restaurant).contains("Karahi\nDrinks"));
        assertEquals("7", ((Vendor) com.taltavik.tastykhana.data.models.checkout.ShoppingCart.getInstance().getCurrentVendor()).getWebParams().get("store"));
    }

    /**
     * Returns the last added fragment of type in the manager's list, or null when there is none.
     * Successive group-order steps can each add a dialog of the same class, and the test always
     * works with the last of them.
     */
    static <T extends Fragment> T last(android.support.v4.app.FragmentManager fm, Class<T> type) {
        T found = null;
        for (Fragment f : fm.getFragments()) if (type.isInstance(f) && f.isAdded()) found = type.cast(f);
        return found;
    }

    @Test
    public void aGroupOrderStartedHereShowsItsRibbonOnTheHeader() {
        FragmentActivity restaurant = openVendor("Karachi Biryani");
        // There is no group order yet, so the ribbon is hidden.
        assertEquals(View.GONE, restaurant.findViewById(R.id.ribbonlayout).getVisibility());
        restaurant.findViewById(R.id.action_group_order).performClick();
        idleFor(100);
        android.support.v4.app.FragmentManager fm = restaurant.getSupportFragmentManager();
        Class<com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog> step =
                com.taltavik.tastykhana.fragments.pickers.grouporder.CreateGroupOrderPageDialog.class;
        // The skip button advances each step: first past the opening step, then, once a name is
        // filled in, it creates the group. The cart's group order then holds the code shown on the
        // dialog, and the server has recorded one group order for pk.
        last(fm, step).getView().findViewById(R.id.skip).performClick();
        idleFor(100);
        ((TextView) last(fm, step).getView().findViewById(R.id.editNameBox)).setText("Office lunch");
        last(fm, step).getView().findViewById(R.id.skip).performClick();
        idleUntil("the group code", () -> com.taltavik.tastykhana.data.models.checkout.ShoppingCart.getInstance().getGroupOrder() != null);
        idleFor(100);
        String code = com.taltavik.tastykhana.data.models.checkout.ShoppingCart.getInstance().getGroupOrder().getGroupCode();
        assertTrue(texts(last(fm, step).getView()).contains(code));
        assertEquals(1, app.server.groupOrders("pk").size());
        // Closing the last step shows the ribbon on the restaurant header.
        last(fm, step).getView().findViewById(R.id.skip).performClick();
        idleFor(100);
        assertEquals(View.VISIBLE, restaurant.findViewById(R.id.ribbonlayout).getVisibility());
        restaurant.findViewById(R.id.ribbon).performClick();
        idleFor(100);
        // Dialogs opened from the ribbon go to the content fragment's child manager, not the
        // activity's, so they are looked up there.
        android.support.v4.app.FragmentManager headerFm = content(restaurant).getChildFragmentManager();
        String leave = texts(last(headerFm, com.taltavik.tastykhana.fragments.pickers.ImageDialog.class).getView());
        assertTrue(leave, leave.contains("cancel this group order"));
        // The ribbbonBar click shows the group's code page again, and skip closes it.
        restaurant.findViewById(R.id.ribbbonBar).performClick();
        idleFor(100);
        assertTrue(texts(last(headerFm, step).getView()).contains(code));
        last(headerFm, step).getView().findViewById(R.id.skip).performClick();
        // the toolbar's group button now shows the running group
        restaurant.findViewById(R.id.action_group_order).performClick();
        idleFor(100);
        assertTrue(texts(last(fm, step).getView()).contains(code));
        last(fm, step).getView().findViewById(R.id.skip).performClick();
        idleFor(100);

        // leaving with a running group asks first, even with an empty cart
        restaurant.onBackPressed();
        idleFor(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The leave question ends with the owner's group-order message even though the cart is
        // empty, and the negative button keeps the screen.
        assertTrue(String.valueOf(shadowOf(ask).getMessage()).endsWith(
                restaurant.getString(R.string.NEXTGEN_GROUP_ORDER_LEAVE_RESTAURANT_OWNER)));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(100);

        // the owner cancels it from the ribbon
        restaurant.findViewById(R.id.ribbon).performClick();
        idleFor(100);
        // The ribbon prompt's left button cancels the group. The cart drops its group order, the
        // server records one DELETE call matching the code, the ribbon hides, and the screen stays
        // open.
        last(headerFm, com.taltavik.tastykhana.fragments.pickers.ImageDialog.class).getView().findViewById(R.id.leftButton).performClick();
        idleUntil("the group left", () -> com.taltavik.tastykhana.data.models.checkout.ShoppingCart.getInstance().getGroupOrder() == null);
        idleFor(100);
        assertEquals(1, app.server.calls("DELETE", code).size());
        assertEquals(View.GONE, restaurant.findViewById(R.id.ribbonlayout).getVisibility());
        assertFalse(restaurant.isFinishing());
    }
}
