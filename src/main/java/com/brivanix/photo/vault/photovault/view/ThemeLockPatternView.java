/*
 * Follows a finger over a 3x3 grid and turns the touched cells into a pattern. Touch events feed
 * moveFinger, which finds cells with cellAt and adds them through addCell, filling in a skipped
 * middle cell; ACTION_UP hands the list to OnPatternListener and the PasswordListener. onDraw
 * reads the same pattern list, display mode and last finger position to draw the path and dots.
 * After a check, onPasswordWrong shows the pattern in red and clears it a second later, unless a
 * new touch clears it first.
 */
package com.brivanix.photo.vault.photovault.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import app.ads.PasswordListener;
import app.ads.PatternKeypad;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. The finger joins cells into a pattern, drawn with the selected drawable and a
 * path line; on release the pattern goes to the PasswordListener as one character per cell, "1" for
 * the top left cell to "9" for the bottom right one.
 */
public class ThemeLockPatternView extends View implements PatternKeypad {

    /**
     * How long a wrong pattern stays shown before it is cleared.
     */
    private static final long WRONG_PATTERN_TIMEOUT = 1000;

    /**
     * Cells are shared instances, one per grid position, so contains checks on the pattern work by
     * identity.
     */
    public static final class Cell {
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    CELLS[row][column] = new Cell(row, column);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * Has no bounds check: row and column must each be 0 to 2, or the array access throws.
         */
        private static Cell of(int row, int column) {
            return CELLS[row][column];
        }
    }

    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Cells in the order they were joined, each at most once; shared by touch handling, drawing
     * and patternToString.
     */
    private final List<Cell> pattern = new ArrayList<>();
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Drawable normalDrawable;
    private Drawable selectedDrawable;
    private int pathColor = Color.WHITE;
    private DisplayMode displayMode = DisplayMode.Correct;
    /**
     * True from ACTION_DOWN until release or cancel; moveFinger ignores points while it is false,
     * and onDraw then stops drawing the line to the finger.
     */
    private boolean inProgress;
    private float fingerX;
    private float fingerY;
    private boolean inStealthMode;
    private boolean tactileFeedbackEnabled;
    private OnPatternListener patternListener;
    private PasswordListener passwordListener;

    /**
     * Kept in a field so clearPattern can remove a pending delayed clear.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public ThemeLockPatternView(Context context) {
        this(context, null);
    }

    public ThemeLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setNormalDrawable(Drawable drawable) {
        normalDrawable = drawable;
        invalidate();
    }

    public void setSelectedDrawable(Drawable drawable) {
        selectedDrawable = drawable;
        invalidate();
    }

    public void setPathColor(int color) {
        pathColor = color;
        invalidate();
    }

    /**
     * @param size the width of the path line in dp
     */
    public void setPathSize(int size) {
        // Converts dp to pixels, e.g. 3 dp at density 2.0 gives a 6 px stroke; until this is
        // called the width stays 0, which Paint draws as a hairline.
        pathPaint.setStrokeWidth(size * getResources().getDisplayMetrics().density);
        invalidate();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        patternListener = listener;
    }

    @Override
    public void setOnValidatePasswordListener(PasswordListener listener) {
        passwordListener = listener;
    }

    @Override
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    @Override
    public void setTactileFeedbackEnabled(boolean enabled) {
        tactileFeedbackEnabled = enabled;
    }

    /**
     * Wrong shows the path in red; it is not hidden even in stealth mode.
     */
    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    public void clearPattern() {
        // Removing the pending callback stops an earlier wrong pattern's timer from wiping a new
        // pattern started within the timeout.
        removeCallbacks(clearPatternRunnable);
        pattern.clear();
        inProgress = false;
        displayMode = DisplayMode.Correct;
        invalidate();
        if (patternListener != null) {
            patternListener.onPatternCleared();
        }
    }

    @Override
    public void onPasswordCorrect() {
        setDisplayMode(DisplayMode.Correct);
    }

    @Override
    public void onPasswordWrong() {
        setDisplayMode(DisplayMode.Wrong);
        // A touch before the timeout clears the pattern at once through ACTION_DOWN, which also
        // cancels this delayed clear.
        postDelayed(clearPatternRunnable, WRONG_PATTERN_TIMEOUT);
    }

