/*
 * Supplies a string resource id used as a step's title.
 */
package app.ads;

import android.support.annotation.StringRes;

public interface TitleProvider {
    @StringRes
    int getTitleRes();
}
