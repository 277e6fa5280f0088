/*
 * Builds the result maps the SDK reports for each operation, and delivers them. Most builders
 * return a new HashMap holding a METHOD name, an R_CODE and usually an R_MSG, with default values
 * for the other keys. setCallbackInfo takes such a map and records a failed purchase. It then
 * replaces R_MSG with the text for R_CODE, adds login details, resets NorraVia.status when it
 * matches the reported method, and sends the map as JSON to the registered SDKInfoCallback or to
 * Unity. NorraVia.status is the shared state this class reads and resets.
 */
package com.norravia.sdkcall.tools.api;

import com.norravia.sdkcall.NorraVia;
import com.norravia.sdkcall.NorraViaConnect;
import com.norravia.sdkcall.NorraViaContentActivity;
import com.norravia.sdkcall.tools.entity.AiriLoginEntity;
import com.norravia.sdkcall.tools.entity.LoginCache;
import com.norravia.sdkcall.tools.net.PayHttpClient;
import com.norravia.sdkcall.tools.plugin.AppEvents.NorraViaAnalyticsPlugin;
import com.norravia.sdkcall.tools.plugin.LoginEvents.TwitterPlugin;
import com.norravia.sdkcall.tools.plugin.PayEvent.GooglePayUtils;
import com.norravia.sdkcall.tools.utils.AiriErrorUtils;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.DeviceUuidFactory;
import com.norravia.sdkcall.tools.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ToUnityResult {
    private static final ToUnityResult ourInstance = new ToUnityResult();
    public static ToUnityResult getInstance() {
        return ourInstance;
    }
    private ToUnityResult() {
    }

    /**
     * METHOD must be present and R_CODE must be an Integer, because both are used without checks;
     * the map passed in is changed in place.
     */
    public void setCallbackInfo(Map<String, Object> callBackInfo){
        LogUtil.e("NorraViaStatus:" + NorraVia.status + " == " + callBackInfo.get("METHOD") + " == " + callBackInfo.get("R_CODE"));
        if (callBackInfo.get("METHOD").equals("OnBuyNotify")) {
            // Every OnBuyNotify result clears the paying flag, whether the purchase succeeded or
            // not.
            GooglePayUtils.INSTANCE.setPaying(false);
            // A nonzero R_CODE means the purchase failed. It is reported to the order service and
            // to analytics only while status is still PAY, and the report uses the R_MSG the
            // caller supplied.
            if ((int) callBackInfo.get("R_CODE") != 0) {
                if (NorraVia.status == SDKStatus.PAY) {
                    //订单验证失败
                    PayHttpClient.getInstance().service_set_order_meta((String) callBackInfo.get("ORDERID"), (String) callBackInfo.get("R_MSG"));
                    NorraViaAnalyticsPlugin.getInstance().check_order_failed((String) callBackInfo.get("ORDERID"), "", (String) callBackInfo.get("R_MSG"));
                }
            }
        }

        // This overwrite comes after the failure report above, so that report keeps the caller's
        // message while the delivered JSON carries the text looked up from R_CODE. Any R_MSG set
        // by the builders below is replaced the same way.
        callBackInfo.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo((int) callBackInfo.get("R_CODE")));
        // Runs for every result, not only login ones.
        TwitterPlugin.getInstance().setLoging(false);
        LogUtil.e(new JSONObject(callBackInfo).toString());

        // Login details are added before resultJson is built, so BIRTH and ISNEW appear in the
        // delivered JSON. The AiriLoginEntity stored in NorraViaUtils holds the same names and
        // token that are reported.
        if (callBackInfo.get("METHOD").equals("OnLoginNotify")) {
            callBackInfo.put("BIRTH", NorraViaUtils.getInstance().getLoginResult().getBirth());
            callBackInfo.put("ISNEW", NorraViaUtils.getInstance().getSp().getSharedPreference("isNew", 0));
            AiriLoginEntity loginEntity = new AiriLoginEntity();
            loginEntity.setAccessToken((String) callBackInfo.get("ACCESS_TOKEN"));
            loginEntity.setAiriUID(NorraVia.getInstance().getAiriUid());
            // ISCAN_BIND_GUEST must be an Integer; only the value 1 turns guest binding on, and
            // any other value turns it off.
            if ((int) callBackInfo.get("ISCAN_BIND_GUEST") == 1) {
                loginEntity.setCanBindGuest(true);
            } else {
                loginEntity.setCanBindGuest(false);
            }
            loginEntity.setFacebook_username((String) callBackInfo.get("FACEBOOK_NAME"));
            loginEntity.setTwitter_username((String) callBackInfo.get("TWITTER_NAME"));
            loginEntity.setTaltator_username((String) callBackInfo.get("SDK_NAME"));
            loginEntity.setVirtual(DeviceUuidFactory.isVir());
            NorraViaUtils.getInstance().setLoginEntity(loginEntity);
        }

        JSONObject resultJson = new JSONObject(callBackInfo);
        // Each branch sets status to Others only if it still holds the state that matches this
        // METHOD. A result for one operation therefore leaves another operation's state alone; for
        // example, OnLoginNotify arriving during PAY keeps PAY.
        if (callBackInfo.get("METHOD").equals("OnBuyNotify")) {
            if (NorraVia.status == SDKStatus.PAY) {
                NorraVia.status = SDKStatus.Others;
            }
        } else if (callBackInfo.get("METHOD").equals("OnLoginNotify")) {
            if (NorraVia.status == SDKStatus.LOGIN) {
                NorraVia.status = SDKStatus.Others;
            }
        } else if (callBackInfo.get("METHOD").equals("OnLinkNotify")) {
            LogUtil.e("AmazonRsult:" + resultJson.toString());
            if (NorraVia.status == SDKStatus.LINK) {
                NorraVia.status = SDKStatus.Others;
            }
        } else if (callBackInfo.get("METHOD").equals("OnUnLinkNotify")) {
            if (NorraVia.status == SDKStatus.UNLINK) {
                NorraVia.status = SDKStatus.Others;
            }
        }

        NorraViaConnect.SDKInfoCallback mCallback = NorraVia.getInstance().getSdkInfoCallback();
        if (mCallback == null) {  //如果回调为空  则调用unity方法进行回调
            try {
                // The payload goes to the Unity object NorraViaNativeCallBack, method CallBack.
                // Errors are caught and printed so the content activity below is still finished.
                UnityTools.sendUnityMessage("NorraViaNativeCallBack", "CallBack", resultJson.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mCallback.onSuccess(resultJson.toString());
        }
        // Runs after delivery for every METHOD, whenever a content activity instance is open.
        if (NorraViaContentActivity.instance != null) {
            NorraViaContentActivity.instance.finish();
        }
    }

    /**
     * Reports init along with whether a cached login exists. ISCACHE is 1 together with the cached
     * UID, platform and display name, or 0 with none of those keys.
     */
    public Map<String, Object> initResult() {
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_VIRTUAL", DeviceUuidFactory.isVirtual());
        response_map.put("METHOD", "OnInitNotify");
        LoginCache cache = new LoginCache().getCache();
        if (cache == null) {
            response_map.put("ISCACHE", 0);
        } else {
            response_map.put("ISCACHE", 1);
            response_map.put("LOGIN_UID", cache.login_uid);
            response_map.put("LOGIN_PLATFORM", cache.login_platfrom);
            // LOGIN_NAME comes from the cache field chosen by the platform code: 3 uses
            // login_facebook, 2 login_twitter, 5 login_google, 4 login_taltator and 10
            // login_amazon. Any other code, for example 1, falls back to login_uid.
            if (cache.login_platfrom == 3) {
                response_map.put("LOGIN_NAME", cache.login_facebook);
            } else if (cache.login_platfrom == 2) {
                response_map.put("LOGIN_NAME", cache.login_twitter);
            } else if (cache.login_platfrom == 5) {
                response_map.put("LOGIN_NAME", cache.login_google);
            } else if (cache.login_platfrom == 4) {
                response_map.put("LOGIN_NAME", cache.login_taltator);
            } else if (cache.login_platfrom == 10) {
                response_map.put("LOGIN_NAME", cache.login_amazon);
            } else {
                response_map.put("LOGIN_NAME", cache.login_uid);
            }
        }
        return response_map;
    }

    /**
     * Starts from code 100100 with its message, empty names and token, KR_KMC_STATUS 2 and the UID
     * stored in shared preferences. Each key is present even when empty. A caller reporting a
     * different outcome must also change R_CODE, because setCallbackInfo derives R_MSG from it.
     */
    public Map<String, Object> loginResult(int login_platfrom) {
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_VIRTUAL", DeviceUuidFactory.isVirtual());
        response_map.put("METHOD", "OnLoginNotify");
        response_map.put("LOGIN_PLATFORM", login_platfrom);
        // setCallbackInfo casts this value to int and compares it with 1, so it must be stored as
        // an Integer.
        response_map.put("ISCAN_BIND_GUEST", NorraViaUtils.getInstance().isNewAccount());
        response_map.put("SDK_NAME", "");
        response_map.put("FACEBOOK_NAME", "");
        response_map.put("TWITTER_NAME", "");
        response_map.put("GOOGLE_EMAIL", "");
        response_map.put("ACCESS_TOKEN", "");
        response_map.put("MIGRATIONCODE", "");
        response_map.put("BIRTH", "");
        response_map.put("AMAZON_NAME", "");
        response_map.put("GOOGLE_PLAY_GAME_NAME", "");
        response_map.put("GOOGLE_PLAY_GAME_ID", "");
        response_map.put("KR_KMC_STATUS", 2);
        response_map.put("UID", NorraViaUtils.getInstance().getSp().getSharedPreference("login_uid", ""));
        response_map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100100));
        response_map.put("R_CODE", 100100);
        return response_map;
    }

    /**
     * Default migration-code result: code 100140 with empty MIGRATIONCODE and UID.
     */
    public Map<String, Object> transcodeResult() {
        Map<String, Object> map = new HashMap<>();
        map.put("METHOD", "OnMigrationCodeNotify");
        map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100140));
        map.put("R_CODE", 100140);
        map.put("MIGRATIONCODE", "");
        map.put("UID", "");
        return map;
    }

    /**
     * Default verification-code result with code 100303.
     */
    public Map<String, Object> taltatorRequestResult() {
        Map<String, Object> map = new HashMap<>();
        map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100303));
        map.put("R_CODE", 100303);
        map.put("METHOD", "OnVerificationCodeNotify");
        return map;
    }

    /**
     * Link and unlink both default to code 100112 and take LOGIN_PLATFORM from the platform
     * currently being linked in NorraViaUtils; setCallbackInfo clears LINK or UNLINK status for
     * them.
     */
    public Map<String, Object> linkResult() {
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_CODE", 100112);
        response_map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100112));
        response_map.put("SOCAIL_NAME", "");
        response_map.put("ACCESS_TOKEN", "");
        response_map.put("LOGIN_PLATFORM", NorraViaUtils.getInstance().getLinkPlatfrom());
        response_map.put("METHOD", "OnLinkNotify");
        return response_map;
    }

    /**
     * Same keys as linkResult, minus ACCESS_TOKEN, under OnUnLinkNotify.
     */
    public Map<String, Object> unlinkResult() {
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_CODE", 100112);
        response_map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100112));
        response_map.put("SOCAIL_NAME", "");
        response_map.put("METHOD", "OnUnLinkNotify");
        response_map.put("LOGIN_PLATFORM", NorraViaUtils.getInstance().getLinkPlatfrom());
        return response_map;
    }

    /**
     * R_CODE -1 comes with fixed text instead of a looked-up message; if the map passes through
     * setCallbackInfo, R_MSG becomes whatever getErrorInfo returns for -1. offer_ids starts as an
     * empty array.
     */
    public Map<String, Object> amazonResult() {
        String[] offer_ids = {};
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_CODE", -1);
        response_map.put("METHOD", "OnAmazonPrimNotify");
        response_map.put("R_MSG", "Unkonw message");
        response_map.put("offer_ids", offer_ids);
        return response_map;
    }

    /**
     * BIRTH is read from the current login result at the time the map is built.
     */
    public Map<String, Object> birthRsult() {
        Map<String, Object> response_map = new HashMap<>();
        response_map.put("R_CODE", 100170);
        response_map.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100170));
        response_map.put("METHOD", "OnSetBrithNotify");
        response_map.put("BIRTH", NorraViaUtils.getInstance().getLoginResult().getBirth());
        return response_map;
    }

    /**
     * Generic purchase result with code 200120. The overload below builds the same keys for any
     * code; for example, payResult(0) gives R_CODE 0 with the message for 0.
     */
    public Map<String, Object> payResult() {
        Map<String, Object> callBackInfo = new HashMap<>();
        callBackInfo.put("R_CODE", 200120);
        callBackInfo.put("METHOD", "OnBuyNotify");
        callBackInfo.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(200120));
        callBackInfo.put("ORDERID", "");
        callBackInfo.put("EXTRADATA", "");
        return callBackInfo;
    }

    public Map<String, Object> payResult(int responseCode) {
        Map<String, Object> callBackInfo = new HashMap<>();
        callBackInfo.put("R_CODE", responseCode);
        callBackInfo.put("METHOD", "OnBuyNotify");
        callBackInfo.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(responseCode));
        callBackInfo.put("ORDERID", "");
        callBackInfo.put("EXTRADATA", "");
        return callBackInfo;
    }

    /**
     * The delete and reborn results both default to code 100110 and differ only in METHOD.
     */
    public Map<String, Object> deleteResult() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("R_CODE", 100110);
        resultMap.put("METHOD", "OnDeleteAccountNotify");
        resultMap.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100110));
        return resultMap;
    }

    public Map<String, Object> rebornResult() {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("R_CODE", 100110);
        resultMap.put("METHOD", "OnRebornAccountNotify");
        resultMap.put("R_MSG", AiriErrorUtils.getInstance().getErrorInfo(100110));
        return resultMap;
    }

    /**
     * R_MSG holds the number 100404 rather than text; setCallbackInfo replaces it with the message
     * for R_CODE.
     */
    public Map<String, Object> shopAgreementResult(){
        Map<String,Object> resultMap = new HashMap<>();
        resultMap.put("METHOD","OnGetShopAgreementNotify");
        resultMap.put("R_CODE",100404);
        resultMap.put("R_MSG",100404);
        resultMap.put("SHOP_AGREEMENT","");
        return resultMap;
    }

    /**
     * isShow and shopAgreement are stored unchanged, with R_CODE 0.
     */
    public Map<String,Object> shopUnderAgeAgreement(int isShow,String shopAgreement){
        Map<String, Object> resultMap=new HashMap<>();
        resultMap.put("METHOD","OnGetUnderAgeAgreementNotify");
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG",0);
        resultMap.put("isSHOW",isShow);
        resultMap.put("SHOP_AGREEMENT",shopAgreement);
        return resultMap;
    }

    /**
     * This builder and the ones after it start at R_CODE 0 with R_MSG "success". Where a result
     * carries data, such as R_SKUS or RECEIVED_MSG, that field starts empty.
     */
    public Map<String,Object> queryRemoteConfigResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("METHOD","OnQueryRemotConfigNotify");
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        return resultMap;
    }

    public Map<String,Object> querySkuDetailsResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("METHOD","OnQuerySkuDetailsNotify");
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        resultMap.put("R_SKUS","");
        return resultMap;
    }

    public Map<String,Object> messageReceivedResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        resultMap.put("RECEIVED_MSG","");
        resultMap.put("METHOD","OnMessageReceivedNotify");
        return resultMap;
    }

    public Map<String,Object> surveyResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        resultMap.put("METHOD","OnUserSurveyNotify");
        return resultMap;
    }

    public Map<String,Object> certResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        resultMap.put("METHOD","OnCertNotify");
        return resultMap;
    }

    /**
     * Push results start with empty NOTIFICATION_ID and EXTRA.
     */
    public Map<String,Object> pushResult(){
        Map<String,Object> resultMap=new HashMap<>();
        resultMap.put("R_CODE",0);
        resultMap.put("R_MSG","success");
        resultMap.put("METHOD","OnPushMsgReceivedNotify");
        resultMap.put("NOTIFICATION_ID","");
        resultMap.put("EXTRA","");
        return resultMap;
    }
}
