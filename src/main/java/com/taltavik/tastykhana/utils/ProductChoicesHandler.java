/*
 * Sorts a variation's choices into display sections, remembers which options are picked in each
 * section, and turns those picks back into cart choices. The constructor walks CHOICE_TYPES in
 * order and routes each choice with belongsToType. When a cart line is edited, it copies only the
 * stored options whose position (left, right or full) fits the section. Pickers then edit each
 * section's selection list in place, by position. mergeCartChoices joins those lists into one cart
 * list, and mustAddMoreItems finds the first section that still lacks mandatory picks.
 */
package com.taltavik.tastykhana.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.data.models.HandledChoice;
import com.taltavik.tastykhana.data.models.checkout.CartChoice;
import com.taltavik.tastykhana.data.models.checkout.CartOption;
import com.taltavik.tastykhana.data.models.vendors.Choice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Splits the optionals of a product variation into sections, one per type that has choices: the
 * mandatory choices and the additions of the whole product and, on a half/half product, of each
 * half. Each section keeps the options picked in it; positions 0..n-1 follow CHOICE_TYPES order.
 */
public class ProductChoicesHandler implements Parcelable {

    /**
     * Section types, as the string resources that name them, in section order.
     */
    public static final List<Integer> CHOICE_TYPES = Collections.unmodifiableList(Arrays.asList(
            R.string.NEXTGEN_VARIATION, R.string.NEXTGEN_FIRST_HALF, R.string.NEXTGEN_FIRST_HALF_ADDITIONS,
            R.string.NEXTGEN_SECOND_HALF, R.string.NEXTGEN_SECOND_HALF_ADDITIONS, R.string.NEXTGEN_ADDITIONS));

    /**
     * Only non-empty sections are stored, so a position is an index into this list and not into
     * CHOICE_TYPES; for example, a product with only additions has a single section at position 0.
     */
    private final ArrayList<HandledChoice> mSections;

    /**
     * @param menuOptionals the variation's choices
     * @param hasHalf       whether the product can be split in halves; without halves every
     *                      choice belongs to the whole product
     * @param selected      choices already picked (e.g. of a cart line being edited), or null
     */
    public ProductChoicesHandler(ArrayList<Choice> menuOptionals, boolean hasHalf, ArrayList<CartChoice> selected) {
        mSections = new ArrayList<>();
        // Walking CHOICE_TYPES keeps the sections in its order: the whole-product variation first,
        // then the halves, and the additions last.
        for (int type : CHOICE_TYPES) {
            ArrayList<Choice> choices = new ArrayList<>();
            if (menuOptionals != null) {
                for (Choice choice : menuOptionals) {
                    // Choices without options are left out of every section. On a half/half
                    // product one choice can pass for several types and so appear in several
                    // sections.
                    if (choice.hasOptions() && belongsToType(choice, hasHalf, type)) {
                        choices.add(choice);
                    }
                }
            }
            if (!choices.isEmpty()) {
                HandledChoice section = new HandledChoice(choices, type);
                // The section's position tag decides which stored options are copied: left
                // sections take left options, right sections take right ones, and the rest take
                // full ones.
                String position = getOptionType(type);
                for (Choice choice : choices) {
                    // Looks up the counterpart of this choice that was picked before, if there is
                    // one.
                    CartChoice selectedChoice = CartChoice.getCartChoice(choice, selected);
                    // A choice picked only at another position adds nothing here, so every stored
                    // selection holds at least one option.
                    if (selectedChoice != null && !selectedChoice.getOptions(position).isEmpty()) {
                        // Each section gets its own CartChoice and option list, so edits in one
                        // section do not change another section's list.
                        CartChoice sectionChoice = new CartChoice(choice);
                        sectionChoice.getCartOptions().addAll(selectedChoice.getOptions(position));
                        section.selectedOptions.add(sectionChoice);
                    }
                }
                mSections.add(section);
            }
        }
    }

    /**
     * Whether the choice belongs in the section type. A half/half choice goes to both halves of a
     * half/half product.
     */
    private static boolean belongsToType(Choice choice, boolean hasHalf, int type) {
        // A product without halves, or a choice not offered per half, is sorted only by whether it
        // is mandatory. For example, an optional choice that is not half-available goes to
        // NEXTGEN_ADDITIONS even on a half/half product.
        if (!hasHalf || !choice.isHalfHalfAvailable()) {
            return choice.isMandatory() ? type == R.string.NEXTGEN_VARIATION : type == R.string.NEXTGEN_ADDITIONS;
        }
        // Half-available choices on a half/half product go only to the four half sections, by left
        // or right and mandatory or optional; for the variation and additions types they return
        // false.
        switch (type) {
            case R.string.NEXTGEN_FIRST_HALF:
                return choice.isTypeOf(Choice.CHOICE_LEFT_MANDATORY_ITEM);
            case R.string.NEXTGEN_FIRST_HALF_ADDITIONS:
                return choice.isTypeOf(Choice.CHOICE_LEFT_OPTIONAL_ITEM);
            case R.string.NEXTGEN_SECOND_HALF:
                return choice.isTypeOf(Choice.CHOICE_RIGHT_MANDATORY_ITEM);
            case R.string.NEXTGEN_SECOND_HALF_ADDITIONS:
                return choice.isTypeOf(Choice.CHOICE_RIGHT_OPTIONAL_ITEM);
            default:
                return false;
        }
    }

    public Iterator<HandledChoice> getSectionsIterator() {
        return mSections.iterator();
    }

