package com.tallavik.cux.custom;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message over the screen, shown for the given Toast duration.
 */
public class RazerToast {
    private final Toast mToast;

    public RazerToast(Context context, String text, int duration) {
        mToast = Toast.makeText(context, text, duration);
    }

    public void show() {
        mToast.show();
    }
}
