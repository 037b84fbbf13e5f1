package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.ads.DrawablePairFactory;
import app.ads.NumberKeypad;

import java.util.List;

/**
 * The number keypad with its images: each pair's first drawable is the normal (empty) look, its
 * second the pressed (filled) one.
 */
public class ThemePasswordKeypadView extends PasswordKeypadView implements NumberKeypad {

    public ThemePasswordKeypadView(Context context) {
        super(context);
    }

    public ThemePasswordKeypadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDeleteImage(DrawablePairFactory.DrawablePair image) {
        setImage(deleteKey, image, android.R.attr.state_pressed);
    }

    /**
     * One pair per indicator; the second shows once its digit is entered.
     */
    public void setPasswordImages(List<DrawablePairFactory.DrawablePair> images) {
        for (int i = 0; i < indicatorViews.length; i++) {
            setImage(indicatorViews[i], images.get(i), android.R.attr.state_selected);
        }
    }

    /**
     * @param images the digits in the order 1 to 9, then 0
     */
    public void setNumberImages(List<DrawablePairFactory.DrawablePair> images) {
        for (int i = 0; i < numberKeys.length; i++) {
            setImage(numberKeys[i], images.get(i), android.R.attr.state_pressed);
        }
    }

    /**
     * The callers share one drawable between several views, so each view gets its own copies.
     */
    private void setImage(ImageView view, DrawablePairFactory.DrawablePair image, int state) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{state}, copy(image.second));
        drawable.addState(new int[0], copy(image.first));
        view.setImageDrawable(drawable);
    }

    private Drawable copy(Drawable drawable) {
        return drawable.getConstantState().newDrawable(getResources());
    }
}
