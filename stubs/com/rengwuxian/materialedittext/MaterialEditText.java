/*
 * Stand-in for MaterialEditText (com.rengwuxian.materialedittext:library:2.1.4). The served library is
 * built on the pre-AndroidX support library (android.support.v7.widget.AppCompatEditText, from
 * appcompat-v7 22.2.0, which no registry serves); the app only finds the view and reads its text, so an
 * AndroidX AppCompatEditText under its name does that work.
 */
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaterialEditText extends AppCompatEditText {

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
