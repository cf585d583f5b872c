// Stand-in for androidx.core's WindowInsetsCompat: getInsets by type over the platform
// WindowInsets.
package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsets;

public final class WindowInsetsCompat {
    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * Calls the platform getInsets, which exists only from API 30, whereas androidx also serves
     * these types on older API levels.
     */
    public Insets getInsets(int typeMask) {
        return insets.getInsets(typeMask);
    }

    WindowInsets toWindowInsets() {
        return insets;
    }

    public static final class Type {
        private Type() {
        }

        public static int statusBars() {
            return WindowInsets.Type.statusBars();
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int systemGestures() {
            return WindowInsets.Type.systemGestures();
        }

        public static int tappableElement() {
            return WindowInsets.Type.tappableElement();
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }
    }
}
