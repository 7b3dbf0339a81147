/*
 * Empty event whose type alone signals a change in sign-in state.
 */
package com.mirero.webtopdf.events;

public class OnDriveSignInChanged {
}
