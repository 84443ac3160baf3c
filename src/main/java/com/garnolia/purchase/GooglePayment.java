/*
 * Connects a host app to Google Play Billing and reports every result back through Interaction
 * calls, using the CSBean passed in by each entry point. onInit must run first: it loads the shop
 * items into lookup maps, builds the BillingClient and starts the connection; once connected, the
 * owned in-app and subscription purchases are queried. onPayment resolves an item, makes sure the
 * client is connected, looks up the product's details and launches the purchase screen, with the
 * game order id stored on the purchase. Purchases from the update listener and from the
 * owned-purchase queries all go through processPurchases, which routes them by item kind.
 * Purchases still to be settled go to MixManager CheckOrder. Settled ones are cached for
 * getAllNonConsumable and getAllSubscriptionInfo.
 */
package com.garnolia.purchase;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garnolia.interaction.CSBean;
import com.garnolia.interaction.Interaction;
import com.garnolia.interaction.Tool;
import com.garnolia.purchase.entity.PaymentPo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide singleton reached through getInstance. All billing state lives in its instance
 * fields, which onInit fills and the billing callbacks update.
 */
public class GooglePayment {

    /**
     * Set only at the end of a successful onInit. Once set, later onInit calls return "success"
     * without rebuilding the client or the item maps. It is volatile so other threads see the
     * update.
     */
    private volatile boolean isInit = false;
    /**
     * Activity captured once when the singleton is built. It is only used for runOnUiThread in the
     * callbacks; the client builder and launchBillingFlow fetch the current activity again
     * instead.
     */
    private Activity activity;
    /**
     * Bean from the first successful onInit. Every connection outcome, including disconnects and
     * failed setups, is reported to it through Interaction.Succ; the code or status ordinal passed
     * along tells the outcomes apart.
     */
    private CSBean initBean;
    /**
     * Bean of the most recent payment that reached onBilling. The purchase listener reports non-OK
     * results to it, so a newer payment replaces the target of earlier failures.
     */
    private CSBean paymentBean;

    private static Gson gson = new Gson();

    public static GooglePayment getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Built in onInit and null before then. Every billing call in this class therefore requires
     * onInit to have run.
     */
    private BillingClient billingClient;

    /**
     * Item id to ShopItem, filled from the onInit list. onPayment resolves the requested itemId
     * here.
     */
    private Map<String, ShopItem> itemMap;
    /**
     * Google Play product id to ShopItem, used to map the SKUs on purchases and product details
     * back to items. If two items share a product id, the later one in the onInit list wins.
     */
    private Map<String, ShopItem> productIdItemMap;

    /**
     * Acknowledged non-consumable items found while processing purchases, keyed by item id.
     * Entries are only ever added; getAllNonConsumable reads this map.
     */
    private Map<String, ShopItem> oneTimeItem;
    /**
     * Receipts of acknowledged subscriptions keyed by item id. subscriptionHandler adds each
     * receipt, and querySkuDetailsAsync later fills in its product details.
     */
    private Map<String, SubsReceipt> subsReceiptMap;

