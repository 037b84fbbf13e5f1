package app.ads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.photo.vault.photovault.R;

/**
 * Floating window near the top of the screen that shows one line of text.
 */
public class TopFloatView extends LinearLayout {

    /**
     * Window size, taken from the layout's root; OverlayManager reads them after construction.
     */
    public static int viewWidth;
    public static int viewHeight;

    private TextView textView;

    /**
     * The params this view is registered with in the window manager.
     */
    private WindowManager.LayoutParams layoutParams;

    public TopFloatView(Context context, String text) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.top_float_window, this);
        View topWindow = findViewById(R.id.top_window);
        viewWidth = topWindow.getLayoutParams().width;
        viewHeight = topWindow.getLayoutParams().height;
        textView = (TextView) findViewById(R.id.tv_top_text);
        textView.setText(text);
    }

    public void setParams(WindowManager.LayoutParams params) {
        layoutParams = params;
    }

    public void updateText(String text) {
        textView.setText(text);
    }
}
