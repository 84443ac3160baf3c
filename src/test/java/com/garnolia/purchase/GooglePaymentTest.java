/*
 * Drives the GooglePayment singleton through a Robolectric app with the Play Store package
 * installed and a BillingClient whose purchases succeed or cancel by its static paid flag. Every
 * reply to the game is read back as a log entry under the tag "Unity". Tests share the one
 * singleton, so the order matters: a_ makes purchases before init and then starts it, and later
 * tests rely on that connection and on what init restored. The tests cover init, payment, consume
 * and acknowledge confirmation, restored items, subscription receipts and transaction id trimming.
 */
package com.garnolia.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsParams;
import com.garnolia.interaction.CSBean;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's calls with Google Play connected. GooglePayment is a singleton that starts once in this
 * class's JVM, so the tests run in name order: the first one starts it.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GooglePaymentTest {

    /**
     * Maps each game itemId to a Play sku, one per item type; the tests expect CONSUME, UNCONSUME
     * and SUBSCRIPTION to reach CheckOrder as itemType 0, 1 and 2.
     */
    static final String ITEMS = "[{\"itemId\":\"gem_100\",\"googlePlayId\":\"com.game.gem100\",\"itemType\":\"CONSUME\"},"
            + "{\"itemId\":\"no_ads\",\"googlePlayId\":\"com.game.noads\",\"itemType\":\"UNCONSUME\"},"
            + "{\"itemId\":\"vip\",\"googlePlayId\":\"com.game.vip\",\"itemType\":\"SUBSCRIPTION\"}]";

    /**
     * Replies go to game object "Shop", as OnSucc on success and OnFail on failure, as the
     * asserted messages show.
     */
    private final CSBean bean = new CSBean("Shop", "OnSucc", "OnFail");
    private GooglePayment payment;

    @Before
    public void setUp() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        // The Play Store is installed again before each test, because every test starts with a
        // fresh application.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
        // The activity is a static field that lasts across tests, so it is built only when it is
        // still null.
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        // e_ sets this to false, so it is reset to true before each test.
        BillingClient.paid = true;
        payment = GooglePayment.getInstance();
    }

    /**
     * What reached the game since the test began, as "gameObject.method message".
     */
    static List<String> game() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static JsonObject checkOrder() {
        List<String> messages = game();
        // Throws if nothing reached the game yet; otherwise only the newest message is checked and
        // parsed.
        String last = messages.get(messages.size() - 1);
        assertTrue(last, last.startsWith("MixManager.CheckOrder "));
        return JsonParser.parseString(last.substring("MixManager.CheckOrder ".length())).getAsJsonObject();
    }

    private String pay(String itemId) {
        return payment.onPayment("{\"itemId\":\"" + itemId + "\",\"envId\":\"1\",\"cpOrderId\":\"cp-1\",\"gameOrderId\":1001}", bean);
    }

    /**
     * Buys a sku on the player's Play account before the game starts, as an earlier session did.
     */
    private static void ownBeforeStart(String sku, boolean acknowledged) {
        final List<Purchase> bought = new ArrayList<>();
        // Uses its own client, separate from the singleton's, so the purchase exists on the
        // account before init.
        final BillingClient client = BillingClient.newBuilder(UnityPlayer.currentActivity)
                .setListener((result, purchases) -> bought.addAll(purchases)).build();
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.INAPP).setSkusList(Collections.singletonList(sku)).build(),
                (result, details) -> client.launchBillingFlow(UnityPlayer.currentActivity,
                        BillingFlowParams.newBuilder().setSkuDetails(details.get(0)).setObfuscatedProfileId("1000").build()));
        if (acknowledged) {
            // Reads bought right after launching, so this depends on the stub calling both
            // callbacks before returning.
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(bought.get(0).getPurchaseToken()).build(), result -> { });
        }
    }

    @Test
    public void a_initConnectsAndRestoresOwnedPurchases() {
        // gem100 is left unacknowledged and noads acknowledged, so init reports only gem100 for
        // checking.
        ownBeforeStart("com.game.gem100", false);
        ownBeforeStart("com.game.noads", true);

        assertEquals("success", payment.onInit(ITEMS, bean));
        List<String> messages = game();
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("MixManager.CheckOrder ") && messages.get(0).contains("\"productId\":\"com.game.gem100\""));
        // The restored order is sent before the connect reply.
        assertEquals("Shop.OnSucc {\"code\":0,\"msg\":\"connect to google ok\"}", messages.get(1));

        // A second init, even with an empty item list, succeeds without sending anything new to
        // the game.
        assertEquals("success", payment.onInit("[]", bean));
        assertEquals(messages, game());
    }

    @Test
    public void c_paidPaymentReachesCheckOrder() {
        // onPayment answers at once; the order reaches the game as the last CheckOrder message.
        assertEquals("success", pay("gem_100"));
        JsonObject order = checkOrder();
        assertEquals(0, order.get("itemType").getAsInt());
        assertEquals("com.game.gem100", order.get("productId").getAsString());
        JsonObject originalJson = JsonParser.parseString(order.get("originalJson").getAsString()).getAsJsonObject();
        assertEquals(order.get("orderId").getAsString(), originalJson.get("orderId").getAsString());
        assertEquals(order.get("purchaseToken").getAsString(), originalJson.get("purchaseToken").getAsString());
        assertEquals("1001", originalJson.get("obfuscatedProfileId").getAsString());
        assertTrue(order.has("signature"));
    }

    @Test
    public void e_unpaidPaymentFailsWithBillingCode() {
        // With the flag off, the purchase is cancelled, yet onPayment still returns "success"
        // because the failure comes through OnFail.
        BillingClient.paid = false;
        assertEquals("success", pay("gem_100"));
        assertEquals(Collections.singletonList("Shop.OnFail {\"code\":1,\"msg\":\"User canceled\"}"), game());
    }

    @Test
    public void d_unknownItemFailsAsJsonResolveError() {
        // gem_999 is not in ITEMS, so the call fails at once and reports code -5225.
        assertEquals("failed", pay("gem_999"));
        assertEquals(Collections.singletonList("Shop.OnFail {\"code\":-5225,\"msg\":\"Json Resolve Error\"}"), game());
    }

    @Test
    public void b_consumableWithoutGameOrderIsNotChecked() {
        // Without a gameOrderId, a consumable payment sends nothing to the game.
        payment.onPayment("{\"itemId\":\"gem_100\",\"envId\":\"1\",\"cpOrderId\":\"cp-1\"}", bean);
        assertTrue(game().isEmpty());
    }

    @Test
    public void f_confirmConsumeAnswersSuccessOnce() {
        pay("gem_100");
        // The CheckOrder JSON is passed back as is as the confirm request.
        String confirm = checkOrder().toString();
        payment.onConfirmOrderConsume(confirm, bean);
        assertEquals("Shop.OnSucc success", game().get(game().size() - 1));

        int count = game().size();
        // A second confirm of the same order sends nothing to the game.
        payment.onConfirmOrderConsume(confirm, bean);
        assertEquals(count, game().size());
    }

    @Test
    public void g_confirmUnConsumeAcknowledges() {
        pay("no_ads");
        JsonObject order = checkOrder();
        assertEquals(1, order.get("itemType").getAsInt());
        payment.onConfirmOrderUnConsume(order.toString(), bean);
        assertEquals("Shop.OnSucc success", game().get(game().size() - 1));
    }

    @Test
    public void h_nonConsumablesRestoredAtInit() {
        // Keys and values are both itemIds; no_ads is present because a_ restored its acknowledged
        // purchase at init.
        assertEquals("{\"no_ads\":\"no_ads\"}", payment.getAllNonConsumable());
    }

    @Test
    public void i_subscriptionIsAcknowledgedWithItsDetails() {
        pay("vip");
        JsonObject order = checkOrder();
        assertEquals(2, order.get("itemType").getAsInt());
        // Each subscription entry is keyed by itemId and holds a JSON string with purchaseJson,
        // signature and skuDetails.
        JsonObject receipt = JsonParser.parseString(JsonParser.parseString(payment.getAllSubscriptionInfo())
                .getAsJsonObject().get("vip").getAsString()).getAsJsonObject();
        assertEquals(order.get("originalJson").getAsString(), receipt.get("purchaseJson").getAsString());
        assertEquals(order.get("signature").getAsString(), receipt.get("signature").getAsString());
        assertNotEquals("{}", receipt.get("skuDetails").getAsString());
        assertEquals("com.game.vip", JsonParser.parseString(receipt.get("skuDetails").getAsString())
                .getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void j_originalTransactionIdCutsRenewalSuffix() {
        // Text from the first ".." on is dropped, and an id without it comes back unchanged.
        assertEquals("GPA.1111-2222-3333-44444", payment.toOriginalTransactionId("GPA.1111-2222-3333-44444..2"));
        assertEquals("GPA.1111-2222-3333-44444", payment.toOriginalTransactionId("GPA.1111-2222-3333-44444"));
    }
}
