/*
 * Builds a compound button from XML attributes: an optional icon and a text label, stacked
 * vertically or placed side by side. The two-argument constructor hands off to setupView, which
 * reads the styled attributes, inflates a child layout into this LinearLayout, finds the image,
 * text and container children, and applies size, spacing, color, weight and centering.
 * setButtonText and setButtonImage change the label or icon later, so they rely on setupView
 * having run.
 */
package com.galroro.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galroro.R;

public class IconTextButton extends LinearLayout {

    private LinearLayout controlContainer;
    private ImageView image;
    protected TextView text;
    protected Drawable img;

    /**
     * Values read from the styled attributes; the is-prefixed ones are int flags where 1 turns the
     * option on and any other value leaves it off.
     */
    private int containerWidth, textSize, textColor, isBold, isCenter, spacing, isVertical;

    public IconTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupView(context, attrs);
    }

    private void setupView(Context context, AttributeSet attrs) {

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconTextButton);

        // Orientation is read before inflating because it decides which of the two child layouts
        // is used.
        isVertical = a.getInt(8, 0);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(isVertical ==1){
            inflater.inflate(2130903128, this);
        }else{
            inflater.inflate(2130903127, this);
        }

        // These lookups only find the children after inflation has attached them to this view.
        image = (ImageView) findViewById(R.id.image);
        text = (TextView) findViewById(R.id.text);

        //extract text from xml
        String setText = a.getString(1);

        //extract drawable if exists
        img = a.getDrawable(0);

        // Each dimension falls back to an app resource value when the attribute is absent and is
        // truncated to whole pixels, so 12.7 px becomes 12.
        containerWidth = (int)a.getDimension(3, (int)context.getResources().getDimension(2131361952));
        spacing = (int)a.getDimension(5, (int)context.getResources().getDimension(2131361950));
        textSize = (int)a.getDimension(4, (int)context.getResources().getDimension(2131361951));
        isBold = a.getInt(6, 1);
        isCenter = a.getInt(7, 0);
        textColor = a.getColor(2, 0xffffffff);

        controlContainer = (LinearLayout) findViewById(R.id.text_button);
        controlContainer.setMinimumWidth(containerWidth);

        if(isCenter ==1){
            setGravity(Gravity.CENTER);
            controlContainer.setGravity(Gravity.CENTER);
        }

        //set drawable image
        if (img != null) {
            image.setImageDrawable(img);
        } else {
            // Without an icon the image is removed and the container centers the text, whatever
            // isCenter says.
            controlContainer.setGravity(Gravity.CENTER);
            image.setVisibility(View.GONE);
        }

        //set text
        text.setText(setText);
        // textSize was read as a pixel dimension, so it is applied in pixels rather than scaled
        // units.
        text.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,textSize);
        if(isBold ==1){
            text.setTextAppearance(context, 2131427886);
        }
        else{
            text.setTextAppearance(context, 2131427896);
        }
        // Color is applied after setTextAppearance so the style cannot override it; the default is
        // opaque white.
        text.setTextColor(textColor);

        LinearLayout.LayoutParams params;

        //set spacing and layout
        params = (LinearLayout.LayoutParams) image.getLayoutParams();
        // Spacing goes below the icon when stacked and to its right when horizontal, separating it
        // from the text.
        if(isVertical ==1){
            params.bottomMargin = spacing;

        }
        else {
            params.rightMargin = spacing;
        }
        image.setLayoutParams(params);

        // The TypedArray is recycled only after every attribute has been read.
        a.recycle();
    }

    public void setButtonText(CharSequence text){
        this.text.setText(text);
    }

    public void setButtonImage(Drawable img){
        this.image.setImageDrawable(img);
    }

}
