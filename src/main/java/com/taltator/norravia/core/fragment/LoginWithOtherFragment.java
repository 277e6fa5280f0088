/*
 * Base class for the SDK's login screens. onCreateView inflates the subclass's layout and binds
 * the shared title bar, whose back arrow pops the back stack and whose close button finishes the
 * activity. setIconAndClick maps a channel name to its icon and wires a click that logs in through
 * SignInService, and guestLogin logs in as "guest".
 */
package com.taltator.norravia.core.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravia.sdkcall.SignInService;
import com.taltator.norravia.core.R;
import com.taltator.norravia.core.views.ImgButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** A login screen: the title bar over its content layout, and the login with a channel. */
public abstract class LoginWithOtherFragment extends Fragment {
    /**
     * Channel names mapped to drawables; a channel not listed here has its view hidden.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();

    static {
        ICONS.put("facebook", R.drawable.icon_facebook);
        ICONS.put("twitter", R.drawable.icon_twitter);
        ICONS.put("google", R.drawable.icon_google);
        ICONS.put("taltator", R.drawable.icon_taltator);
        ICONS.put("amazon", R.drawable.icon_amazon);
    }

    protected Bundle bundleArguments;
    protected ImageView ivBack;
    protected ImageView ivClose;
    protected View lineTitle;
    protected ImageView ivTitle;
    protected TextView tvTitle;

    /**
     * The subclass's layout, which must contain the title bar ids that initView looks up.
     */
    protected abstract int getContentLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        bundleArguments = getArguments();
        View contentView = inflater.inflate(getContentLayoutId(), container, false);
        initView(contentView);
        return contentView;
    }

    protected void initView(View contentView) {
        // A layout missing one of these ids gives null here, and setting the click listeners below
        // would then throw.
        ivBack = contentView.findViewById(R.id.iv_back);
        ivClose = contentView.findViewById(R.id.iv_close);
        lineTitle = contentView.findViewById(R.id.line_title);
        ivTitle = contentView.findViewById(R.id.iv_title);
        tvTitle = contentView.findViewById(R.id.tv_title);
        ivBack.setOnClickListener(v -> getFragmentManager().popBackStack());
        ivClose.setOnClickListener(v -> getActivity().finish());
    }

    protected String getListItem(ArrayList<String> list, int index) {
        // Returns null past the end, such as index 2 of a two-item list, and setIconAndClick hides
        // the view for null.
        return index < list.size() ? list.get(index) : null;
    }

    /** Shows the channel on imgButton or imageView (whichever is given) and logs in with it on click. */
    protected void setIconAndClick(ImgButton imgButton, ImageView imageView, final String channel) {
        // imgButton wins when both views are given.
        View view = imgButton != null ? imgButton : imageView;
        // A null channel, or one missing from ICONS, gives null and the view is hidden.
        Integer icon = channel == null ? null : ICONS.get(channel);
        if (icon == null) {
            view.setVisibility(View.GONE);
            return;
        }
        if (imgButton != null) {
            imgButton.setImage(icon);
            imgButton.setText(channel);
        } else {
            imageView.setImageResource(icon);
        }
        view.setOnClickListener(v -> SignInService.login(channel));
    }

    protected void guestLogin() {
        SignInService.login("guest");
    }
}
