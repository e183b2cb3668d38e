/*
 * Screen that hosts a single help page; the page reads its content from this activity's intent.
 */
package com.taltavik.tastykhana.activities;

import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.fragments.other.CMSDetailFragment;

/**
 * One help page. CMSDetailFragment reads this activity's extras itself: "title" and "text", or
 * "terms-and-conditions" to load the terms.
 */
public class HelpActivity extends FoodPandaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        // Only on first creation; after recreation the fragment manager has already restored the
        // page.
        if (savedInstanceState == null) {
            showFragment(new CMSDetailFragment(), null, false, R.id.screenContainer);
        }
    }
}
