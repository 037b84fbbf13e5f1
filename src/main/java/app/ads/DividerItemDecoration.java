/*
 * Draws the theme's list divider after each attached RecyclerView child and reserves room for it,
 * below each item for vertical lists or to its right for horizontal ones. The orientation set in
 * the constructor decides both the offsets and which draw routine runs.
 */
package app.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };


    private Drawable divider;

    private int orientation;


    public DividerItemDecoration(Context context, int orientation) {
        // Reads android:listDivider from the context's theme; index 0 matches the single entry in
        // ATTRS, and the TypedArray is recycled right after.
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }


    public void setOrientation(int orientation) {
        // Only the two LinearLayoutManager constants are accepted; anything else throws before the
        // field changes.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {

        final int left = parent.getPaddingLeft();

        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();

            // The divider starts just past the child's bottom margin. With a bottom of 100, a
            // margin of 4 and a 2-pixel drawable, it spans 104 to 106 across the padded width.
            final int top = child.getBottom() + params.bottomMargin;

            final int bottom = top + divider.getIntrinsicHeight();


            divider.setBounds(left, top, right, bottom);

            divider.draw(c);

        }

    }


    public void drawHorizontal(Canvas c, RecyclerView parent) {


        final int top = parent.getPaddingTop();

        final int bottom = parent.getHeight() - parent.getPaddingBottom();


        final int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {

            final View child = parent.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)

                    child.getLayoutParams();




            // Mirrors the vertical case: the divider starts after the right margin, is as wide as
            // the drawable's intrinsic width, and spans the padded height.
            final int left = child.getRight() + params.rightMargin;

            final int right = left + divider.getIntrinsicWidth();


            divider.setBounds(left, top, right, bottom);

            divider.draw(c);

        }

    }


    @Override

    public void getItemOffsets(Rect outRect, int itemPosition, RecyclerView parent) {

        if (orientation == LinearLayoutManager.VERTICAL) {

            // Reserves the divider's intrinsic height below every item, the last one included, so
            // drawn dividers sit in space the next child does not use.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());

        } else {

            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);

        }

    }

}
