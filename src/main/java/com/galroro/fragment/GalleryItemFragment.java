package com.galroro.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.galroro.manager.HttpLoader;

/**
 * One page of the gallery pager: a single photo, fitted into the whole page on black. The photo
 * is loaded from the app server at dir + file.
 */
public class GalleryItemFragment extends Fragment {

    private static final String ARG_DIR = "dir";
    private static final String ARG_FILE = "file";

    public GalleryItemFragment() {
    }

    public static GalleryItemFragment newInstance(String dir, String file) {
        Bundle args = new Bundle();
        args.putString(ARG_DIR, dir);
        args.putString(ARG_FILE, file);
        GalleryItemFragment f = new GalleryItemFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);

        String dir = getArguments() != null ? getArguments().getString(ARG_DIR) : null;
        String file = getArguments() != null ? getArguments().getString(ARG_FILE) : null;
        if (!TextUtils.isEmpty(file)) {
            // dir comes from the server with its slashes, e.g. "/gallery/12/"
            String url = HttpLoader.getServer() + (dir != null ? dir : "/") + file;
            Picasso.with(getActivity()).load(url).into(image);
        }
        return image;
    }
}
