/*
 * Base class for restaurant screens that keeps the host activity as a RestaurantFragmentListener
 * between attach and detach. On first creation it adds a RestaurantHeaderFragment into the frame
 * id a subclass returns, then lets the subclass configure it.
 */
package com.taltavik.tastykhana.fragments.restaurant;

import android.app.Activity;
import android.os.Bundle;

import com.taltavik.tastykhana.custom.fragments.ActionBarFragment;
import com.taltavik.tastykhana.data.models.vendors.Menu;
import com.taltavik.tastykhana.data.models.vendors.MenuCategory;
import com.taltavik.tastykhana.data.models.vendors.Vendor;

public abstract class RestaurantFragment extends ActionBarFragment
{
    protected RestaurantFragmentListener mRestaurantListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When restoring from saved state, the fragment manager restores the header itself, so
        // adding it again would duplicate it.
        if (savedInstanceState == null) {
            addHeaderFragment(getVendorHeaderFrameId());
        }
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Throws ClassCastException if the activity does not implement the listener. The field is
        // cleared in onDetach so the activity is not held afterwards.
        mRestaurantListener = (RestaurantFragmentListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mRestaurantListener = null;
    }

    private void addHeaderFragment(int frameId) {
        // Subclasses return a value of 0 or below to get no header, and then onHeaderFragmentAdded
        // is not called.
        if (frameId > 0) {
            RestaurantHeaderFragment restaurantHeaderFragment = new RestaurantHeaderFragment();
            addInnerFragment(frameId, restaurantHeaderFragment, false,
                    RestaurantHeaderFragment.class.getSimpleName());
            onHeaderFragmentAdded(restaurantHeaderFragment);
        }
    }

    protected abstract int getVendorHeaderFrameId();
    protected abstract void onHeaderFragmentAdded(RestaurantHeaderFragment restaurantHeaderFragment);

    /**
     * Implemented by the host activity, which supplies the vendor and handles navigation between
     * the menu, categories and the info page.
     */
    public interface RestaurantFragmentListener
    {
        Vendor getCurrentVendor();

        void onCartUpdated();

        void displayDefaultMenuOptions(boolean show);

        void showCategoryProducts(int groupPosition, MenuCategory menuCategory, boolean animate);

        void showRestaurantInfoPage();

        void showMenuCategories(Menu menu, boolean animate);
    }
}
