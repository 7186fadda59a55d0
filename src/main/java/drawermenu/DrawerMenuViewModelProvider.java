package drawermenu;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies the drawer menu view model's class name, passed through {@link Preconditions}.
 */
public final class DrawerMenuViewModelProvider implements Factory<String>  {

    public static String getViewModelName() {
        // This is static, so it can be called without a provider instance.
        return Preconditions.checkNotNullFromProvides(DrawerMenuViewModelNames.getClassName());
    }

    @Override
    public String get() {
        return getViewModelName();
    }

}
