/*
 * Event holding one final flag, true when the keyboard is reported as shown.
 */
package com.taltavik.tastykhana.callbacks;

public class KeyboardEvent {

    public final boolean isKeyboardUp;

    public KeyboardEvent(boolean isShown){
        isKeyboardUp = isShown;
    }


}
