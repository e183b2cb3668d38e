/*
 * Shows a closed notice that either names a restaurant or, without a name, says the whole country
 * is closed, with the opening time from the configuration when there is one. The texts are rebuilt
 * from the current intent on create and again whenever a newer intent arrives. The single button
 * only closes the dialog.
 */
package com.taltavik.tastykhana.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.activities.FoodPandaActivity;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.models.CountryLocalData;
import com.taltavik.tastykhana.utils.ConfigurationStore;

/**
 * Dialog telling that a restaurant (extra "FP_restaurant_name") or, without a name, the whole
 * country is closed now, with the country's opening time when the configuration has one.
 */
public class FPClosedDialogActivity extends FoodPandaActivity implements View.OnClickListener {

    /**
     * Extra key for the restaurant name; when it is absent the country version is shown.
     */
    public static final String EXTRA_RESTAURANT_NAME = "FP_restaurant_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed_dialog);
        findViewById(R.id.closedButton).setOnClickListener(this);
        showTexts();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Started again while shown (single top): show the newer reason
        setIntent(intent);
        showTexts();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    private void showTexts() {
        FoodPandaTextView title = (FoodPandaTextView) findViewById(R.id.closedTitle);
        FoodPandaTextView message = (FoodPandaTextView) findViewById(R.id.closedMessage);
        String name = getIntent().getStringExtra(EXTRA_RESTAURANT_NAME);
        // Made visible first because an earlier call, on the country path without a time, may have
        // hidden it.
        message.setVisibility(View.VISIBLE);
        if (name != null) {
            title.setText(name);
            message.setCustomText(R.string.NEXTGEN_RESTAURANT_IS_CLOSED_NOW);
        } else {
            title.setCustomText(R.string.NEXTGEN_COUNTRY_IS_CLOSED_NOW);
            CountryLocalData config = ConfigurationStore.getConfiguration();
            // A missing configuration or API configuration counts as no opening time, which hides
            // the message.
            String opensAt = config != null && config.getApiConfiguration() != null
                    ? config.getApiConfiguration().getWillOpenAt() : null;
            if (opensAt != null) {
                message.setCustomText(R.string.NEXTGEN_OPENS_AT_PARAM, opensAt);
            } else {
                message.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The only view with this listener is the close button, so any click ends the dialog.
        finish();
    }
}
