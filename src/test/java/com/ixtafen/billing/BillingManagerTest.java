/*
 * Each test starts from an empty purchase list, turns the debugger on and builds a plain Activity.
 * It then calls init on BillingManager's companion and drains the main looper, so the connection
 * and purchase query complete. The tests cover the GP_billing debug folder, the error codes sent
 * to a shared callback when a purchase cannot start and subscription flags that follow what the
 * store holds. They also check the subscription-management link. Purchase state is class-level on
 * BillingClient, which is why setUp clears it every time.
 */
package com.ixtafen.billing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.android.billingclient.api.BillingClient;
import com.ixtafen.debugger.DebuggerRegistry;
import com.ixtafen.debugger.item.FolderItem;
import com.ixtafen.debugger.item.SimpleItem;
import com.learn.draw.sub.PremiumCheck;
import com.learn.draw.sub.export.SubscriptionPlans;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Billing as MainActivity starts it, against the Play Billing stand-in (unpaid unless a test adds a purchase). */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Records every onError code in order, so a test can compare the whole sequence.
     */
    final List<Integer> errors = new ArrayList<>();
    /**
     * Accepts every item and ignores every event except errors, so errors are the only observable
     * outcome.
     */
    final BillingCallback callback = new BillingCallback() {
        public boolean isValid(BillingItem item) { return true; }
        public void onItemLoaded(BillingItem item) {}
        public void onError(int code) { errors.add(code); }
        public void onPurchaseSuccess(BillingItem item) {}
        public void onPurchaseRestored(BillingItem item) {}
        public void onItemConsumed(BillingItem item) {}
        public void onDisconnected() {}
        public void onSubscribeStateChanged() {}
    };
    Activity activity;

    @Before
    public void setUp() {
        // Purchases added by an earlier test would otherwise survive into this one and unlock it.
        BillingClient.clearTestPurchases();
        // The debugger is on before init so init fills the GP_billing folder the first test reads.
        DebuggerRegistry.INSTANCE.setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    void init() {
        // Idling after init lets the posted connection and purchase-query callbacks finish before
        // any assertion.
        BillingManager.Companion.init(activity, SubscriptionPlans.getPlans(), true, item -> { });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initConnectsAndFillsDebugItems() {
        init();
        FolderItem group = DebuggerRegistry.findItem("GP_billing");
        // The folder holds three leading rows, then one per plan; with 4 plans the size is 7 and
        // the loop reads items 3 to 6.
        assertEquals(3 + SubscriptionPlans.getPlans().length, group.size());
        for (int i = 3; i < group.size(); i++) {
            FolderItem plan = (FolderItem) group.get(i);
            // With no purchase in the store, every plan folder shows the same unpaid values in its
            // first two rows.
            assertEquals("未拥有", ((SimpleItem) plan.get(0)).getValue());
            assertEquals("否", ((SimpleItem) plan.get(1)).getValue());
        }
    }

    /** Before the connection is set up the caller is told to retry; after it, the store has no offer and nothing unlocks. */
    @Test
    public void buyingAPlanAnswersNotPaid() {
        // No idle follows this init, so the first launchPurchase below runs before the connection
        // is ready.
        BillingManager.Companion.init(activity, SubscriptionPlans.getPlans(), true, null);
        BillingManager manager = BillingManager.Companion.getInstance();
        assertFalse(manager.launchPurchase(activity, SubscriptionPlans.INSTANCE.getWeeklyPlan(), null, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the connection is ready but the weekly plan has no offer, so this call
        // fails too.
        assertFalse(manager.launchPurchase(activity, SubscriptionPlans.INSTANCE.getWeeklyPlan(), null, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // Order matters: the retry code from the first call, then the init-buy failure from the
        // second.
        assertEquals(List.of(R.string.billing_msg_error_try_soon, R.string.billing_msg_error_fail_init_buy), errors);
        assertFalse(BillingManager.Companion.isSubscribedEnabled());
        assertFalse(BillingManager.Companion.isVipEnabled());
    }

    /** A subscription the test puts in the store is restored at init; once it is gone, the next init takes it back. */
    @Test
    public void storedSubscriptionUnlocksUntilCleared() {
        // Added before init, so the purchase query at init finds and restores it.
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, "weekly");
        init();
        assertTrue(BillingManager.Companion.isSubscribedEnabled());
        assertTrue(BillingManager.Companion.isVipEnabled());
        assertTrue(PremiumCheck.INSTANCE.invoke());
        BillingClient.clearTestPurchases();
        // A second init against an empty store clears both flags, so the state is rebuilt on each
        // init rather than kept.
        init();
        assertFalse(BillingManager.Companion.isSubscribedEnabled());
        assertFalse(BillingManager.Companion.isVipEnabled());
    }

    @Test
    public void manageSubscriptionOpensStorePage() {
        BillingClient.addTestPurchase(BillingClient.ProductType.SUBS, "weekly");
        init();
        BillingManager.Companion.getInstance().openSubscriptionManager(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The sku is "weekly", the subscription restored at init, and the package is the app's
        // own.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName() + "&sku=weekly",
                intent.getDataString());
    }
}
