/*
 * Shows a one-time full-screen tutorial hint picked by a preference key. The static entry point
 * sets the key's flag and then shows the dialog in the given fragment's child fragment manager,
 * passing the key in the arguments. The view picks its text from the key, and any tap dismisses
 * it.
 */
package com.taltavik.tastykhana.fragments.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.custom.fragments.FPDialogFragment;
import com.taltavik.tastykhana.custom.fragments.FoodpandaFragment;
import com.taltavik.tastykhana.custom.views.FoodPandaTextView;
import com.taltavik.tastykhana.data.prefs.SharedPreferencesData;

/**
 * One-time tutorial overlay. Each key is shown once per installation: the basket hint after the
 * first product is added, the filter hint once the restaurant list has loaded. A tap anywhere
 * closes it.
 */
public class HelpDialogFragment extends FPDialogFragment implements View.OnClickListener {

    public static final String BASKET_KEY = "help_basket_shown";
    public static final String FILTER_KEY = "help_filter_shown";
    public static final String TAG = "HelpDialogFragment";

    /**
     * Argument that carries the preference key into the dialog, which picks its text from it.
     */
    private static final String ARGUMENT_KEY = "help_key";

    /**
     * Shows the overlay for the key over the given fragment, unless it was shown before.
     */
    public static void showHelpDialogIfNeeded(String key, FoodpandaFragment fragment) {
        // A null or detached fragment shows nothing and leaves the flag unset, so a later call can
        // still show the hint.
        if (fragment != null && fragment.isAdded() && !SharedPreferencesData.getBoolean(key, false)) {
            // The flag is written before the dialog is shown, so the hint never shows twice even
            // if it never reaches the screen.
            SharedPreferencesData.saveBoolean(key, true);
            HelpDialogFragment dialog = new HelpDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARGUMENT_KEY, key);
            dialog.setArguments(args);
            // Using the fragment's child manager ties the dialog to that fragment.
            fragment.showDialogFragment(dialog, TAG, fragment.getChildFragmentManager());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Frameless and translucent, so the hint lies over the screen below it.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_help, container, false);
        FoodPandaTextView text = (FoodPandaTextView) view.findViewById(R.id.textViewHelp);
        // Any key other than BASKET_KEY gets the filter text.
        boolean isBasket = BASKET_KEY.equals(getArguments().getString(ARGUMENT_KEY));
        text.setCustomText(isBasket ? R.string.NEXTGEN_HELP_BASKET : R.string.NEXTGEN_HELP_FILTER);
        // Both the root and the button are tapped to close.
        view.setOnClickListener(this);
        view.findViewById(R.id.buttonGotIt).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Allows state loss, so a tap after the state is saved still closes it.
        dismissAllowingStateLoss();
    }
}
