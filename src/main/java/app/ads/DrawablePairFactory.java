/*
 * Bundles two drawables into a mutable pair whose public fields are set directly from the
 * arguments, null included.
 */
package app.ads;

import android.graphics.drawable.Drawable;

public class DrawablePairFactory {
    public static class DrawablePair {
        public Drawable first;
        public Drawable second;
    }

    public static DrawablePair create(Drawable first, Drawable second) {
        DrawablePair result = new DrawablePair();
        result.first = first;
        result.second = second;
        return result;
    }
}