    /**
     * A square as large as both sides allow; an unspecified side follows the other.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // If one side is unspecified it takes the other's size, then the smaller side wins; e.g.
        // width 600 with height at most 900 gives 600x600, and width 600 with unspecified height
        // also gives 600x600.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = width;
        } else if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = height;
        }
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not take the touch, so the shown pattern stays as it is.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts from an empty pattern, which also drops a wrong pattern
                // still on show.
                clearPattern();
                inProgress = true;
                moveFinger(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                // Points batched into one move event are replayed in order, so a fast swipe does
                // not skip cells between samples.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    moveFinger(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                moveFinger(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                inProgress = false;
                invalidate();
                // A release without any joined cell reports nothing to either listener.
                if (!pattern.isEmpty()) {
                    if (patternListener != null) {
                        patternListener.onPatternDetected(pattern);
                    }
                    if (passwordListener != null) {
                        passwordListener.onPasswordEntered(patternToString());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is thrown away rather than reported.
                clearPattern();
                return true;
            default:
                return false;
        }
    }

    private void moveFinger(float x, float y) {
        if (!inProgress) {
            return;
        }
        fingerX = x;
        fingerY = y;
        Cell cell = cellAt(x, y);
        // A cell already joined is passed over, so each cell appears once even if the finger
        // crosses it again.
        if (cell != null && !pattern.contains(cell)) {
            if (!pattern.isEmpty()) {
                // A straight stroke over a cell's centre (1 to 3, 1 to 9) takes that cell too.
                Cell last = pattern.get(pattern.size() - 1);
                int rowDiff = cell.row - last.row;
                int columnDiff = cell.column - last.column;
                // Both differences even means a cell lies exactly halfway between; e.g. (0,0) to
                // (2,2) gives 2 and 2, middle (1,1), and (0,0) to (0,2) gives middle (0,1), while
                // (0,0) to (1,2) has an odd row difference and adds nothing; negative differences
                // work too, as -2 % 2 is 0 and -2 / 2 is -1.
                if (rowDiff % 2 == 0 && columnDiff % 2 == 0) {
                    Cell middle = Cell.of(last.row + rowDiff / 2, last.column + columnDiff / 2);
                    if (!pattern.contains(middle)) {
                        addCell(middle);
                    }
                }
            }
            addCell(cell);
        }
        invalidate();
    }

    private void addCell(Cell cell) {
        // onPatternStart fires when the first cell is added, not on ACTION_DOWN, so a touch that
        // joins no cell never starts a pattern.
        if (pattern.isEmpty() && patternListener != null) {
            patternListener.onPatternStart();
        }
        pattern.add(cell);
        if (tactileFeedbackEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        if (patternListener != null) {
            // The listener receives the live list, which keeps changing as more cells are added.
            patternListener.onPatternCellAdded(pattern);
        }
    }

    /**
     * The cell whose dot (two thirds of the cell's smaller side across) is under the point, or null.
     */
    private Cell cellAt(float x, float y) {
        float cellWidth = cellWidth();
        float cellHeight = cellHeight();
        // The cast truncates toward zero, so a point slightly inside the left or top padding would
        // still give index 0; the padding checks below reject it, and column or row 3 means a
        // point past the grid.
        int column = (int) ((x - getPaddingLeft()) / cellWidth);
        int row = (int) ((y - getPaddingTop()) / cellHeight);
        if (x < getPaddingLeft() || y < getPaddingTop() || column > 2 || row > 2) {
            return null;
        }
        // The hit circle's radius is a third of the smaller cell side, so its diameter matches the
        // drawn dot; e.g. 300 px cells give a 100 px radius, and a touch 120 px from the centre
        // misses.
        float radius = Math.min(cellWidth, cellHeight) / 3;
        float dx = x - centerX(column);
        float dy = y - centerY(row);
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private float cellWidth() {
        // Each cell takes a third of the area inside the padding, recomputed from the current size
        // on every call.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float cellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        return getPaddingLeft() + (column + 0.5f) * cellWidth();
    }

    private float centerY(int row) {
        return getPaddingTop() + (row + 0.5f) * cellHeight();
    }

    private String patternToString() {
        StringBuilder builder = new StringBuilder();
        for (Cell cell : pattern) {
            // Numbering runs row by row: row 1, column 2 gives '1' + 5, which is '6'.
            builder.append((char) ('1' + cell.row * 3 + cell.column));
        }
        return builder.toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // In stealth mode the line is hidden unless the pattern is marked wrong, but the joined
        // cells still get the selected drawable below.
        if (!pattern.isEmpty() && (!inStealthMode || displayMode == DisplayMode.Wrong)) {
            // rewind empties the path while keeping its internal storage for the next frame.
            path.rewind();
            for (int i = 0; i < pattern.size(); i++) {
                Cell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (inProgress) {
                path.lineTo(fingerX, fingerY);
            }
            pathPaint.setColor(displayMode == DisplayMode.Wrong ? Color.RED : pathColor);
            canvas.drawPath(path, pathPaint);
        }
        // Dots are two thirds of the smaller cell side, the same size as the hit circle in cellAt;
        // e.g. 300 px cells give 200 px dots centred on each cell.
        int dotSize = (int) (Math.min(cellWidth(), cellHeight()) * 2 / 3);
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                Drawable dot = pattern.contains(Cell.of(row, column)) ? selectedDrawable : normalDrawable;
                // A drawable that was never set leaves dots of that state undrawn.
                if (dot != null) {
                    int left = (int) centerX(column) - dotSize / 2;
                    int top = (int) centerY(row) - dotSize / 2;
                    dot.setBounds(left, top, left + dotSize, top + dotSize);
                    dot.draw(canvas);
                }
            }
        }
    }
}
