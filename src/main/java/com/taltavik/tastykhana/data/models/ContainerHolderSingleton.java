/*
 * Holds one ContainerHolder in a process-wide static slot: getContainerHolder returns null until
 * setContainerHolder has been called, and each later set replaces the previous holder.
 */
package com.taltavik.tastykhana.data.models;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the tag manager container once it has loaded, so later events can refresh it.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder sContainerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return sContainerHolder;
    }

    public static void setContainerHolder(ContainerHolder containerHolder) {
        sContainerHolder = containerHolder;
    }
}
