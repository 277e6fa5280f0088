/*
 * Runs Google Play in-app purchases for a game and reports the results back to the game through
 * ToUnityResult. pay asks the server for an order ID and stores a SkuDatas row in the local
 * database. It then either reports a duplicate order or starts the billing flow with a
 * PurchaseInfo. confirm takes a purchase returned by billing, sends its signature and original
 * JSON to the server, and passes the purchase to BillingUtils.handlePurchase on success or after
 * repeated failures. The only shared state is the last order ID, a paying flag and the static
 * isConfirm flag.
 */
package com.norravia.sdkcall.tools.plugin.PayEvent;

import android.text.TextUtils;

import com.norravia.sdkcall.tools.api.ToUnityResult;
import com.norravia.sdkcall.tools.entity.PurchaseInfo;
import com.norravia.sdkcall.tools.entity.SkuDatas;
import com.norravia.sdkcall.tools.net.PayHttpClient;
import com.norravia.sdkcall.tools.utils.NorraViaUtils;
import com.norravia.sdkcall.tools.utils.DBUtils;
import com.norravia.sdkcall.tools.utils.LogUtil;
import com.android.billingclient.api.Purchase;

import java.util.Map;

/**
 * An enum with one constant, so INSTANCE is the single holder of orderID and isPaying.
 */
public enum GooglePayUtils {
    INSTANCE;

    private String orderID;

    /**
     * Static and only ever set to true in this file. While it is true, confirm returns at once for
     * any purchase that has no local record or is in the PURCHASED state.
     */
    public static boolean isConfirm = false;//是否已经在处理订单确认

    public void initGooglePay() {
        BillingUtils.getInstance().initBilling();
    }

    public void onDestory() {
        BillingUtils.getInstance().onDestory();
    }


