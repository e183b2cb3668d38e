/*
 * Screen that hosts the product details page, handing the intent extras to it as its arguments.
 */
package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.fragments.restaurant.ProductDetailsFragment;

/**
 * Variation, toppings and quantity of one product. The extras (ProductDetailsFragment.getBundle)
 * are the page's arguments; the page sets the result ("result", "initial_identifier").
 */
public class ProductDetailsActivity extends FoodPandaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        // Only on first creation; after recreation the fragment manager restores the page with its
        // arguments.
        if (savedInstanceState == null) {
            ProductDetailsFragment fragment = new ProductDetailsFragment();
            fragment.setArguments(getIntent().getExtras());
            showFragment(fragment, null, false, R.id.screenContainer);
        }
    }
}