    //购买响应监听器
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {

        // Gets the result of each launched billing flow. OK with a list goes to processPurchases.
        // Known error codes are logged, and then every non-OK code is reported as a failure to
        // paymentBean, including a user cancel or an already-owned item.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {

            // Returns before the failure report, so a null result never reaches paymentBean.
            if (billingResult == null) {
                Tool.LogError("onPurchasesUpdated: null BillingResult");
                return;
            }
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            Tool.Log(String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // OK with a null list is only logged; since the code is OK, no failure is sent
                    // either.
                    if (purchaseList == null) {
                        Tool.LogError("onPurchasesUpdated: null purchase list");
                    } else {
                        processPurchases(purchaseList);
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    Tool.Log("onPurchasesUpdated: User canceled the purchase");
                    break;
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    Tool.Log("onPurchasesUpdated: The user already owns this item");
                    break;
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    Tool.LogError("onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys.");
                    break;
            }

            // Checked after the switch so codes the switch does not name, such as a service
            // timeout, still reach the caller.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // paymentBean stays null until the first onBilling, so results before any payment
                // are only logged.
                if (getInstance().paymentBean != null) {
                    String paramsJson = getInstance().packPaymentFailed(responseCode, debugMessage);
                    Interaction.Fail(getInstance().paymentBean, paramsJson);
                }
            }
        }
    };

    /**
     * Runs once, when the holder class is initialised. It takes the activity that is current at
     * that moment and creates the four empty maps.
     */
    private GooglePayment() {
        activity = Tool.GetCurrAvtivity();

        itemMap = new HashMap<>();
        productIdItemMap = new HashMap<>();
        oneTimeItem = new HashMap<>();
        subsReceiptMap = new HashMap<>();
    }

    /**
     * Lazy holder: INSTANCE is created the first time getInstance touches this class, and the
     * JVM's class initialisation makes that creation happen once.
     */
    private static class Singleton {
        public static final GooglePayment INSTANCE = new GooglePayment();
    }

    /**
     * Synchronized so two concurrent first calls cannot both build a client. It returns "success"
     * as soon as the connection has started; the connection outcome arrives later through bean.
     */
    public synchronized String onInit(String jsonParams, CSBean bean) {
        Tool.Log("onInit jsonParams:%s;", jsonParams);

        Type shopItemListType = new TypeToken<List<ShopItem>>() {
        }.getType();
        // jsonParams must be a JSON array of ShopItem. It is parsed before the isInit check, so
        // repeat calls still parse their input before returning.
        List<ShopItem> shopItemList = gson.fromJson(jsonParams, shopItemListType);
        // A repeat call keeps the first item list and the first initBean; its own list and bean
        // are ignored.
        if (isInit) {
            return "success";
        }

        //未配置shopItem
        if (shopItemList.size() == 0) {
            // With an empty list, isInit stays false, so the host may call onInit again with a
            // corrected list.
            Tool.LogShowError("onInit Can not found the ShopItem, Please contact us!");
            return "failed";
        }

        // Stored before connectBilling so the connection listener has a bean to report to.
        initBean = bean;

        // Each item is registered under both its item id and its Play product id, because payments
        // arrive by item id while purchases arrive by product id.
        for (int i = 0, size = shopItemList.size(); i < size; i++) {
            ShopItem shopItem = shopItemList.get(i);
            itemMap.put(shopItem.getItemId(), shopItem);
            productIdItemMap.put(shopItem.getGooglePlayId(), shopItem);
        }

        // 初始化 GooglePlay 支付 API
        //billing client connect
        billingClient = BillingClient.newBuilder(Tool.GetCurrAvtivity())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases() // enablePendingPurchases 启用待办订单支持。对于所有支持挂起的交易类型（例如：现金类型）的项目，都必须调用此方法。
                .build();

        // Asynchronous. isInit becomes true whatever the connection outcome; onPayment retries the
        // connection if the client is not ready.
        connectBilling();

        isInit = true;
        return "success";
    }

    /**
     * Single connection attempt whose listener reports to initBean. On OK it also loads the
     * purchases already owned.
     */
    private void connectBilling() {
        //然后查询是否准备好指定从 Google Play 购买商品的 API:connection.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // Reported through Succ rather than Fail, with the DISCONNECTED status ordinal as
                // its code. Payments retry the connection later.
                Tool.LogError("connect fail and would try before buying");
                Interaction.Succ(initBean, "connect fail and would try before buying", BillingStuats.DISCONNECTED.ordinal());
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                //只有当返回Ok时, 业务才可以被启用
                switch (responseCode) {
                    // Starts both owned-purchase queries and then reports OK without waiting for
                    // them; their results arrive later through processPurchases.
                    case BillingClient.BillingResponseCode.OK:
                        Tool.Log("connect to google ok");
                        //查询当前支持的业务: 消耗型、非消耗型、订阅型
                        queryConsume(); // 查询消费
                        querySubscription(); // 查询订阅
                        Interaction.Succ(initBean, "connect to google ok", responseCode);
                        break;
                    // Reports the code to initBean, then calls MixManager QuerySubscription with a
                    // JSON array of ten freshly generated random UUID strings, for example
                    // ["<uuid1>", …, "<uuid10>"].
                    case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                        Interaction.Succ(initBean, "connect fail and would try before buying", responseCode);
                        //查询当前支持的业务: 订阅型
                        List<String> sids = new ArrayList<>();
                        for (int i = 0; i < 10; i++) {
                            sids.add(UUID.randomUUID().toString());
                        }
                        Interaction.Call("MixManager", "QuerySubscription", gson.toJson(sids));
                        break;
                    // Any other setup code is passed to initBean unchanged as the Succ code.
                    default:
                        Tool.LogError("connect fail and would try before buying code:%d;", responseCode);
                        Interaction.Succ(initBean, "connect fail and would try before buying", responseCode);
                        break;
                }
            }
        });
    }

    //Google查询商品详情
    public void querySkuDetailsAsync(String skuType, List<String> skuList) {

        // Asks Play for the details of the given products and copies each result's original JSON
        // into the matching SubsReceipt. Null arguments are logged; an empty list returns quietly
        // without a query.
        if (skuType == null || skuList == null) {
            Tool.LogShowError("querySkuDetailsAsync failed: parameter exception");
            return;
        }
        if (skuList.size() == 0) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setType(skuType)
                .setSkusList(skuList).build();
        // The answer arrives asynchronously, so callers must not expect the receipt to be updated
        // when this method returns.
        billingClient.querySkuDetailsAsync(params,
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(
                            BillingResult billingResult,
                            List<SkuDetails> skuDetailsList) {

                        if (billingResult == null || skuDetailsList == null) {
                            Tool.LogShowError("[onSkuDetailsResponse] billingResult or list is null");
                            return;
                        }
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                Tool.Log("[onSkuDetailsResponse] skuDetailsList:%s;", gson.toJson(skuDetailsList));
                                // Each SKU is mapped to a ShopItem, then to its item id, then to
                                // its receipt. The SKU must be in productIdItemMap and its receipt
                                // must already be in subsReceiptMap; subscriptionHandler puts the
                                // receipt there just before calling this method.
                                for (int i = 0, size = skuDetailsList.size(); i < size; i++) {
                                    SkuDetails skuDetails = skuDetailsList.get(i);
                                    String productId = skuDetails.getSku();
                                    ShopItem shopItem = productIdItemMap.get(productId);
                                    String itemId = shopItem.getItemId();
                                    String productDetails = skuDetails.getOriginalJson();
                                    SubsReceipt subsReceipt = subsReceiptMap.get(itemId);
                                    subsReceipt.setSkuDetails(productDetails);
                                }
                                break;
                            default:
                                Tool.LogShowError("query sub error responseCode:%d; debugMessage:%s;", responseCode, debugMessage);
                                break;
                        }
                    }
                });
    }

    /**
     * Returns a JSON object keyed by item id whose values are that same item id. For example, a
     * cached item "gem_pack" gives {"gem_pack":"gem_pack"}, and an empty cache gives {}.
     */
    public String getAllNonConsumable() {
        Tool.Log("getAllNonConsumable[START] -----");
        Map<String, String> oneTimeItemMapJson = new HashMap<>();
        for (Map.Entry<String, ShopItem> entrySet : oneTimeItem.entrySet()) {
            ShopItem shopItem = entrySet.getValue();
            String itemId = shopItem.getItemId();
            oneTimeItemMapJson.put(itemId, shopItem.getItemId());
        }
        String shopItemMapJson = gson.toJson(oneTimeItemMapJson, new TypeToken<HashMap<String, String>>() {
        }.getType());
        Tool.Log("shopItemMapJson:%s;", shopItemMapJson);
        Tool.Log("getAllNonConsumable[E N D] -----");
        return shopItemMapJson;
    }

    /**
     * Returns a JSON object from item id to that item's SubsReceipt serialised as a JSON string.
     * The values are therefore strings that hold JSON, and the host must parse them a second time.
     */
    public String getAllSubscriptionInfo() {
        Tool.Log("getAllSubscriptionInfo[START] -----");
        Map<String, String> subsReceiptMapJson = new HashMap<>();
        for (Map.Entry<String, SubsReceipt> entrySet : subsReceiptMap.entrySet()) {
            String itemId = entrySet.getKey();
            SubsReceipt subsReceipt = entrySet.getValue();
            String itemJson = gson.toJson(subsReceipt, SubsReceipt.class);
            subsReceiptMapJson.put(itemId, itemJson);
        }
        String resultJson = gson.toJson(subsReceiptMapJson, new TypeToken<HashMap<String, String>>() {
        }.getType());
        Tool.Log("subsReceiptMapJson:%s;", resultJson);
        Tool.Log("getAllSubscriptionInfo[E N D] -----");
        return resultJson;
    }

    /**
     * Starts a purchase. It parses the PaymentPo, resolves the item and then runs querySku and
     * onBilling, either at once or after reconnecting. The "success" return only means the request
     * started; the result arrives later through bean or paymentBean.
     */
    public String onPayment(final String jsonParams, final CSBean bean) {
        Tool.Log("[onPayment] jsonParams:%s;", jsonParams);
        try {
            //解析json
            PaymentPo paymentPo = gson.fromJson(jsonParams, PaymentPo.class);

            //gather data
            String itemId = paymentPo.getItemId();
            // The game order id travels as text; onBilling stores it on the purchase and
            // getGameOrderIdFromPurchase parses it back to a long.
            String gameOrderId = String.valueOf(paymentPo.getGameOrderId());

            Tool.Log("[onPayment] paymentPo:%s;", paymentPo.toString());

            // An unknown itemId yields null here, and the next line then throws inside the try,
            // which reports it as -5225.
            final ShopItem shopItem = itemMap.get(itemId);
            final String productId = shopItem.getGooglePlayId();

            // 判断GooglePlay客户端支付API是否启动成功
            if (billingClient.isReady()) {
                Tool.Log("google has connect success, goto payment!");
                querySku(gameOrderId, shopItem, productId, bean);
            } else {
                Tool.Log("google doesn’t have connect, goto try again");
                //尝试重新连接
                billingClient.startConnection(new BillingClientStateListener() {

                    @Override
                    public void onBillingServiceDisconnected() {
                        Tool.LogError("connect fail and would try before buying");
                        // -5225 is the failure code this class uses for every failure it detects
                        // itself; only msg tells these failures apart.
                        String paramsJson = GooglePayment.getInstance().packPaymentFailed(-5225, "in api onBillingSetupFinished");
                        Interaction.Fail(bean, paramsJson);
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        int responseCode = billingResult.getResponseCode();
                        //只有当返回Ok时, 业务才可以被启用
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Tool.Log("connect to google ok");
                            querySku(gameOrderId, shopItem, productId, bean);
                        }
                    }
                });
            }
            return "success";
        } catch (Exception e) {
            // Catches any exception thrown while this method runs, not only parse errors, and
            // turns it into a failure sent to bean.
            Tool.LogShowError("[onPayment] Json Resolve Error:%s;", String.valueOf(e.getMessage()));
            String paramsJson = GooglePayment.getInstance().packPaymentFailed(-5225, "Json Resolve Error");
            Interaction.Fail(bean, paramsJson);
            return "failed";
        }
    }

    //去Google PlaySku查询商品
    private void querySku(final String gameOrderId, final ShopItem shopItem, final String productId, final CSBean bean) {
        // Queries exactly one product. Consumable and non-consumable items are queried as INAPP
        // and subscriptions as SUBS.
        List<String> productIds = new ArrayList<>();
        productIds.add(productId);
        // Stays empty when the item is none of the three kinds, and the query is then sent with
        // that empty type.
        String skuType = "";
        //CONSUME or UN CONSUME
        if (shopItem.isConsume() || shopItem.isUnconsume()) {
            skuType = BillingClient.SkuType.INAPP;
            //SUBSCRIPTION TYPE
        } else if (shopItem.isSubscription()) {
            skuType = BillingClient.SkuType.SUBS;
        }
        //创建SkuDetailsParams.Builder对象,将需要查询的商品类型通过数组集合的形式传入SetSkuList中
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(productIds).setType(skuType);
        //使用querySkuDetailsAsync发起异步查询,并且创建监听实现其中的onSkuDetailsResponse方法
        billingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {

            @Override
            public void onSkuDetailsResponse(
                    BillingResult billingResult,
                    List<SkuDetails> list) {
                // On OK the returned list is searched for an exact SKU match. If none is found,
                // for example when the list is empty, the failure message includes the list size,
                // as in "not find X in google's sku; sku list:0".
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    SkuDetails realDetails = null;
                    for (int i = 0, size = list.size(); i < size; i++) {
                        SkuDetails details = list.get(i);
                        if (details.getSku().equals(productId)) {
                            realDetails = details;
                            break;
                        }
                    }
                    if (realDetails == null) {
                        Tool.LogError("not find " + productId + " in google's sku; sku list:%d", list.size());
                        String paramsJson = GooglePayment.getInstance().packPaymentFailed(-5225, "not find " + productId + " in google's sku; sku list:" + list.size());
                        Interaction.Fail(bean, paramsJson);
                        return;
                    }
                    // Only a matched SKU goes on to onBilling, which records bean as the payment
                    // bean.
                    getInstance().onBilling(gameOrderId, realDetails, bean);
                } else {
                    Tool.LogShowError("querySkuDetailsAsync return fail");
                    String paramsJson = GooglePayment.getInstance().packPaymentFailed(-5225, "querySkuDetailsAsync return fail");
                    Interaction.Fail(bean, paramsJson);
                }
            }
        });
    }

    private void onBilling(String gameOrderId, SkuDetails skuDetails, CSBean paymentBean) {
        // Set before launching so the purchase listener can report a failed flow to this bean.
        this.paymentBean = paymentBean;
        //创建一个setSkuDetails对象,并将此次的商品的skuDetails传入
        BillingFlowParams billing = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedProfileId(gameOrderId).setObfuscatedAccountId(gameOrderId).build();
        //使用launchBillingFlow发起购买.
        billingClient.launchBillingFlow(Tool.GetCurrAvtivity(), billing);
    }

    /**
     * Called by the host once a consumable order has been checked. It consumes the purchase by its
     * token and reports success to bean on the UI thread. The "success" return is immediate, and a
     * failed consume is only logged, so bean hears nothing.
     */
    public String onConfirmOrderConsume(String jsonParams, final CSBean bean) {
        Tool.Log("onConfirmOrderConsume jsonParams:%s;", jsonParams);
        //解析json
        HashMap<String, Object> paramsMap = gson.fromJson(jsonParams, new TypeToken<HashMap<String, Object>>() {
        }.getType());

        // String.valueOf turns a missing key into the text "null", which is then sent as the
        // token; orderId is used only in the log lines.
        final String purchaseToken = String.valueOf(paramsMap.get("purchaseToken"));
        final String orderId = String.valueOf(paramsMap.get("orderId"));

        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult == null) {
                    Tool.LogError("consume google item %s fail", orderId);
                } else {
                    int responseCode = billingResult.getResponseCode();
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            Tool.Log("consume google item %s success", orderId);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Interaction.Succ(bean, "success");
                                }
                            });
                            break;
                        default:
                            Tool.LogError("consume google item %s fail code:%d;", orderId, responseCode);
                            break;
                    }
                }
            }
        };
        //通过异步请求消耗商品
        billingClient.consumeAsync(consumeParams, listener);
        return "success";
    }

    /**
     * Non-consumable counterpart of onConfirmOrderConsume: it acknowledges the purchase instead of
     * consuming it, so the item stays owned. The next processPurchases run then finds it
     * acknowledged and caches it in oneTimeItem.
     */
    public String onConfirmOrderUnConsume(String jsonParams, final CSBean bean) {
        Tool.Log("onConfirmOrderUnConsume jsonParams:%s;", jsonParams);
        //解析json
        HashMap<String, Object> paramsMap = gson.fromJson(jsonParams, new TypeToken<HashMap<String, Object>>() {
        }.getType());

        // A missing key becomes the text "null" here as well.
        final String purchaseToken = String.valueOf(paramsMap.get("purchaseToken"));
        final String orderId = String.valueOf(paramsMap.get("orderId"));

        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                if (billingResult == null) {
                    Tool.LogError("unconsume google item %s fail", orderId);
                } else {
                    int responseCode = billingResult.getResponseCode();
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.OK:
                            Tool.Log("unconsume google item %s success", orderId);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Interaction.Succ(bean, "success");
                                }
                            });
                            break;
                        default:
                            Tool.LogError("unconsume google item %s fail code:%d;", orderId, responseCode);
                            break;
                    }
                }
            }
        };

        //通过异步请求确认购买
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);

        return "success";
    }

    //查询Google消费品
    private void queryConsume() {
        // Loads owned in-app purchases and passes them to processPurchases. Because of this,
        // consumables that were never consumed, and non-consumables never acknowledged, are sent
        // to CheckOrder again on each successful connection.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult == null || list == null) {
                    Tool.LogShowError("google query consume error: billingResult or list is null");
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        Tool.Log("google query consume success %s;", gson.toJson(list));
                        getInstance().processPurchases(list);
                        break;
                    default:
                        Tool.LogShowError("google query purchase error:%d %s", responseCode, billingResult.getDebugMessage());
                        break;
                }
            }
        });
    }

    //查询Google订阅品
    private void querySubscription() {
        // Loads owned subscriptions and passes them to processPurchases. It also runs after an
        // acknowledgement succeeds, and that second pass moves the newly acknowledged subscription
        // into subsReceiptMap.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult == null || list == null) {
                    Tool.LogShowError("google query subscription error: billingResult or list is null");
                    return;
                }

                int responseCode = billingResult.getResponseCode();
                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        // Serialised with an explicit list type, used only for the log line.
                        Type listType = new TypeToken<List<Purchase>>() {
                        }.getType();
                        Tool.Log("google query subscription success %s;", gson.toJson(list, listType));
                        getInstance().processPurchases(list);
                        break;
                    default:
                        Tool.LogShowError("google query subscription error:%d %s", responseCode, billingResult.getDebugMessage());
                        break;
                }
            }
        });
    }

    /**
     * Cuts the order id at its first "..". For example, "GPA.1234-5678..2" becomes
     * "GPA.1234-5678", and an id without ".." comes back unchanged.
     */
    public String toOriginalTransactionId(String orderId) {
        int index = orderId.indexOf("..");
        if (index >= 0) {
            return orderId.substring(0, index);
        }
        return orderId;
    }

    /**
     * Handles purchases from any source. Each PURCHASED purchase goes to the handler for its item
     * kind, using the first of its SKUs that maps to a ShopItem; purchases with no known SKU are
     * skipped. Purchases in any other state are only logged.
     */
    private void processPurchases(List<Purchase> purchaseList) {
        if (purchaseList == null || purchaseList.size() == 0) {
            return;
        }
        Tool.Log("ready to processPurchases with " + purchaseList.size() + " items");
        Tool.Log("ready to processPurchases purchaseList:%s;", gson.toJson(purchaseList));
        Tool.Log("ready to processPurchases itemMap:%s;", gson.toJson(itemMap));
        for (int i = 0, size = purchaseList.size(); i < size; i++) {
            Purchase purchase = purchaseList.get(i);
            List<String> skus = purchase.getSkus();
            int purchaseState = purchase.getPurchaseState();

            //the purchase has been paid
            if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                ShopItem shopItem = null;
                // With SKUs ["a","b"] where only "b" is known, "a" is logged as unmatched and "b"
                // decides the item.
                for (int n = 0, sizeSku = skus.size(); n < sizeSku; n++) {
                    String sku = skus.get(n);
                    shopItem = productIdItemMap.get(sku);
                    if (shopItem != null) {
                        break;
                    } else {
                        Tool.LogError("find no item match to sku:%s;", sku);
                    }
                }
                if (shopItem == null) {
                    continue;
                }

                Tool.Log("process shopItem:%s;", shopItem.toString());
                // An item of none of the three kinds is dropped without a log.
                if (shopItem.isConsume()) {
                    consumeHandler(purchase, shopItem);
                } else if (shopItem.isUnconsume()) {
                    unConsumeHandler(purchase, shopItem);
                } else if (shopItem.isSubscription()) {
                    subscriptionHandler(purchase, shopItem);
                }
            } else {
                // Logs the SKUs joined by "|" together with the state, for example "find
                // sub_a|sub_b| 2".
                StringBuilder findStringBuilder = new StringBuilder();
                for (int k = 0, sizeSkuK = skus.size(); k < sizeSkuK; k++) {
                    String sku = skus.get(k);
                    findStringBuilder.append(sku);
                    findStringBuilder.append("|");
                }
                Tool.Log("find %s %d", findStringBuilder.toString(), purchaseState);
            }
        }
    }

    private long getGameOrderIdFromPurchase(Purchase purchase) {
        String profileId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
        long gameOrderId = -1;
        if (profileId != null) {
            try {
                gameOrderId = Long.valueOf(profileId);
            } catch (NumberFormatException e) {
                Tool.LogShowError("find purchase with profileId " + profileId + " not long and skip");
            }
        }
        return gameOrderId;
    }

    /**
     * Consumables are only passed on when their purchase carries a positive game order id. A
     * missing, unparsable, zero or negative id skips the purchase, and the skip is logged with the
     * raw ids and JSON.
     */
    private void consumeHandler(final Purchase purchase, final ShopItem shopItem) {
        long gameOrderId = getGameOrderIdFromPurchase(purchase);
        if (0 >= gameOrderId) {
            Tool.LogShowError("ind purchase with gameOrderId is null and skip");
            Tool.LogShowError("Can not find gameOrderId profileId:%s; orderId:%s; originalJson:%s;", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), purchase.getOriginalJson());
            return;
        }
        //runOnUiThread 是在主线程中执行
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String originalJson = purchase.getOriginalJson();
                final String signature = purchase.getSignature();
                // Takes the purchase's first SKU, which can differ from the SKU processPurchases
                // used to pick shopItem.
                final String productId = purchase.getSkus().get(0);
                final String purchaseToken = purchase.getPurchaseToken();
                final String orderId = purchase.getOrderId();
                // The item type's enum ordinal is sent, so reordering that enum changes the
                // numbers the host receives.
                final int itemType = shopItem.getItemType().ordinal();
                Interaction.Call("MixManager", "CheckOrder", new HashMap<String, Object>() {
                    {
                        put("itemType", itemType);
                        put("productId", productId);
                        put("originalJson", originalJson);
                        put("signature", signature);
                        put("purchaseToken", purchaseToken);
                        put("orderId", orderId);
                    }
                });
            }
        });
    }

    /**
     * Unacknowledged non-consumables are sent to CheckOrder, to be settled through
     * onConfirmOrderUnConsume. Acknowledged ones are recorded in oneTimeItem. Unlike consumables,
     * no game order id is required.
     */
    private void unConsumeHandler(final Purchase purchase, final ShopItem shopItem) {
        if (!purchase.isAcknowledged()) {
            //runOnUiThread 是在主线程中执行
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final String originalJson = purchase.getOriginalJson();
                    final String signature = purchase.getSignature();
                    final String productId = purchase.getSkus().get(0);
                    final String purchaseToken = purchase.getPurchaseToken();
                    final String orderId = purchase.getOrderId();
                    final int itemType = shopItem.getItemType().ordinal();
                    Interaction.Call("MixManager", "CheckOrder", new HashMap<String, Object>() {
                        {
                            put("itemType", itemType);
                            put("productId", productId);
                            put("originalJson", originalJson);
                            put("signature", signature);
                            put("purchaseToken", purchaseToken);
                            put("orderId", orderId);
                        }
                    });
                }
            });
        } else {
            oneTimeItem.put(shopItem.getItemId(), shopItem);
        }
    }

    /**
     * Unacknowledged subscriptions are acknowledged here directly, with no host confirmation step;
     * on OK the subscriptions are queried again and CheckOrder is sent. Acknowledged ones get a
     * cached receipt whose product details are fetched afterwards.
     */
    private void subscriptionHandler(Purchase purchase, final ShopItem shopItem) {
        if (!purchase.isAcknowledged()) {
            // The trimmed id is used only in log lines; the CheckOrder map sends the full order id
            // read inside the UI task.
            final String orderId = toOriginalTransactionId(purchase.getOrderId());

            Tool.LogShow("ready to ackSubscription " + purchase.getPurchaseTime());

            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {

                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    if (billingResult == null) {
                        Tool.LogShowError("subscription google item %s fail", orderId);
                    } else {
                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();
                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                //runOnUiThread 是在主线程中执行
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tool.Log("ackSubscription success orderId:%s; shopItem:%s;", orderId, gson.toJson(shopItem, ShopItem.class));
                                        // Runs processPurchases again for subscriptions. This
                                        // purchase is now acknowledged, so the else branch stores
                                        // its receipt.
                                        getInstance().querySubscription();

                                        final String originalJson = purchase.getOriginalJson();
                                        final String signature = purchase.getSignature();
                                        final String productId = purchase.getSkus().get(0);
                                        final String purchaseToken = purchase.getPurchaseToken();
                                        final String orderId = purchase.getOrderId();
                                        final int itemType = shopItem.getItemType().ordinal();
                                        Interaction.Call("MixManager", "CheckOrder", new HashMap<String, Object>() {
                                            {
                                                put("itemType", itemType);
                                                put("productId", productId);
                                                put("originalJson", originalJson);
                                                put("signature", signature);
                                                put("purchaseToken", purchaseToken);
                                                put("orderId", orderId);
                                            }
                                        });
                                    }
                                });
                                break;
                            default:
                                // A failed acknowledgement is only logged; the purchase stays
                                // unacknowledged and is retried on the next subscription query.
                                Tool.LogShowError("acknowledge sub error responseCode:%d; debugMessage:%s;", responseCode, debugMessage);
                                break;
                        }
                    }
                }
            };

            //通过异步请求确认订阅
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
        } else {
            String itemId = shopItem.getItemId();
            String originalJson = purchase.getOriginalJson();
            String signature = purchase.getSignature();

            // Placeholder details "{}" until querySkuDetailsAsync replaces them, so
            // getAllSubscriptionInfo called in between shows "{}".
            SubsReceipt subsReceipt = SubsReceipt.builder()
                    .purchaseJson(originalJson)
                    .signature(signature)
                    .skuDetails("{}")
                    .build();
            // Putting the receipt first lets the details callback find it by item id; a renewal of
            // the same item replaces the previous receipt.
            subsReceiptMap.put(itemId, subsReceipt);
            List<String> skuList = new ArrayList<>();
            skuList.add(shopItem.getGooglePlayId());
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList);
        }
    }

    /**
     * Builds the failure payload by hand. For example, (-5225, "Json Resolve Error") gives
     * {"code":-5225,"msg":"Json Resolve Error"}; msg is inserted between the quotes exactly as
     * given.
     */
    private String packPaymentFailed(int code, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(String.format("\"code\":%d,", code));
        sb.append(String.format("\"msg\":\"%s\"", msg));
        sb.append("}");
        return sb.toString();
    }

}