    public int getSectionsCount() {
        return mSections.size();
    }

    public int getTypeForPosition(int position) {
        return mSections.get(position).type;
    }

    /**
     * position is a section index below getSectionsCount(); a value out of range throws from the
     * list.
     */
    public ArrayList<Choice> getChoicesForPosition(int position) {
        return mSections.get(position).choices;
    }

    /**
     * The section's picked choices; pickers edit this list in place.
     */
    public ArrayList<CartChoice> getSelectectedChoicesForPosition(int position) {
        return mSections.get(position).selectedOptions;
    }

    /**
     * Hint shown for a section with nothing picked: the section name, or with a name, a text that
     * takes the title of the section's only choice.
     */
    public static int getHintResourceforType(int type, boolean withName) {
        // Without a name, the section type is itself the hint resource, for example
        // NEXTGEN_ADDITIONS.
        if (!withName) {
            return type;
        }
        switch (type) {
            case R.string.NEXTGEN_FIRST_HALF:
                return R.string.NEXTGEN_FIRST_HALF_PARAM;
            case R.string.NEXTGEN_FIRST_HALF_ADDITIONS:
                return R.string.NEXTGEN_FIRST_HALF_ADDITIONS_PARAM;
            case R.string.NEXTGEN_SECOND_HALF:
                return R.string.NEXTGEN_SECOND_HALF_PARAM;
            case R.string.NEXTGEN_SECOND_HALF_ADDITIONS:
                return R.string.NEXTGEN_SECOND_HALF_ADDITIONS_PARAM;
            case R.string.NEXTGEN_ADDITIONS:
                return R.string.NEXTGEN_ADDITIONS_PARAM;
            // NEXTGEN_VARIATION and any unknown type fall back to the generic select text with a
            // parameter.
            default:
                return R.string.NEXTGEN_SELECT_PARAM;
        }
    }

    /**
     * Position of the options picked in a section type: "left", "right" or "full".
     */
    public static String getOptionType(int type) {
        // NEXTGEN_VARIATION and NEXTGEN_ADDITIONS are whole-product sections, so they fall through
        // to the full tag.
        if (type == R.string.NEXTGEN_FIRST_HALF || type == R.string.NEXTGEN_FIRST_HALF_ADDITIONS) {
            return CartOption.PARAM_LEFT_TAG;
        } else if (type == R.string.NEXTGEN_SECOND_HALF || type == R.string.NEXTGEN_SECOND_HALF_ADDITIONS) {
            return CartOption.PARAM_RIGHT_TAG;
        }
        return CartOption.PARAM_FULL_TAG;
    }

    /**
     * All picked choices as cart choices; a choice picked in several sections (e.g. on both
     * halves) becomes one cart choice holding the options of each.
     */
    public static ArrayList<CartChoice> mergeCartChoices(ProductChoicesHandler handler) {
        ArrayList<CartChoice> merged = new ArrayList<>();
        if (handler != null) {
            for (HandledChoice section : handler.mSections) {
                for (CartChoice choice : section.selectedOptions) {
                    // A selection emptied during editing is skipped, so a cleared pick does not
                    // reach the cart.
                    if (choice.getCartOptions().isEmpty()) {
                        continue;
                    }
                    CartChoice existing = null;
                    // Matches use equalsChoice, so a choice picked on both halves ends up once,
                    // with its left options before its right ones, because sections come in
                    // CHOICE_TYPES order.
                    for (CartChoice mergedChoice : merged) {
                        if (mergedChoice.equalsChoice(choice)) {
                            existing = mergedChoice;
                            break;
                        }
                    }
                    if (existing == null) {
                        // The first occurrence is added as a clone, and later matches append their
                        // options to that clone rather than to the section's own entry.
                        merged.add(choice.clone());
                    } else {
                        existing.getCartOptions().addAll(choice.getCartOptions());
                    }
                }
            }
        }
        return merged;
    }

    /**
     * @return the position of the first section in which a mandatory choice still lacks options,
     * or -1 when every mandatory choice is complete
     */
    public static int mustAddMoreItems(ProductChoicesHandler handler) {
        if (handler != null) {
            for (int position = 0; position < handler.mSections.size(); position++) {
                HandledChoice section = handler.mSections.get(position);
                // Completeness is judged only for this section's position, so a mandatory half
                // choice must be filled on each half separately.
                String optionType = getOptionType(section.type);
                for (Choice choice : section.choices) {
                    if (choice.isMandatory()) {
                        CartChoice selected = CartChoice.getCartChoice(choice, section.selectedOptions);
                        // The choice was never picked in this section, or it was picked with too
                        // few options at this position.
                        if (selected == null || selected.needsMoreOptions(optionType)) {
                            return position;
                        }
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the sections are written; they already hold the choices, the types and the picks,
        // so the constructor's inputs are not needed again.
        dest.writeTypedList(mSections);
    }

    protected ProductChoicesHandler(Parcel in) {
        // Must read with HandledChoice.CREATOR to match the writeTypedList in writeToParcel.
        mSections = in.createTypedArrayList(HandledChoice.CREATOR);
    }

    public static final Parcelable.Creator<ProductChoicesHandler> CREATOR = new Parcelable.Creator<ProductChoicesHandler>() {
        public ProductChoicesHandler createFromParcel(Parcel in) {
            return new ProductChoicesHandler(in);
        }

        public ProductChoicesHandler[] newArray(int size) {
            return new ProductChoicesHandler[size];
        }
    };
}
