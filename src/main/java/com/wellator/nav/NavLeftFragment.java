/*
 * Builds the left navigation pane: an avatar, nickname and points text, a fixed home row, and one
 * row for each menu model passed to updateList. updateList can be called before onCreateView has
 * built the views; in that case it only keeps the list and sets a pending flag, and onCreateView
 * replays it. The home row is added to the container only inside updateList, so the pane shows no
 * rows until that call runs. A click clears the selection on every row, marks the clicked view,
 * then either switches the content fragment through MainActivity or passes the row model's mNav
 * value to MainActivity.navTo.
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
import com.wellator.fragment.FragmentHome;
import com.wellator.fragment.FragmentSetAccount;
import com.wellator.fragment.FragmentWebview;
import com.wellator.model.ModelAccount;
import com.wellator.model.ModelMenuItem;
import com.wellator.view.RoundedImageView;
import com.wellator.xearn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class NavLeftFragment extends Fragment implements View.OnClickListener {

    private RoundedImageView mAvatar;

    private TextView mNickname;

    private TextView mPoint;

    private LinearLayout mItemContainer;

    private View mMenuHome;

    private ArrayList<ModelMenuItem> mList;

    /**
     * Becomes true once onCreateView has found the container; until then updateList only stores
     * its argument.
     */
    private boolean mViewEnabled = false;

    /**
     * Set when a list arrived before the views existed, telling onCreateView to rebuild the rows
     * from mList.
     */
    private boolean mNeedUpdateView = false;

    /**
     * Keys are the inflated list rows and values their models; onClick uses it to resolve a row.
     * The home row and the avatar are never keys, so they are handled by their own branches.
     */
    private HashMap<View, ModelMenuItem> mMap = new HashMap<View, ModelMenuItem>();

    public NavLeftFragment() {
    }

    ////////////////////////////////////////////////////////////////////////// system override method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The home row is inflated with the container as parent only for layout params and is not
     * attached, because updateList attaches it when it rebuilds the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.nav_left_fragment, container, false);

        mAvatar = (RoundedImageView) view.findViewById(R.id.avatar);
        mAvatar.setOnClickListener(this);

        mNickname = (TextView) view.findViewById(R.id.nickname);

        mPoint = (TextView) view.findViewById(R.id.point);

        mItemContainer = (LinearLayout) view.findViewById(R.id.item_container);
        mItemContainer.setOnClickListener(this);

        mViewEnabled = true;

        mMenuHome = inflater.inflate(R.layout.nav_item, mItemContainer, false);
        mMenuHome.setOnClickListener(this);

        SmartImageView icon = (SmartImageView)mMenuHome.findViewById(R.id.nav_item_image);
        TextView title = (TextView)mMenuHome.findViewById(R.id.nav_item_title);

        icon.setImageResource(R.drawable.icon_home);
        title.setText("首页");
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Must come after mMenuHome is built, because updateList adds that row first.
        if (mNeedUpdateView) {
            updateList(mList);
        }

        return view;
    }

    /**
     * The container itself is also registered, so a click on it lands in the last branch, finds no
     * model and navigates nowhere, though it is still marked selected.
     */
    @Override
    public void onClick(View pView) {
        Set<View> viewArr = mMap.keySet();
        for (View view:viewArr) {
            view.setSelected(false);
        }
        mMenuHome.setSelected(false);

        pView.setSelected(true);

        if (pView.equals(mMenuHome)) {
            switchFragment(FragmentHome.getInstance(getActivity()));
        }
        else if (pView.equals(mAvatar)) {
            // With no stored account the account setup screen opens; otherwise the profile opens
            // in a web view.
            ModelAccount model = ModelAccount.fromDB(getActivity());
            if (model == null) {
                switchFragment(new FragmentSetAccount());
            }
            else {
                switchFragment(new FragmentWebview(getActivity(),"MApp","Profile"));
            }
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
        // Does nothing while detached; the host activity must be a MainActivity, or the cast
        // throws.
        if(getActivity() != null){
            MainActivity activity = (MainActivity)getActivity();
            activity.switchContent(fragment);
        }
    }

    /**
     * Fills the nickname and point views through ModelAccount whenever the pane is shown.
     */
    public void onShow() {
        ModelAccount.setNicknameInfo(getActivity(), mNickname, mPoint);
    }

    public void updateList(ArrayList<ModelMenuItem> pList) {
        mList = pList;

        if (mViewEnabled == false) {
            mNeedUpdateView = true;
            return;
        }

        mNeedUpdateView = false;
        // Clearing both the views and the map keeps repeated calls from duplicating rows or
        // leaving stale keys in mMap.
        mItemContainer.removeAllViews();
        mMap.clear();
        // The home row always comes first; list rows follow in list order.
        mItemContainer.addView(mMenuHome);

        for (ModelMenuItem model:pList) {

            // Each model gets a fresh row whose icon is loaded from the mIcon URL and whose title
            // is mTitle.
            View view = getActivity().getLayoutInflater().inflate(R.layout.nav_item, mItemContainer, false);
            view.setOnClickListener(this);
            SmartImageView icon = (SmartImageView)view.findViewById(R.id.nav_item_image);
            TextView title = (TextView)view.findViewById(R.id.nav_item_title);

            icon.setImageUrl(model.mIcon);
            title.setText(model.mTitle);

            mItemContainer.addView(view);

            mMap.put(view, model);
        }
    }
}
