/*
 * Builds an ImageView and a TextView side by side in a centred LinearLayout, and copies the
 * layout's android:text into the TextView once. setImage, setText and setTextColor change the two
 * children afterwards.
 */
package com.taltator.norravia.core.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A clickable view with an image and a text (android:text in the layout). */
public class ImgButton extends LinearLayout {
    private final ImageView image;
    private final TextView text;

    public ImgButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
        image = new ImageView(context);
        text = new TextView(context);
        addView(image);
        addView(text);
        // Only android:text is requested, so index 0 is that attribute; getText gives null when it
        // is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        text.setText(a.getText(0));
        // The TypedArray must be recycled once it has been read.
        a.recycle();
    }

    public void setImage(int resId) {
        image.setImageResource(resId);
    }

    public void setText(CharSequence value) {
        text.setText(value);
    }

    public void setTextColor(int color) {
        text.setTextColor(color);
    }
}