    //支付
    public void pay(String sku_no, String ext, String paysite, String lan) {
        //获取订单号
        PayHttpClient.getInstance()
                .service_create_order(sku_no, ext, paysite, lan, new PayHttpClient.CreateCallback() {
                    @Override
                    public void onSuccess(String orderID, String googleStoreProductID) {
                        //保存订单号
                        setOrderID(orderID);
                        PurchaseInfo purchaseInfo = new PurchaseInfo(orderID, ext);
                        purchaseInfo.getPurchaseInfo(purchaseInfo);
                        SkuDatas skuDatas = new SkuDatas();
                        // The game's sku_no is mapped to a store product ID, and that same mapped
                        // ID is passed to purchase below.
                        skuDatas.setSkuId(NorraViaUtils.getInstance().getGoogleStoreProductID(sku_no));
                        skuDatas.setExtraData(ext);
                        skuDatas.setOrderId(orderID);
                        skuDatas.setAccessToken(NorraViaUtils.getInstance().getAccessToken());
                        // An insert result of -2 reports a duplicate with code 200280, and 1
                        // starts billing. Any other value does neither.
                        long isNotHasOrderId = DBUtils.getInstance().insertData(skuDatas);
                        if (isNotHasOrderId == -2) {//重复订单号
                            Map<String, Object> map1 = ToUnityResult.getInstance().payResult();//把支付结果返回给游戏方
                            map1.put("R_CODE", 200280);
                            map1.put("ORDERID", orderID);
                            map1.put("EXTRADATA", ext);
                            ToUnityResult.getInstance().setCallbackInfo(map1);
                        } else if (isNotHasOrderId == 1) {//不存在这条数据
                            BillingUtils.getInstance().purchase(NorraViaUtils.getInstance().getGoogleStoreProductID(sku_no), purchaseInfo);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // No R_CODE is set here, so the game gets whatever payResult supplies,
                        // plus the extra data.
                        LogUtil.e(e.getMessage());
                        Map<String, Object> map = ToUnityResult.getInstance().payResult();//把支付结果返回给游戏方
                        map.put("EXTRADATA", ext);
                        ToUnityResult.getInstance().setCallbackInfo(map);
                    }
                });
    }

    //谷歌订单确认
    public void confirm(final Purchase purchase) {

        // Only the first SKU is used. sku stays empty when the list is null, empty or starts with
        // null.
        String sku = "";
        if (purchase.getSkus() != null && purchase.getSkus().size() > 0 && purchase.getSkus().get(0) != null) {
            sku = purchase.getSkus().get(0);
        }
        if (TextUtils.isEmpty(sku) || purchase.getSkus() != null && purchase.getSkus().size() > 1) {
            LogUtil.e("confirm-skus:" + purchase.getSkus().toString());
        }
        // skuDatas is null when there is no SKU or the database returns nothing for it.
        final SkuDatas skuDatas = TextUtils.isEmpty(sku) ? null : DBUtils.getInstance().selectisData(sku);
        int purchaseState = purchase.getPurchaseState();
        // The else branch is reached only when a record exists and the state is not PURCHASED, so
        // skuDatas is non-null there.
        if (skuDatas == null || purchaseState == Purchase.PurchaseState.PURCHASED) {//未查到充值记录 或 订单状态属于已购买
            if (isConfirm) {//正在处理中
                return;
            }
            isConfirm = true;
            LogUtil.e(skuDatas == null ? "没有充值记录" : ("充值记录:" + skuDatas.toString()));
            // The developer payload is tried first, parsed as a PurchaseInfo JSON.
            String developerLoad = purchase.getDeveloperPayload();
            if (!TextUtils.isEmpty(developerLoad)) {
                try {
                    PurchaseInfo purchaseInfo = NorraViaUtils.getInstance().getGs().fromJson(developerLoad, PurchaseInfo.class);
                    PayHttpClient.getInstance().service_confirm_order(purchaseInfo.getDevelopOrderId(), purchaseInfo.getDevelopExtraData(), purchase.getSignature(), purchase.getOriginalJson(), new PayHttpClient.CCallback() {
                        @Override
                        public void onSuccess() {
                            BillingUtils.getInstance().handlePurchase(purchase);
                        }

                        @Override
                        public void onFailed() {
                            // Failure counter stored in shared preferences under the Google order
                            // ID, starting at 0. Failures one to four store 1, 2, 3 and 4. On the
                            // fifth failure it reads 4, which is greater than 3, so the purchase
                            // is handled anyway.
                            int times = (int) NorraViaUtils.getInstance().getSp().getSharedPreference(purchase.getOrderId(), 0);
                            PayHttpClient.getInstance().service_set_order_meta(purchaseInfo.getDevelopOrderId(), "订单确认失败.");
                            if (times > 3) {
                                BillingUtils.getInstance().handlePurchase(purchase);
                            } else {
                                NorraViaUtils.getInstance().getSp().put(purchase.getOrderId(), ++times);
                            }
                        }
                    });
                } catch (Exception e) {
                    // If parsing or the call throws, the raw payload string is sent as the order
                    // ID with empty extra data.
                    PayHttpClient.getInstance().service_confirm_order(developerLoad, "", purchase.getSignature(), purchase.getOriginalJson(), new PayHttpClient.CCallback() {
                        @Override
                        public void onSuccess() {
                            BillingUtils.getInstance().handlePurchase(purchase);
                        }

                        @Override
                        public void onFailed() {
                            int times = (int) NorraViaUtils.getInstance().getSp().getSharedPreference(purchase.getOrderId(), 0);
                            PayHttpClient.getInstance().service_set_order_meta(developerLoad, "订单确认失败.");
                            if (times > 3) {
                                BillingUtils.getInstance().handlePurchase(purchase);
                            } else {
                                NorraViaUtils.getInstance().getSp().put(purchase.getOrderId(), ++times);
                            }
                        }
                    });
                }
            } else if (skuDatas != null) {
                // With no payload, the order ID and extra data stored by pay are used instead.
                PayHttpClient.getInstance().service_confirm_order(skuDatas.getOrderId(), skuDatas.getExtraData(), purchase.getSignature(), purchase.getOriginalJson(), new PayHttpClient.CCallback() {
                    @Override
                    public void onSuccess() {
                        BillingUtils.getInstance().handlePurchase(purchase);
                    }

                    @Override
                    public void onFailed() {
                        int times = (int) NorraViaUtils.getInstance().getSp().getSharedPreference(purchase.getOrderId(), 0);
                        PayHttpClient.getInstance().service_set_order_meta(skuDatas.getOrderId(), "订单确认失败.");
                        if (times > 3) {
                            BillingUtils.getInstance().handlePurchase(purchase);
                        } else {
                            NorraViaUtils.getInstance().getSp().put(purchase.getOrderId(), ++times);
                        }
                    }
                });
            } else {
                // With neither a payload nor a local record, the purchase goes to handlePurchase
                // without any server confirmation.
                BillingUtils.getInstance().handlePurchase(purchase);
            }
        } else {
            // The purchase is handled first. The server order is then annotated with the state,
            // and the game is told code 200220 with that state in R_MSG.
            BillingUtils.getInstance().handlePurchase(purchase);
            //备注订单状态，该订单不是已购买状态
            PayHttpClient.getInstance().service_set_order_meta(skuDatas.getOrderId(), "Purchase state is " + purchase.getPurchaseState());
            Map<String, Object> map = ToUnityResult.getInstance().payResult();//把支付结果返回给游戏方
            map.put("R_CODE", 200220);
            map.put("R_MSG", "Purchase state is " + purchase.getPurchaseState());
            map.put("ORDERID", skuDatas.getOrderId());
            map.put("EXTRADATA", skuDatas.getExtraData());
            ToUnityResult.getInstance().setCallbackInfo(map);
        }
    }

    public String getOrderID() {
        // Returns an empty string rather than null before any order has been created.
        return TextUtils.isEmpty(orderID) ? "" : orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    /**
     * Read and written only through the accessors below.
     */
    private boolean isPaying;

    public boolean isPaying() {
        return isPaying;
    }

    public void setPaying(boolean paying) {
        isPaying = paying;
    }
}
