package drawermenu;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

/**
 * Receives a {@link DrawerMenuFragment}.
 */
public interface DrawerMenuCallback {
    /**
     * The interface has a single method, so it can be implemented with a lambda.
     */
    void onFragmentReady(DrawerMenuFragment f);
}
