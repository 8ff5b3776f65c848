/*
 * Builds the right navigation pane: rows inflated from the menu models passed to updateList,
 * followed by a fixed exchange record row. As on the left side, a list given before onCreateView
 * is kept with a pending flag and rebuilt once the container exists. The exchange row enters the
 * container only inside updateList, so the pane is empty until that call runs. A click clears
 * every row's selection, marks the clicked view, then opens the exchange log web view or hands the
 * row model's mNav value to MainActivity.navTo.
 */
package com.wellator.nav;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.wellator.activity.MainActivity;
import com.wellator.fragment.FragmentWebview;
import com.wellator.model.ModelMenuItem;
import com.wellator.xearn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NavRightFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mItemContainer;

    private View mMenuExchangeList;

    private ArrayList<ModelMenuItem> mList;

    /**
     * True once onCreateView has looked up the container; until then updateList defers.
     */
    private boolean mViewEnabled = false;

    private boolean mNeedUpdateView = false;

    /**
     * Maps each list row to its model; the exchange row is not a key and has its own branch in
     * onClick.
     */
    private HashMap<View, ModelMenuItem> mMap = new HashMap<View, ModelMenuItem>();

    public NavRightFragment() {
    }

    ////////////////////////////////////////////////////////////////////////// system override method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The layout resource name is used exactly as spelled, and it must match the layout file.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_rigth_fragment, container, false);


        mItemContainer = (LinearLayout) view.findViewById(R.id.item_container);
        mItemContainer.setOnClickListener(this);

        mViewEnabled = true;

        mMenuExchangeList = inflater.inflate(R.layout.nav_item, mItemContainer, false);
        mMenuExchangeList.setOnClickListener(this);

        SmartImageView icon = (SmartImageView)mMenuExchangeList.findViewById(R.id.nav_item_image);
        TextView title = (TextView)mMenuExchangeList.findViewById(R.id.nav_item_title);

        icon.setImageResource(R.drawable.icon_exchange_list);
        title.setText("兑换记录");
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Runs after mMenuExchangeList exists, because updateList appends that row.
        if (mNeedUpdateView) {
            updateList(mList);
        }

        return view;
    }

    /**
     * Clicking the container itself finds no model, so nothing navigates, though the container is
     * marked selected.
     */
    @Override
    public void onClick(View pView) {
        Set<View> viewArr = mMap.keySet();
        for (View view:viewArr) {
            view.setSelected(false);
        }
        mMenuExchangeList.setSelected(false);

        pView.setSelected(true);

        if (pView.equals(mMenuExchangeList)) {
            switchFragment(new FragmentWebview(getActivity(),"MApp", "ExchangeLog",""));
        }
        else {
            ModelMenuItem model = mMap.get(pView);
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null && model != null) {
                activity.navTo(model.mNav);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////// self fun

    public void switchFragment(Fragment fragment){
        // Does nothing when detached; the host must be a MainActivity, or the cast throws.
        if(getActivity() != null){
            MainActivity activity = (MainActivity) getActivity();
            activity.switchContent(fragment);
        }
    }

    /**
     * Empty, so showing this pane refreshes nothing, unlike the left pane's onShow.
     */
    public void onShow() {

    }

    public void updateList(ArrayList<ModelMenuItem> pList) {
        mList = pList;

        if (mViewEnabled == false) {
            mNeedUpdateView = true;
            return;
        }

        mNeedUpdateView = false;
        // Clearing views and map first lets the list be replaced any number of times without
        // leftover rows.
        mItemContainer.removeAllViews();
        mMap.clear();

        for (ModelMenuItem model:pList) {

            View view = getActivity().getLayoutInflater().inflate(R.layout.nav_item, mItemContainer, false);
            view.setOnClickListener(this);
            SmartImageView icon = (SmartImageView)view.findViewById(R.id.nav_item_image);
            TextView title = (TextView)view.findViewById(R.id.nav_item_title);

            icon.setImageUrl(model.mIcon);
            title.setText(model.mTitle);

            mItemContainer.addView(view);
            mMap.put(view, model);
        }

        // The exchange row is appended after all list rows, so an empty list leaves it as the only
        // row.
        mItemContainer.addView(mMenuExchangeList);
    }
}
