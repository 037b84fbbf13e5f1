/*
 * Callbacks for pan, scale and scroll transforms reported by gesture handlers.
 */
package app.ads;

public interface TransformListener {
    void onPan(float dx, float dy);

    void onScale(float scale, float focusX, float focusY);

    void onScroll(float x1, float y1, float x2, float y2);
}
