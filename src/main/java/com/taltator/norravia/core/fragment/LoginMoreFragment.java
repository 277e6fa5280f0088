/*
 * Shows the login channels from SORT position 2 onward on a screen with a back arrow and a titled
 * header. initView reads SdkConfig directly without null checks. The guest page opens this
 * fragment only after confirming that LOGIN and a non-empty SORT exist.
 */
package com.taltator.norravia.core.fragment;

import android.view.View;

import com.taltator.norravia.core.R;
import com.taltator.norravia.core.config.SdkConfig;
import com.taltator.norravia.core.views.ImgButton;

import java.util.ArrayList;

public class LoginMoreFragment extends LoginWithOtherFragment {
    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_login_more;
    }

    private void setTopLayout() {
        ivBack.setVisibility(View.VISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        lineTitle.setVisibility(View.VISIBLE);
        ivTitle.setVisibility(View.GONE);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText(getString(R.string.other_login_channel));
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        setTopLayout();
        ArrayList<String> sort = SdkConfig.getStoreConfig().LOGIN.SORT;
        // With two or fewer channels, nothing is left beyond those shown on the guest page, so
        // ll_more is hidden and no buttons are bound.
        if (sort.size() <= 2) {
            contentView.findViewById(R.id.ll_more).setVisibility(View.GONE);
            return;
        }
        ImgButton ibLogin1 = contentView.findViewById(R.id.ib_login1);
        ImgButton ibLogin2 = contentView.findViewById(R.id.ib_login2);
        ImgButton ibLogin3 = contentView.findViewById(R.id.ib_login3);

        // The first two channels are already shown on the guest login page
        String loginChannel3 = getListItem(sort, 2);
        String loginChannel4 = getListItem(sort, 3);
        String loginChannel5 = getListItem(sort, 4);

        // Button numbering starts at 1 while channel positions start at 2. For example, a SORT of
        // size 4 binds positions 2 and 3, and position 4 is still requested for the third button.
        setIconAndClick(ibLogin1, null, loginChannel3);
        setIconAndClick(ibLogin2, null, loginChannel4);
        setIconAndClick(ibLogin3, null, loginChannel5);
    }
}
