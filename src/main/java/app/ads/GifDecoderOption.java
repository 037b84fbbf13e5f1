package app.ads;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * The drawable path's default look: a decoded image fades in on its view. animate(int) replaces it.
 */
public class GifDecoderOption implements ResourceTransition<Object> {
    @Override
    public void apply(View view) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);
    }
}
