/*
 * Shows one photo in a dialog, built from the "photo" argument, and dismisses itself when no
 * arguments were given.
 */
package com.galroro.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.yalantis.ucrop.R;

public class SinglePhotoDialog extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_container, null, false);
        // Requested here because the dialog content is not yet set when onCreateView runs.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        ImageView imageContainer = (ImageView)v.findViewById(R.id.photoPostContainer);

        setCancelable(true);

        Bundle arg = getArguments();
        if (arg != null) {
            String url = arg.getString("photo");
            // A name "big_a.jpg" becomes "a.jpg", then "600px_a.jpg", loaded from server +
            // "/avatars/"; every "big_" is removed, not just a prefix.
            if(url.contains("big_")) url = url.replace("big_", "");
            url = "600px_" + url;
            Picasso.with(imageContainer.getContext()).load(com.galroro.manager.HttpLoader.getServer() + "/avatars/" + url).into(imageContainer);
        } else {
            dismiss();
        }
        return v;
    }

}
