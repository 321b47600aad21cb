package com.galroro.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galroro.R;
import com.galroro.util.Utils;
import com.galroro.util.GalroroTask;

/**
 * Shows one tour step: a caption and a picture sized to the screen. The picture id and caption are
 * read from the arguments that newInstance sets.
 */
public class TourFragment extends Fragment {

    private int pictId;
    private String textContent;
    private ImageView tourStepPict;
    private Context context;

    public TourFragment() {
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they survive when the framework
     * re-creates the fragment through the empty constructor.
     */
    public static TourFragment newInstance(int pict, String title) {
        TourFragment tf = new TourFragment();

        Bundle b = new Bundle();
        b.putInt("pict", pict);
        b.putString("title", title);

        tf.setArguments(b);
        return tf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Keeps the application context, which outlives the activity.
        context = activity.getApplicationContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, a fixed drawable and an empty caption are used.
        pictId = getArguments() != null ? getArguments().getInt("pict") : 2130839634;
        textContent = getArguments() != null ? getArguments().getString("title") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(2130903235, null);

        TextView tourStepText = (TextView) root.findViewById(R.id.tour_step_content_text);
        tourStepText.setText(textContent);

        tourStepPict = (ImageView) root.findViewById(R.id.tour_step_content_pict);

        // Pre-sizes the view to a 640x621 aspect before decoding. For example, portrait width 1080
        // gives height 1080 / 1.0306 = 1047. Landscape height 1080 is halved to 540, giving width
        // 556.
        int w = 640, h = 621;
        float ratio = (float) w / h;
        int newWidth = Utils.getScreenWidth(context);
        int newHeight = Utils.getScreenHeight(context);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            newHeight = (int) (newWidth / ratio);
        } else {
            newHeight = newHeight / 2;
            newWidth = (int) (newHeight * ratio);
        }

        ViewGroup.LayoutParams lp = tourStepPict.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        tourStepPict.setLayoutParams(lp);

        // Decoding runs in the task, which resizes the view again from the real bitmap dimensions.
        new ScaleTourPictTask().execute(pictId);

        return root;
    }

    private class ScaleTourPictTask extends GalroroTask<Integer, Void, Bitmap> {

        /**
         * Written in doInBackground and read in onPostExecute.
         */
        private int newWidth, newHeight;

        @Override
        protected Bitmap doInBackground(Integer... params) {
            // A detached fragment yields null, and onPostExecute then leaves the view untouched.
            Context actContext = getActivity();
            if( actContext == null ) return null;

            Bitmap tourStepBitmap = BitmapFactory.decodeResource(actContext.getResources(), params[0]);
            int w = tourStepBitmap.getWidth(), h = tourStepBitmap.getHeight();
            float ratio = (float) w / h;

            if( actContext != null ) {
                newWidth = Utils.getScreenWidth(actContext);
                newHeight = Utils.getScreenHeight(actContext);

                if (actContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    newHeight = (int) (newWidth / ratio);
                } else {
                    newHeight = newHeight / 2;
                    newWidth = (int) (newHeight * ratio);
                }
            }

            return tourStepBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap tourStepBitmap) {
            if( tourStepBitmap != null ) {
                ViewGroup.LayoutParams lp = tourStepPict.getLayoutParams();
                lp.width = newWidth;
                lp.height = newHeight;
                tourStepPict.setLayoutParams(lp);

                tourStepPict.setImageBitmap(tourStepBitmap);
            }
        }
    }
}
