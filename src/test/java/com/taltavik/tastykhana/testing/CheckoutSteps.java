/*
 * Drives the checkout screens under Robolectric the way a user would. It finds lists, rows and
 * form fields by the text they show, taps them, then idles so the app's posted work runs. Most
 * finders walk the view tree depth first from the window's decor view and skip any subtree that is
 * not visible. The flows build on each other in order: openRestaurant, quickAdd, openBasket, then
 * guestDetails or logInFromBasket, then choosePayment and the payment screen steps. The friend
 * methods act as a second phone by calling the server's HTTP endpoints directly through http, and
 * each first fetches its own client-credentials token.
 */
package com.taltavik.tastykhana.testing;

import static com.taltavik.tastykhana.testing.AppTestRule.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import stubserver.StubServer;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.activities.RestaurantActivity;
import com.taltavik.tastykhana.custom.views.CheckableLinearLayout;
import com.taltavik.tastykhana.custom.views.FormElementEditText;
import com.taltavik.tastykhana.fragments.checkout.NewBasketFragment;

/** Checkout journeys: from the home screen's restaurants to a filled basket. */
public class CheckoutSteps {

    /** The first visible list on screen whose items show the text. */
    public static ListView listShowing(View root, String text) {
        // A view that is INVISIBLE or GONE ends the search for its whole subtree, so a list inside
        // a hidden page is never returned.
        if (root.getVisibility() != View.VISIBLE) return null;
        // A list is tested before its children, so an outer list that shows the text wins over any
        // list nested in it.
        if (root instanceof ListView && shows((ListView) root, text)) return (ListView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ListView found = listShowing(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Repeats listShowing under idleUntil. The lambda saves each result in the one-element array
     * because a lambda cannot assign a local, so the list returned is the one that passed the
     * test.
     */
    public static ListView waitForList(Activity activity, String text) {
        ListView[] list = new ListView[1];
        idleUntil(text, () -> (list[0] = listShowing(activity.getWindow().getDecorView(), text)) != null);
        return list[0];
    }

    /** Taps the list row (a list item on screen) that shows the text. */
    public static void tapRow(Activity activity, String text) {
        // The wait only proves that such a row exists. The lambda keeps nothing, so the row is
        // looked up again after it.
        idleUntil(text, () -> rowShowing(activity.getWindow().getDecorView(), text) != null);
        View row = rowShowing(activity.getWindow().getDecorView(), text);
        // rowShowing returns only direct children of a ListView, so this cast always holds.
        ListView list = (ListView) row.getParent();
        // getPositionForView turns the on-screen child into its adapter position, which differs
        // from the child index once the list has scrolled or has header rows.
        int position = list.getPositionForView(row);
        // performItemClick calls the list's item click listener as a real tap would, passing the
        // row's adapter id.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idleFor(50);
    }

    /**
     * Unlike listShowing, a view never matches by itself here: it counts only as a child of a
     * ListView whose texts contain the text. Each child is tested before its own subtree is
     * searched.
     */
    private static View rowShowing(View root, String text) {
        if (root.getVisibility() != View.VISIBLE || !(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View child = ((ViewGroup) root).getChildAt(i);
            if (root instanceof ListView && texts(child).contains(text)) return child;
            View found = rowShowing(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the restaurant in the home screen's list and follows to its screen, then opens the menu category. */
    public static RestaurantActivity openRestaurant(FragmentActivity home, String name, String category) {
        // The cast below holds only if tapping the restaurant starts a RestaurantActivity.
        pick(waitForList(home, name), name);
        RestaurantActivity restaurant = (RestaurantActivity) next(home);
        tapRow(restaurant, category);
        return restaurant;
    }

    /** Quick add: taps the basket button of the product's row. */
    public static void quickAdd(Activity restaurant, String product) {
        ListView list = waitForList(restaurant, product);
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their toString, not by what the row shows. String.valueOf turns
            // a null item, such as a header, into "null" instead of failing.
            if (String.valueOf(list.getItemAtPosition(i)).contains(product)) {
                // A fresh row is built from the adapter with no view to reuse, so the product need
                // not be scrolled onto the screen for its button to be found.
                View row = list.getAdapter().getView(i, null, list);
                row.findViewById(R.id.rightView).performClick();
                idleFor(50);
                // Only the first matching row is tapped.
                return;
            }
        }
    }

    /** Types into the form field (FormElementEditText) of that field name. */
    public static void fill(View root, String fieldName, String value) {
        // The cast below holds because field returns only FormElementEditText views.
        View field = field(root, fieldName);
        if (field == null) throw new AssertionError("no field " + fieldName);
        ((FormElementEditText) field).setText(value);
    }

    private static View field(View root, String fieldName) {
        // Unlike the list finders, this does not check visibility, so a field inside a hidden
        // group is still found. The view itself is tested before its children.
        if (root instanceof FormElementEditText && fieldName.equals(((FormElementEditText) root).getFieldName())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = field(((ViewGroup) root).getChildAt(i), fieldName);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The basket's Next / Buy button. */
    public static void tapNext(NewBasketFragment basket) {
        // The basket's view must already exist; openBasket waits for that before returning.
        basket.getView().findViewById(R.id.nextButton).performClick();
        idleFor(100);
    }

    /** The innermost view of that type whose visible texts contain the text. */
    public static <T extends View> T viewWithText(View root, Class<T> type, String text) {
        // A hidden view and all its subtree give null.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Children are searched before the view itself, so the deepest matching view is
                // returned. If a layout and its child are both of the type and both show the name,
                // the child wins.
                T found = viewWithText(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return type.isInstance(root) && texts(root).contains(text) ? type.cast(root) : null;
    }

    /** The direct child of the group that shows the text (a row of a list drawn as views). */
    public static View childWithText(View group, String text) {
        // Only direct children are checked, not deeper views. The first child whose texts contain
        // the text wins.
        for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
            if (texts(((ViewGroup) group).getChildAt(i)).contains(text)) return ((ViewGroup) group).getChildAt(i);
        }
        // The error lists everything the group shows, so a failure reveals what was there instead.
        throw new AssertionError("no " + text + " in " + texts(group));
    }

    /** Page 2 as a guest: details, the street of the area shown, terms ticked; then Next to the payment page. */
    public static void guestDetails(NewBasketFragment basket, String email) {
        View page = basket.getView();
        // Only the e-mail varies; the name, mobile number and address are fixed.
        fill(page, "first_name", "Sara");
        fill(page, "last_name", "Khan");
        fill(page, "email", email);
        fill(page, "mobile_number", "3007654321");
        fill(page, "address_line1", "House 5, Street 9");
        // performClick toggles the box, so this expects the terms to be unticked. A second call on
        // the same page would untick them.
        page.findViewById(R.id.checkBoxTermsAndConditions).performClick();
        tapNext(basket);
    }

    /** On the payment page: taps the payment type. */
    public static void choosePayment(NewBasketFragment basket, String name) {
        // The search stays inside the payment list, and the innermost CheckableLinearLayout
        // showing the name is tapped.
        viewWithText(basket.getView().findViewById(R.id.paymentList), CheckableLinearLayout.class, name).performClick();
        idleFor(100);
    }

    /** The web view of the payment screen follows a link: the test loads the page itself (Robolectric's WebView
     *  loads nothing) and tells the page's client that it started. */
    public static void followInWebView(Activity payment, String url) throws Exception {
        WebView web = (WebView) payment.findViewById(R.id.webView);
        // A plain GET to the url, made outside the web view, so the server has answered before the
        // page's client is told.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status but 200 fails the test, naming the url and the code.
        if (connection.getResponseCode() != 200) throw new AssertionError(url + " answered " + connection.getResponseCode());
        // Only the status matters, so the body is closed unread.
        connection.getInputStream().close();
        // Robolectric's shadow keeps the client the app set on the web view. Calling its
        // onPageStarted by hand, with no favicon, gives the app its chance to act on the url.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        idleFor(50);
    }

    /** Fills the new-card form and taps Pay. */
    public static void payWithNewCard(Activity payment, String number) {
        ((EditText) payment.findViewById(R.id.creditCardNumberInput)).setText(number);
        ((EditText) payment.findViewById(R.id.creditCardCVCInput)).setText("737");
        ((EditText) payment.findViewById(R.id.creditCardHolderInput)).setText("Sara Khan");
        ((Spinner) payment.findViewById(R.id.expiryMonth)).setSelection(3);
        ((Spinner) payment.findViewById(R.id.expiryYear)).setSelection(4);
        // The spinner selections above are adapter positions, not month or year values. No idle
        // follows this tap, so the caller must idle before checking the outcome.
        payment.findViewById(R.id.saveCreditCardAndPayButton).performClick();
    }

    /** A finger tap (down, up) on the view. */
    public static void touch(View view) {
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state. Both events
        // hit (5, 5) in the view's own coordinates, and the up comes 10 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(50);
    }

    /** A finger swipe from right to left across the view. */
    public static void swipeLeft(View view) {
        // A view that has not been laid out has width 0, so at least 200 px is used to keep the
        // swipe long.
        int w = Math.max(view.getWidth(), 200);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w - 5, 5, 0));
        // For w = 200 the down is at x 195 and the moves are at 175, 155 and so on down to 15, in
        // steps of 20 (nine moves). The up then comes at x 5, and every event is at y 5.
        for (int x = w - 25; x > 5; x -= 20) view.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(300);
    }

    /** From the basket's menu: Log in, the login screen, back in the basket logged in. */
    public static void logInFromBasket(RestaurantActivity restaurant, String email, String password) {
        // The shadow fires the options menu item as if it were chosen from the toolbar.
        shadowOf(restaurant).clickMenuItem(R.id.action_login);
        idleUntil("the login choice", () -> screen(restaurant).contains("Log in or register"));
        for (android.support.v4.app.Fragment f : restaurant.getSupportFragmentManager().getFragments()) {
            // The login-choice fragment is told apart by its register button. Every fragment that
            // has one gets its login button tapped.
            if (f != null && f.getView() != null && f.getView().findViewById(R.id.buttonRegister) != null) {
                f.getView().findViewById(R.id.buttonLogin).performClick();
            }
        }
        // The login screen is the activity that the tap started.
        Activity login = AppTestRule.next(restaurant);
        idleUntil("the login form", () -> login.findViewById(R.id.editTextEmail) != null);
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        // Robolectric does not send results back between activities, so returnResult hands the
        // login screen's result to the restaurant screen.
        returnResult(login, restaurant);
        // "Log out" on the screen shows that the app took the login.
        idleUntil("the basket again", () -> screen(restaurant).contains("Log out"));
    }

    /** A friend on another phone joins the group and puts lines (variation id, quantity, ...) in their cart (the app's own calls, over HTTP). */
    public static void friendJoins(StubServer server, String groupCode, String name, int... lines) throws Exception {
        // All calls go to the base url that the server gives for "pk".
        String base = server.url("pk");
        // The token request has a form-encoded body and no token, so http sends it without an
        // Authorization header.
        String token = JsonParser.parseString(http("POST", base + "/oauth2/token", null,
                "client_id=android&grant_type=client_credentials")).getAsJsonObject().get("access_token").getAsString();
        // Joining returns the participant's user_code under data, and the cart below is put under
        // that code.
        String userCode = JsonParser.parseString(http("POST", base + "/group_orders/" + groupCode + "/participants", token,
                "{\"user_name\":\"" + name + "\"}")).getAsJsonObject().getAsJsonObject("data").get("user_code").getAsString();
        StringBuilder products = new StringBuilder();
        // The lines come in pairs of variation id and quantity, so 12, 2, 40, 1 gives two
        // products. An odd count makes lines[i + 1] run past the array.
        for (int i = 0; i < lines.length; i += 2) {
            // A comma goes before every product but the first, which keeps the JSON array well
            // formed.
            products.append(i == 0 ? "" : ",").append("{\"variation_id\":").append(lines[i]).append(",\"quantity\":").append(lines[i + 1])
                    .append(",\"toppings\":[],\"choices\":[]}");
        }
        // The whole cart is sent in one PUT, with empty toppings and choices for each product.
        http("PUT", base + "/group_orders/" + groupCode + "/participants/" + userCode + "/cart", token, "{\"products\":[" + products + "]}");
    }

    /** A friend on another phone starts a group at the restaurant; its code. */
    public static JsonObject friendStartsGroup(StubServer server, int vendorId, String name) throws Exception {
        // Uses the fixed country "pk" and area 111.
        return friendStartsGroup(server, "pk", 111, vendorId, name);
    }

    /** As above, at a restaurant of the country, the link naming the area the friend ordered to. */
    public static JsonObject friendStartsGroup(StubServer server, String country, int areaId, int vendorId, String name) throws Exception {
        String base = server.url(country);
        String token = JsonParser.parseString(http("POST", base + "/oauth2/token", null,
                "client_id=android&grant_type=client_credentials")).getAsJsonObject().get("access_token").getAsString();
        // The deeplink carries the vendor, area and country. The returned data object is what
        // friendClosesGroup expects, since that method reads group_code and owner_code from it.
        return JsonParser.parseString(http("POST", base + "/group_orders", token, "{\"vendor_id\":" + vendorId + ",\"user_name\":\"" + name
                + "\",\"deeplink\":\"tastykhana://?v=" + vendorId + "&a=" + areaId + "&c=" + country + "&s=c\"}")).getAsJsonObject().getAsJsonObject("data");
    }

    /** The group's owner closes it from their phone. */
    public static void friendClosesGroup(StubServer server, JsonObject group) throws Exception {
        String base = server.url("pk");
        String token = JsonParser.parseString(http("POST", base + "/oauth2/token", null,
                "client_id=android&grant_type=client_credentials")).getAsJsonObject().get("access_token").getAsString();
        // Closing is done by deleting the owner's participant. The empty body means nothing is
        // written to the request.
        http("DELETE", base + "/group_orders/" + group.get("group_code").getAsString() + "/participants/" + group.get("owner_code").getAsString(), token, "");
    }

    private static String http(String method, String url, String token, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // The content type is chosen from the body. A body starting with "{" is sent as JSON;
        // anything else, such as the token form or an empty body, is sent as form-encoded.
        c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        // Only the token request passes a null token, and it then gets no Authorization header.
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        // Only a non-empty body opens the output stream, and setDoOutput has to be set before
        // writing to it.
        if (!body.isEmpty()) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws from getInputStream on error statuses, so codes of 400 and up
        // are read from getErrorStream instead.
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        // The server's error body goes into the failure message.
        if (c.getResponseCode() >= 400) throw new AssertionError(url + ": " + answer);
        return answer;
    }

    /** Hands the finished payment screen's result back to the restaurant screen that started it. */
    public static void returnResult(Activity from, Activity to) {
        // The finished screen must have called finish before its result is read.
        idleUntil("the payment screen to finish", from::isFinishing);
        // Robolectric matches from's starting intent against the intents that `to` started for a
        // result, so it can recover the request code and call to's onActivityResult with from's
        // code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idleFor(100);
    }

    /** Taps the basket badge; the basket fragment once it shows its first calculation. */
    public static NewBasketFragment openBasket(RestaurantActivity restaurant) {
        restaurant.findViewById(R.id.quantityTextView).performClick();
        NewBasketFragment[] basket = new NewBasketFragment[1];
        // The wait ends once a fragment tagged "NewBasketFragment" exists and has created its
        // view, so callers can use getView at once.
        idleUntil("the basket", () -> (basket[0] = (NewBasketFragment) restaurant.getSupportFragmentManager()
                .findFragmentByTag("NewBasketFragment")) != null && basket[0].getView() != null);
        return basket[0];
    }
}
