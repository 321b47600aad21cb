/*
 * Builds the call-log screen as a list view of three fixed rows and opens InCallActivity when any
 * row is tapped. Each time the view is created, it also registers a sample Person with
 * UserManager. The nested adapter lets SmallListAdapter build each row, then adds a left-side icon
 * taken from the row's first extra int.
 */
package com.galroro.fragment;

import com.galroro.R;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galroro.InCallActivity;
import com.galroro.classes.ListItem;
import com.galroro.classes.Person;
import com.galroro.manager.UserManager;
import com.galroro.util.Utils;
import com.galroro.widget.SmallListAdapter;

import java.util.ArrayList;

public class CallLogFragment extends Fragment{
    /**
     * Created again on every onCreateView, so rows do not pile up when the view is rebuilt.
     */
    private ArrayList<ListItem> callLogItems;
    public static CallLogFragment newInstance(){
        CallLogFragment f = new CallLogFragment();
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = (ListView) inflater.inflate(R.layout.call_log_list, container, false);

        //fake
        Person p = new Person("1", "demo", "1", "", "male","25");
        // This runs on every view creation, so the same Person is passed to addUser each time the
        // view is rebuilt.
        UserManager.getInstance().addUser(p);

        callLogItems = new ArrayList<ListItem>();
        callLogItems.add(new ListItem(0, 2130839590, 0, "Nova", "3:02", new int[]{2130838599}));
        callLogItems.add(new ListItem(0, 2130839590, 0, "Mira", "1:04", new int[]{2130838601}));
        callLogItems.add(new ListItem(0, 2130839590, 0, "Wren.", "20:21", new int[]{2130838600}));
        // All rows share this one listener and it adds no extras, so InCallActivity cannot tell
        // which row was tapped.
        CallLogAdapter adapter = new CallLogAdapter(this.getActivity(), 2130903222, callLogItems, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start intent
                Intent intent = new Intent(getActivity(), InCallActivity.class);
                startActivity(intent);
            }
        });

        listView.setAdapter(adapter);

        return listView;
    }

    /**
     * Adapter that adds a call-type icon on top of the rows built by SmallListAdapter.
     */
    private class CallLogAdapter extends SmallListAdapter {
        public CallLogAdapter(Context context, int resourceId, ArrayList<ListItem> items, View.OnClickListener onItemClickListener) {
            super(context, resourceId, items, onItemClickListener);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass inflates or recycles the row and fills the common fields; this method
            // only adds the icon afterwards.
            View v = super.getView(position, convertView, parent);
            //add call type icon
            if (items.get(position).getExtraInts() != null){
                Log.d("demo", "Setting drawable left for " + items.get(position).getTitle() );
                TextView tv = (TextView)v.findViewById(2131689737);
                // The zeros leave the top, right and bottom sides without a drawable, and
                // intrinsic bounds keep the icon at its natural size.
                tv.setCompoundDrawablesWithIntrinsicBounds(
                        items.get(position).getExtraInts()[0], 0, 0, 0);
                // The 8 dp gap is converted to pixels so that the spacing follows the screen
                // density.
                tv.setCompoundDrawablePadding(Utils.dipToPx(CallLogFragment.this.getActivity(), 8.0f));
            }

            return v;
        }
    }
}
