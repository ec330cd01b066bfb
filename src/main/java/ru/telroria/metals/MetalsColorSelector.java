/*
 * The constructor builds the whole dialog, so it is ready to show once created. It lays the
 * sixteen entries of COLORS out in a four-column grid, four rows of four. Each swatch is a
 * two-layer drawable, and its click handler both reports the colour and dismisses the dialog. The
 * only state is what those handlers capture.
 */
package ru.telroria.metals;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;
import android.widget.GridLayout;

/**
 * A dialog of colour swatches for the widget settings screens. The swatch of the current colour
 * is framed; a tap on a swatch hands its colour to the listener and closes the dialog.
 */
public class MetalsColorSelector extends Dialog {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    /**
     * When the current colour matches none of these entries, no swatch gets a frame.
     */
    static final int[] COLORS = {
            Color.WHITE, Color.LTGRAY, Color.GRAY, Color.DKGRAY,
            Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW,
            Color.GREEN, 0xFF009688, Color.CYAN, Color.BLUE,
            0xFF3F51B5, Color.MAGENTA, 0xFF9C27B0, 0xFF795548
    };

    public MetalsColorSelector(Context context, int color, String appTheme, int dialogStyle,
                               final OnColorSelectedListener listener) {
        super(context, dialogStyle);
        // A window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The frame of the current colour contrasts with the theme's background.
        int frameColor = appTheme.equals("white") ? Color.BLACK : Color.WHITE;
        // Swatches are 48 dp squares and the spacing is 4 dp, both passed through
        // RatesDiagramAdapter.dip2px before use as sizes.
        int size = RatesDiagramAdapter.dip2px(48, context);
        int margin = RatesDiagramAdapter.dip2px(4, context);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        grid.setPadding(margin, margin, margin, margin);
        for (final int swatch : COLORS) {
            View view = new View(context);
            // Layer 0 is the frame colour only for the swatch equal to the current colour, and the
            // swatch's own colour otherwise. Layer 1 is inset by margin, so only the current
            // swatch shows a visible 4 dp ring around its colour.
            LayerDrawable background = new LayerDrawable(new Drawable[]{
                    new ColorDrawable(swatch == color ? frameColor : swatch), new ColorDrawable(swatch)});
            background.setLayerInset(1, margin, margin, margin, margin);
            view.setBackground(background);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // swatch is the value captured by this loop iteration, so each view reports
                    // its own colour before closing the dialog.
                    listener.onColorSelected(swatch);
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        setContentView(grid);
    }
}
