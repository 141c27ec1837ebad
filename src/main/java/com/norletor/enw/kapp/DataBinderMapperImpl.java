/*
 * Data binding mapper for this module. Its own layout table is empty, so it never produces a
 * binding itself. It resolves BR ids to property names and lists the mappers of dependent modules,
 * which the binding framework also consults.
 */
package com.norletor.enw.kapp;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Empty, so get returns 0 for every layout id. Both getDataBinder overloads then skip the tag
     * check and return null.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views,
            int layoutId) {
        // A null or empty view array returns null before any lookup.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            // A null tag gives 0, the same result as an unknown tag.
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // Ids outside 0..14 give null.
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // The capacity matches the four mappers added below.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(4);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.norletor.board.commonui.DataBinderMapperImpl());
        result.add(new com.norletor.kappiq.ui.DataBinderMapperImpl());
        result.add(new com.norletor.sharedlobby.DataBinderMapperImpl());
        return result;
    }

    /**
     * Holder class, so the table is built only on the first use of convertBrIdToString.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(15);

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "activated");
            sKeys.put(2, "adapter");
            sKeys.put(3, "clickable");
            sKeys.put(4, "columnListState");
            sKeys.put(5, "columnSeparatorVisibility");
            sKeys.put(6, "firstItem");
            sKeys.put(7, "groupSeparatorVisibility");
            sKeys.put(8, "itemCount");
            sKeys.put(9, "optionListState");
            sKeys.put(10, "rowCount");
            sKeys.put(11, "suboptionListState");
            sKeys.put(12, "title");
            sKeys.put(13, "titleVisibility");
            sKeys.put(14, "vm");
        }
    }

    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(0);
    }
}
