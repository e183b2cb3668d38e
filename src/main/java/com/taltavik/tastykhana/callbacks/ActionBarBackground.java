/*
 * Describes an action bar look as three Android resource ids (a drawable, a fallback color and a
 * status bar color) and resolves them against a Context when asked. Instances can also be rebuilt
 * from a Parcel that holds the three ints.
 */
package com.taltavik.tastykhana.callbacks;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;

public class ActionBarBackground{

    private final int mResourceBkg;
    private final int mColorBkg;
    private final int mStatusBarColor;

    public ActionBarBackground(int mResourceBkg, int mColorBkg, int mStatusBarColor) {
        this.mResourceBkg = mResourceBkg;
        this.mColorBkg = mColorBkg;
        this.mStatusBarColor = mStatusBarColor;
    }

    @Override
    public boolean equals(Object other){
        // Two instances are equal when all three ids match; for any other type it falls back to
        // Object.equals, which compares identity.
        return other instanceof ActionBarBackground ? ((this.mResourceBkg == ((ActionBarBackground) other).mResourceBkg) &&
                (this.mColorBkg == ((ActionBarBackground) other).mColorBkg) &&
                (this.mStatusBarColor == ((ActionBarBackground) other).mStatusBarColor)) : super.equals(other);

    }


    public Drawable getActionBarBkg(Context context){
        // A positive drawable id wins; zero or a negative id gives a plain ColorDrawable, so (0,
        // someColor, statusColor) yields a solid color background.
        return mResourceBkg > 0 ? context.getResources().getDrawable(mResourceBkg) :
                new ColorDrawable(context.getResources().getColor(mColorBkg));
    }

    public int getStatusBarColor(Context context){
        return context.getResources().getColor(mStatusBarColor);
    }

    /**
     * The ints are read in field order (drawable, color, status bar), so the Parcel must have been
     * written in that same order or the values swap.
     */
    public ActionBarBackground(Parcel in) {
        this.mResourceBkg = in.readInt();
        this.mColorBkg = in.readInt();
        this.mStatusBarColor = in.readInt();
    }

}
