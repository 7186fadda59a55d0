package drawermenu;

import gc.b_2;

import pe.a_2;

/**
 * Supplies the drawer menu view model's class name, passed through {@link b_2}.
 */
public final class DrawerMenuViewModelProvider implements a_2  {

    public static String getViewModelName() {
        // This is static, so it can be called without a provider instance.
        return b_2.d(DrawerMenuViewModelNames.getClassName());
    }

}
