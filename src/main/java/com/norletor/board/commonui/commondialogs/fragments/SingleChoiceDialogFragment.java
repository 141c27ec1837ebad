package com.norletor.board.commonui.commondialogs.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norletor.board.commonui.R;
import com.norletor.board.commonui.commondialogs.parameters.AlertDialogParameters;
import com.norletor.board.commonui.commondialogs.parameters.SingleChoiceDialogParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A fragment, displaying the list of choice items and requiring you to select just one of them
 * When there are more than 5 items, the list gets a fixed height and scrolls
 *
 */
public class SingleChoiceDialogFragment extends BaseDialogFragment {

    public static final String TAG = SingleChoiceDialogFragment.class.getSimpleName();

    /**
     * Lists with more items than this get a fixed height and scroll.
     */
    private final int sMaxNumberOfListItems = 5;
    /**
     * 5.65 rows shows five full items plus part of a sixth, e.g. a 48 px row gives a 271 px list.
     */
    private final float sListItemHeightMultiplier = 5.65f;

    public static SingleChoiceDialogFragment newInstance(AlertDialogParameters parameters) {
        SingleChoiceDialogFragment fragment = new SingleChoiceDialogFragment();

        saveDialogParametersToArguments(parameters, fragment);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.commondialogs_single_choice_dialog_fragment,
                container, false);
    }

    /**
     * Get the choice list view, specify its adapter, set listener
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final SingleChoiceDialogParameters parameters =
                getArguments().getParcelable("parameters");

        if(parameters == null){
            throw new IllegalArgumentException(TAG + ": Parameters are null");
        }

        //Use key-value pairs in the choice list
        final Map<String, CharSequence> map = parameters.getChoiceMap();

        ListView listView = view.findViewById(R.id.commondialogs_choice_list);
        // Adapter positions follow the map's iteration order, so the key-to-position mapping
        // depends on the map type supplied.
        final MapAdapter adapter = new MapAdapter(map);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);

        //Configure item click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //Enable dialog buttons
                getCallback(SingleChoiceDialogFragment.this, Callback.class).setButtonsEnabled(true);

                //Get key-item pair
                MapAdapter.ViewHolder holder = (MapAdapter.ViewHolder) view.getTag();
                // The key comes from the holder that getView stored in the row's tag.
                String key = holder.mKey;

                //Set dialog result
                getCallback(SingleChoiceDialogFragment.this, Callback.class).setDialogResult(i, key);
            }
        });

        //Get and check selected key
        String selectedItem = parameters.getSelectedKey();
        if(!TextUtils.isEmpty(selectedItem)){
            //Get selected item position
            int selectedIndex = adapter.getKeyIndex(selectedItem);

            // A key that is not in the map yields -1 and leaves nothing preselected.
            if(selectedIndex > -1) {
                listView.setSelection(selectedIndex);
                // A fresh, detached row is built only so the click listener can read its key from
                // the tag. Clicking it enables the buttons and sets the result just as a user tap
                // would.
                View item = adapter.getView(selectedIndex, null, listView);
                //Invoke click listener programmatically
                listView.performItemClick(item, selectedIndex, 0);
            }
        }

        //Set fixed height for list view in order to display scroll bar when items > sMaxNumberOfListItems
        //This case is out of regular design, as height of the list in dp must be specified
        //But to avoid this we use notation: sListItemHeightMultiplier * height of 1 item
        if(adapter.getCount() > sMaxNumberOfListItems) {
            // The height is taken from the first row only, so all rows are assumed to be the same
            // height.
            View item = adapter.getView(0, null, listView);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

            int newHeight = (int) (item.getMeasuredHeight() * sListItemHeightMultiplier);

            // These new params replace the ones from the layout, so the start margin has to be set
            // again; the parent must be a LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, newHeight);
            params.setMarginStart((int)getResources().getDimension(
                    R.dimen.commondialogs_list_view_margin_start));

            listView.setLayoutParams(params);
        }
    }

    /**
     * Adapter for key-value pairs for choice list items
     */
    private class MapAdapter extends BaseAdapter {
        private Map<String, CharSequence> mMap;
        private List<String> mKeys;
        private List<CharSequence> mValues;

        MapAdapter(Map<String, CharSequence> map) {
            mMap = map;
            // Keys and values are copied from the same map, so their positions pair up.
            mKeys = new ArrayList<>(mMap.keySet());
            mValues = new ArrayList<>(mMap.values());
        }

        public int getKeyIndex(String key) {
            return mKeys.indexOf(key);
        }

        @Override
        public int getCount() {
            return mMap.size();
        }

        @Override
        public CharSequence getItem(int position) {
            return mValues.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;

            if(convertView == null){
                holder = new ViewHolder();

                //Inflate individual item views
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.commondialogs_single_choice_dialog_list_item,
                        parent, false);

                //Save references in ViewHolder for future use
                holder.mRadioButton = view.findViewById(R.id.commondialogs_list_radio_button);

                // The holder travels with the view, so a recycled view keeps its radio button
                // reference and only gets new text and a new key.
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            //Set text to radio button
            holder.mRadioButton.setText(getItem(position));
            //Set corresponding key to the view holder
            holder.mKey = mKeys.get(position);

            return view;
        }

        /**
         * ViewHolder for the choice list layout elements
         */
        private class ViewHolder {
            RadioButton mRadioButton;
            String mKey;
        }
    }
}
