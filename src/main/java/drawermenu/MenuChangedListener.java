/*
 * A single-method Java interface, so Kotlin callers can pass it as a lambda.
 */
package drawermenu;

import app.model.Menu;

/**
 * Receives the drawer menu whenever the repository gets a new one.
 */
public interface MenuChangedListener {
    void onMenuReceived(Menu menu);
}
