/*
 * Shows either the register or the login page, chosen from the intent extras, passing on the
 * tracking origin and, for login, a prefilled email.
 */
package com.taltavik.tastykhana.activities;

import android.content.Intent;
import android.os.Bundle;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.fragments.AnimatedFragment;
import com.taltavik.tastykhana.fragments.user.LoginFragment;
import com.taltavik.tastykhana.fragments.user.RegisterFragment;

/**
 * Login or register page, chosen by extra "s" ("r" register, anything else login). Extras
 * "screen_tag" (origin for tracking) and "email" (login prefill) go to the page, which finishes
 * this activity with RESULT_OK once the user is in.
 */
public class LoginActivity extends FoodPandaActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_container);
        // Only on first creation; a recreated activity gets its page back from the fragment
        // manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String screenTag = intent.getStringExtra("screen_tag");
            AnimatedFragment fragment;
            // Only the exact value "r" registers; a missing "s" or any other value shows login.
            if ("r".equals(intent.getStringExtra("s"))) {
                fragment = RegisterFragment.getInstance(screenTag);
            } else {
                // A missing "email" extra passes null, leaving the field empty.
                fragment = LoginFragment.getInstance(screenTag, intent.getStringExtra("email"));
            }
            // The pages show the keyboard when their enter animation ends
            fragment.setCustomAnimation(android.R.anim.fade_in, 0);
            showFragment(fragment, null, false, R.id.screenContainer);
        }
    }
}
