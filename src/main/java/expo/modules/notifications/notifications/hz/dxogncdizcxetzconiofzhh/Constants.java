/*
 * Exposes four fixed int values as public compile-time constants, with no state or behavior.
 */
package expo.modules.notifications.notifications.hz.dxogncdizcxetzconiofzhh;

public final class Constants {
    /**
     * These constant expressions are inlined into the code that uses them, so changing one means
     * recompiling those callers.
     */
    public static final int CONSTANT_A = -1415362446;
    public static final int CONSTANT_B = 1701776019;
    public static final int CONSTANT_C = 2095143671;
    public static final int CONSTANT_D = -655422406;
}
