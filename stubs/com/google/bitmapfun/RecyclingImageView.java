package com.google.bitmapfun;

import android.content.Context;
import android.widget.ImageView;

/** Stand-in for the bitmapfun sample's RecyclingImageView: a plain ImageView. */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }
}
