/*
 * Checks the SDK's two login screens inside NorraViaContentActivity: the guest screen shown at
 * start and the more-channels screen reached from it. Each test reads the fragment currently in
 * android.R.id.content after running pending main-looper work, clicks its views and compares the
 * channel names collected in SignInService.requests. The layout of the other-login row follows
 * SdkConfig: guest loads a JSON config and then replaces the fragment so the new screen is built
 * from it, and cfg writes the LOGIN block with DEFAULT, SORT and ICON_SIZE.
 */
package com.taltator.norravia.core.fragment;

import static android.os.Looper.getMainLooper;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norravia.sdkcall.NorraViaContentActivity;
import com.norravia.sdkcall.SignInService;
import com.taltator.norravia.core.R;
import com.taltator.norravia.core.config.SdkConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The guest login screen and the more-channels screen, in the SDK's content activity. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreensTest {
    private NorraViaContentActivity activity;

    @Before
    public void open() {
        // requests is static; clearing it lets each test compare the whole list.
        SignInService.requests.clear();
        activity = Robolectric.setupActivity(NorraViaContentActivity.class);
    }

    private View shown() {
        // Fragment replacements run on the main looper, so idling it first makes findFragmentById
        // return the latest fragment.
        shadowOf(getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /** The guest screen again, over a store config with LOGIN {DEFAULT, SORT, ICON_SIZE}. */
    private View guest(String json) {
        // The config is loaded before the new fragment is created so the fragment builds its views
        // from it.
        SdkConfig.load(json);
        FragmentOperateManager.getInstance().replaceFragment(new LoginGuestFragment());
        return shown();
    }

    private static String cfg(String def, String sort, String size) {
        // cfg("guest", "google", "big") gives
        // {storeConfig:{LOGIN:{DEFAULT:'guest',SORT:[google],ICON_SIZE:big}}}; SORT items are
        // inserted unquoted, as given.
        return "{storeConfig:{LOGIN:{DEFAULT:'" + def + "',SORT:[" + sort + "],ICON_SIZE:" + size + "}}}";
    }

    private static int shape(View v) {
        // The view's background must be a GradientDrawable; its solid color is returned.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    private static int image(View v) {
        // A login button is a group with its icon at child 0 and its label at child 1; small icons
        // are ImageViews themselves. Returns the resource id the icon was created from.
        ImageView iv = v instanceof ViewGroup ? (ImageView) ((ViewGroup) v).getChildAt(0) : (ImageView) v;
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private static TextView text(View ib) {
        return (TextView) ((ViewGroup) ib).getChildAt(1);
    }

    private int visibility(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    @Test
    public void guestScreenLogsInAsGuestOrWithTheFirstTwoChannels() {
        View v = shown();
        // The guest screen is the first screen, so its back button is invisible rather than gone.
        assertEquals(View.INVISIBLE, visibility(v, R.id.iv_back));
        assertEquals("facebook", text(v.findViewById(R.id.ib_login1)).getText().toString());
        assertEquals(R.drawable.icon_twitter, image(v.findViewById(R.id.ib_login2)));
        assertEquals(VISIBLE, visibility(v, R.id.ib_login_more));
        assertEquals(GONE, visibility(v, R.id.ll_other_login_small));
        // The main button signs in as guest; buttons 1 and 2 use the first two channels of the
        // default order.
        v.findViewById(R.id.ib_login).performClick();
        v.findViewById(R.id.ib_login1).performClick();
        v.findViewById(R.id.ib_login2).performClick();
        assertEquals(List.of("guest", "facebook", "twitter"), SignInService.requests);
    }

    @Test
    public void moreScreenShowsChannelsThreeToFiveThenBackAndClose() {
        // The more button replaces the guest screen; shown() is called again so that replacement
        // runs before the check.
        shown().findViewById(R.id.ib_login_more).performClick();
        View v = shown();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof LoginMoreFragment);
        assertEquals("Other login channels", ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
        // On the more screen, buttons 1 to 3 stand for channels three to five of the default
        // order.
        v.findViewById(R.id.ib_login1).performClick();
        v.findViewById(R.id.ib_login2).performClick();
        v.findViewById(R.id.ib_login3).performClick();
        assertEquals(List.of("google", "taltator", "amazon"), SignInService.requests);

        // Back returns to the guest screen; its close button finishes the activity.
        v.findViewById(R.id.iv_back).performClick();
        shown();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof LoginGuestFragment);
        shown().findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestButtonStyleFollowsTheChannel() {
        String[] channels = {"tw", "mn", "global"};
        // Per channel: button background color, label color and icon; tw and mn share an icon and
        // differ only in background.
        int[][] styles = {{0xff4486f7, 0xffffffff, R.drawable.icon_quick_tw},
                {0xff607aae, 0xffffffff, R.drawable.icon_quick_tw}, {0xff000000, 0xffffe656, R.drawable.icon_quick}};
        for (int i = 0; i < 3; i++) {
            View ib = guest("{channel:" + channels[i] + "}").findViewById(R.id.ib_login);
            assertEquals(channels[i], styles[i][0], shape(ib));
            assertEquals(channels[i], styles[i][1], text(ib).getCurrentTextColor());
            assertEquals(channels[i], styles[i][2], image(ib));
        }
    }

    @Test
    public void otherLoginRowHiddenWithoutAUsableLoginConfig() {
        // Each config misses something: no LOGIN block, an empty DEFAULT, an empty SORT, or
        // ICON_SIZE medium; each must leave the other-login row gone.
        String[] configs = {"{channel:global}", cfg("", "google", "big"), cfg("guest", "", "big"),
                cfg("guest", "google", "medium")};
        for (String json : configs) {
            assertEquals(json, GONE, visibility(guest(json), R.id.ll_login_other));
        }
    }

    @Test
    public void bigRowHidesUnknownChannelsAndMoreUpToTwoChannels() {
        // wechat gets no button, so only google fills slot 1; slot 2 and the more button are
        // hidden.
        View v = guest(cfg("guest", "google,wechat", "big"));
        assertEquals(VISIBLE, visibility(v, R.id.ib_login1));
        assertEquals(GONE, visibility(v, R.id.ib_login2));
        assertEquals(GONE, visibility(v, R.id.ib_login_more));
    }

    @Test
    public void smallRowShowsAnIconForEachChannel() {
        // In the small row icons follow SORT order, so slot 3 shows the third entry and slots 4
        // and 5 stay gone; clicking slot 2 signs in with the second entry.
        View v = guest(cfg("guest", "amazon,twitter,taltator", "small"));
        assertEquals(GONE, visibility(v, R.id.ll_other_login_big));
        assertEquals(R.drawable.icon_taltator, image(v.findViewById(R.id.iv_login3)));
        assertEquals(GONE, visibility(v, R.id.iv_login4));
        assertEquals(GONE, visibility(v, R.id.iv_login5));
        v.findViewById(R.id.iv_login2).performClick();
        assertEquals(List.of("twitter"), SignInService.requests);
    }
}
