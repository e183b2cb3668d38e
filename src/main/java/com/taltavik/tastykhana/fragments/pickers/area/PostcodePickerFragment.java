/*
 * Reuses the parent picker's debounced search and result list for postcode lookup. It swaps in a
 * postcode request, a numeric field with a postcode hint, and its own listener that feeds the
 * parent's onNewAreas and onErrorResponse. Here area change events of type 2 replace the search
 * text, while type 3 is ignored.
 */
package com.taltavik.tastykhana.fragments.pickers.area;

import android.text.InputType;

import com.android.volley.VolleyError;
import com.taltavik.tastykhana.R;
import com.taltavik.tastykhana.callbacks.addressHandler.AreaChangedEvent;
import com.taltavik.tastykhana.data.models.Area;
import com.taltavik.tastykhana.data.models.City;
import com.taltavik.tastykhana.net.base.JsonRequest;
import com.taltavik.tastykhana.net.base.VolleyListener;
import com.taltavik.tastykhana.net.requests.GetAreasByPostCode;
import com.taltavik.tastykhana.utils.ConfigurationStore;
import com.taltavik.tastykhana.utils.UrlUtils;

import java.util.ArrayList;

public class PostcodePickerFragment extends PolygonPickerFragment {

    public static PostcodePickerFragment getInstance(String currentSearch, City city, Area area,
                                                     boolean showLoadingInitially, boolean isFirst) {
        PostcodePickerFragment fragment = new PostcodePickerFragment();
        fragment.setArguments(getParams(currentSearch, city, area, showLoadingInitially, isFirst));
        return fragment;
    }

    /**
     * Needed because the postcode request answers with a plain list rather than a ServerAnswer;
     * errors go through the parent's handling, including its repeated search without an area.
     */
    private VolleyListener<ArrayList<Area>> mAreasListener = new VolleyListener<ArrayList<Area>>() {

        @Override
        public void onResponse(ArrayList<Area> response) {
            onNewAreas(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            PostcodePickerFragment.this.onErrorResponse(error);
        }
    };

    @Override
    public int getType() {
        return 4;
    }

    @Override
    protected String getScreenName() {
        return "Postcode Selection Screen";
    }

    /**
     * Unlike the parent, this sends no area id and does not report the search to GTMUtils.
     */
    @Override
    protected JsonRequest<?> getAreasRequest(String search) {
        String s = UrlUtils.encodeString(search);
        return new GetAreasByPostCode(mCity, s, this, mAreasListener);
    }

    @Override
    protected void formatSearchField() {
        if (ConfigurationStore.getConfiguration() != null && ConfigurationStore.getConfiguration().getApiConfiguration() != null) {
            if (mSearchEditText != null) {
                mSearchEditText.setCustomHint(R.string.NEXTGEN_ENTER_POSTCODE);
                mSearchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Puts the cursor back at the end after the input type changes.
                mSearchEditText.setSelection(mSearchEditText.getText().length());
            }
        }
    }

    @Override
    @SuppressWarnings("unused")
    public void onEvent(AreaChangedEvent event) {
        if (event.type == 2) {
            Area area = event.newArea;
            setCurrentSearch(area == null ? "" : area.toString());
        }
    }
}
