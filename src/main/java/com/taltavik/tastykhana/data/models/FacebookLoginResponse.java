/*
 * Declares an empty type with no fields or methods.
 */
package com.taltavik.tastykhana.data.models;

public class FacebookLoginResponse {
}
