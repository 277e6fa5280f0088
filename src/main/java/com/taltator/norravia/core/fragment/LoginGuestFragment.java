/*
 * Builds the guest login screen. It has a quick-login button that calls guestLogin, styled by
 * channel, and an optional block of other login channels driven by the store config's LOGIN
 * settings. initView runs the parent setup first, then setTopLayout, then styles the button, then
 * calls setLoginOther. setLoginOther picks the big or small icon layout from ICON_SIZE and hides
 * the other layout. The big layout binds the first two SORT entries and adds a more button that
 * opens LoginMoreFragment when SORT has more than two entries. The small layout binds up to five
 * entries.
 */
package com.taltator.norravia.core.fragment;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltator.norravia.core.R;
import com.taltator.norravia.core.config.SdkConfig;
import com.taltator.norravia.core.views.ImgButton;

import java.util.ArrayList;

public class LoginGuestFragment extends LoginWithOtherFragment {
    private ImgButton ibLogin1;
    private ImgButton ibLogin2;
    private ImageButton ibLoginMore;
    private LinearLayout llLoginOther;
    private LinearLayout llBig;
    private LinearLayout llSmall;

    private ImageView ivLogin1;
    private ImageView ivLogin2;
    private ImageView ivLogin3;
    private ImageView ivLogin4;
    private ImageView ivLogin5;

    @Override
    protected int getContentLayoutId() {
        return R.layout.fragment_login_guest;
    }

    /**
     * The back arrow shows only when the arguments hold BACK_ENABLE set to true. When the
     * arguments or the key are missing, it is INVISIBLE, which keeps its space in the header,
     * unlike GONE.
     */
    private void setTopLayout() {
        boolean isBackEnable = false;
        if (bundleArguments != null) {
            isBackEnable = bundleArguments.getBoolean("BACK_ENABLE", false);
        }
        ivBack.setVisibility(isBackEnable ? View.VISIBLE : View.INVISIBLE);
        ivClose.setVisibility(View.VISIBLE);
        lineTitle.setVisibility(View.GONE);
        ivTitle.setVisibility(View.VISIBLE);
        tvTitle.setVisibility(View.GONE);
    }

    @Override
    protected void initView(View contentView) {
        super.initView(contentView);
        setTopLayout();
        // The TW channel is checked before the MN channel, and any other channel gets the
        // bg_000000 background.
        ImgButton ibLogin = contentView.findViewById(R.id.ib_login);
        if(SdkConfig.isTwChannel()){
            ibLogin.setBackgroundResource(R.drawable.bg_4486f7_radius_20);
        }else if (SdkConfig.isMnChannel()) {
            ibLogin.setBackgroundResource(R.drawable.bg_607aae_radius_8);
        } else {
            ibLogin.setBackgroundResource(R.drawable.bg_000000);
        }
        Resources resources = getResources();
        // TW and MN share the c_ffffff text colour and the icon_quick_tw image. Every other
        // channel gets c_ffe656 and icon_quick.
        ibLogin.setTextColor(resources.getColor(SdkConfig.isTwChannel() || SdkConfig.isMnChannel() ? R.color.c_ffffff : R.color.c_ffe656));
        ibLogin.setImage(SdkConfig.isTwChannel() || SdkConfig.isMnChannel() ? R.drawable.icon_quick_tw : R.drawable.icon_quick);

        ibLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guestLogin();
            }
        });

        setLoginOther(contentView);
    }

    private void setLoginOther(View contentView) {
        llLoginOther = contentView.findViewById(R.id.ll_login_other);
        llBig = contentView.findViewById(R.id.ll_other_login_big);
        llSmall = contentView.findViewById(R.id.ll_other_login_small);
        // The other-login block stays visible only if LOGIN exists, DEFAULT is non-empty and SORT
        // is non-null and non-empty. For example, an empty SORT hides all of ll_login_other.
        if (SdkConfig.getStoreConfig() != null && SdkConfig.getStoreConfig().LOGIN != null &&
                !TextUtils.isEmpty(SdkConfig.getStoreConfig().LOGIN.DEFAULT) &&
                SdkConfig.getStoreConfig().LOGIN.SORT != null && SdkConfig.getStoreConfig().LOGIN.SORT.size() != 0) {

            String ICON_SIZE = SdkConfig.getStoreConfig().LOGIN.ICON_SIZE;
            // ICON_SIZE must equal "big" or "small" exactly, so a null or differently cased value
            // hides the whole block. Only the chosen mode's views are looked up, and the other
            // mode's fields stay null.
            if (TextUtils.equals(ICON_SIZE, "big")) {
                ibLogin1 = contentView.findViewById(R.id.ib_login1);
                ibLogin2 = contentView.findViewById(R.id.ib_login2);
                ibLoginMore = contentView.findViewById(R.id.ib_login_more);
                llSmall.setVisibility(View.GONE);
                setListenerBig();
            } else if (TextUtils.equals(ICON_SIZE, "small")) {
                ivLogin1 = contentView.findViewById(R.id.iv_login1);
                ivLogin2 = contentView.findViewById(R.id.iv_login2);
                ivLogin3 = contentView.findViewById(R.id.iv_login3);
                ivLogin4 = contentView.findViewById(R.id.iv_login4);
                ivLogin5 = contentView.findViewById(R.id.iv_login5);
                llBig.setVisibility(View.GONE);
                setListenerSmall();
            } else {
                llLoginOther.setVisibility(View.GONE);
            }
        } else {
            llLoginOther.setVisibility(View.GONE);
        }
    }

    private void setListenerBig() {
        ArrayList<String> sort = SdkConfig.getStoreConfig().LOGIN.SORT;
        String loginChannel1 = getListItem(sort, 0);
        String loginChannel2 = getListItem(sort, 1);
        setIconAndClick(ibLogin1, null, loginChannel1);
        setIconAndClick(ibLogin2, null, loginChannel2);
        // With SORT of size 3, the more button opens LoginMoreFragment for the third entry. With
        // size 2, nothing is left for that page, so the button is hidden.
        if (sort.size() > 2) {
            ibLoginMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentOperateManager.getInstance().replaceFragment(new LoginMoreFragment());
                }
            });
        } else {
            ibLoginMore.setVisibility(View.GONE);
        }
    }

    private void setListenerSmall() {
        // SORT positions 0 to 4 map to the five small icons. Entries past index 4 are never shown,
        // because this mode has no more button.
        ArrayList<String> sort = SdkConfig.getStoreConfig().LOGIN.SORT;
        String loginChannel1 = getListItem(sort, 0);
        String loginChannel2 = getListItem(sort, 1);
        String loginChannel3 = getListItem(sort, 2);
        String loginChannel4 = getListItem(sort, 3);
        String loginChannel5 = getListItem(sort, 4);
        setIconAndClick(null, ivLogin1, loginChannel1);
        setIconAndClick(null, ivLogin2, loginChannel2);
        setIconAndClick(null, ivLogin3, loginChannel3);
        setIconAndClick(null, ivLogin4, loginChannel4);
        setIconAndClick(null, ivLogin5, loginChannel5);
    }
}
