/*
 * An empty Serializable marker passed in intents; the fixed serialVersionUID keeps serialised
 * instances compatible when the class changes.
 */
package com.taltavik.tastykhana.data.models;

import java.io.Serializable;

/**
 * Context of the navigation action that opened a screen, passed as the intent extra
 * "navigation_action_context"; it carries no data of its own yet.
 */
public class NavigationActionContext implements Serializable {

    private static final long serialVersionUID = 1L;
}
