package com.garnolia.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garnolia.interaction.CSBean;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's start on a device without the Play Store. The tests run in name order: the empty
 * shop list comes before GooglePayment has started.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GooglePaymentUnavailableTest {

    private final CSBean bean = new CSBean("Shop", "OnSucc", "OnFail");

    @Before
    public void setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void a_emptyShopListFails() {
        assertEquals("failed", GooglePayment.getInstance().onInit("[]", bean));
        assertTrue(GooglePaymentTest.game().isEmpty());
    }

    @Test
    public void b_initWithoutPlayStoreReportsUnavailable() {
        assertEquals("success", GooglePayment.getInstance().onInit(GooglePaymentTest.ITEMS, bean));
        List<String> messages = GooglePaymentTest.game();
        assertEquals("Shop.OnSucc {\"code\":3,\"msg\":\"connect fail and would try before buying\"}", messages.get(0));
        assertTrue(messages.get(1), messages.get(1).startsWith("MixManager.QuerySubscription "));
        assertEquals(10, JsonParser.parseString(messages.get(1).substring("MixManager.QuerySubscription ".length())).getAsJsonArray().size());
    }
}
