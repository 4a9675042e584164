/*
 * Declares a single constant, the name of the app's C2D_MESSAGE permission, grouped in a nested
 * permission class.
 */
package calnodor.com.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="calnodor.com.app.permission.C2D_MESSAGE";
    }
}
