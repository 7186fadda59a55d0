package drawermenu;

/**
 * Holds the fully qualified class name of the drawer menu view model.
 */
public final class DrawerMenuViewModelNames {

    public static String getClassName() {
        // The name is a plain string, so renaming the class will not update it.
        return "dk.jp.android.features.drawerMenu.DrawerMenuViewModel";
    }

}
