/*
 * Stand-in for android.util.FloatMath, a platform class removed in API 23: the app still calls it,
 * so it is kept here with the members the app uses, computed in float as the platform did.
 */
package android.util;

public final class FloatMath {
    private FloatMath() {
    }

    public static float floor(float value) {
        return (float) Math.floor(value);
    }

    public static float ceil(float value) {
        return (float) Math.ceil(value);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }
}
