package com.solrinix.genesis_core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A plain dialog for the app's own layouts: no title bar, a transparent window background (the
 * layout draws its own card), full width, placed by the given gravity.
 */
public class BoldDialog extends Dialog {

    private final int gravity;

    public BoldDialog(Context context, int gravity) {
        super(context);
        this.gravity = gravity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyWindow();
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyWindow();
    }

    private void applyWindow() {
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(gravity);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
