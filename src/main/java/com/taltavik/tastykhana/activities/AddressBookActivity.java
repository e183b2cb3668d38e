/*
 * Screen that hosts the address book list page, passing its own intent extras on as the page's
 * arguments.
 */
package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.fragments.user.AddressBookListFragment;

/**
 * The customer's address book. The extras (AddressBookListFragment.getArguments from the basket,
 * none from the account page) are the page's arguments; the page sets the result
 * ("selected_address").
 */
public class AddressBookActivity extends FoodPandaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        // On recreation the fragment manager restores the page itself; adding it again would stack
        // a second copy over it.
        if (savedInstanceState == null) {
            AddressBookListFragment fragment = new AddressBookListFragment();
            // Opened from the account page the extras are null, so the page gets no arguments.
            fragment.setArguments(getIntent().getExtras());
            showFragment(fragment, null, false, R.id.screenContainer);
        }
    }
}
