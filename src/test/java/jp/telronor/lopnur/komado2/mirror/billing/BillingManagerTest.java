/*
 * Robolectric tests of BillingManager over the BillingClient in the stubs folder, which has no
 * store. Setup callbacks are posted to the main looper, so setUp idles it to deliver product
 * details and the first purchase query. Owned purchases live in a static list shared by all
 * clients, so tearDown empties it to keep tests apart.
 */
package jp.telronor.lopnur.komado2.mirror.billing;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private final List<ProductDetails> details = new ArrayList<>();
	private final List<List<Purchase>> updates = new ArrayList<>();
	private final List<Integer> errors = new ArrayList<>();
	private BillingManager manager;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		manager = new BillingManager(activity, BillingConstants.getSkuList(), new BillingManager.BillingUpdatesListener() {
			@Override
			public void onBillingClientSetupFinished(List<ProductDetails> productDetailsList) {
				details.addAll(productDetailsList);
			}

			@Override
			public void onPurchasesUpdated(List<Purchase> purchases) {
				updates.add(purchases);
			}

			@Override
			public void onPurchasesError(int errorCode) {
				errors.add(errorCode);
			}
		});
		// Runs the posted setup, product details and purchase query callbacks before any test
		// looks at them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		manager.destroy();
		// Clears the static purchase list, or a purchase reported in one test would still be owned
		// in the next.
		BillingClient.reportPurchasesForTest();
	}

	@Test
	public void setupLooksUpTheProductAndReportsNoPurchase() {
		assertTrue(manager.isBillingManagerInitialized());
		// One product comes back, the one in BillingConstants' list.
		assertEquals(1, details.size());
		assertEquals("no_time_restriction", details.get(0).getProductId());
		// The single update is the initial purchase query, empty because nothing is owned.
		assertEquals(1, updates.size());
		assertTrue(updates.get(0).isEmpty());
	}

	@Test
	public void unpaidFlowReportsNoPurchase() {
		manager.launchBillingFlow(details.get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updates.size());
		// Launching a flow adds neither an update nor an error, since no payment completes by
		// itself.
		assertTrue(errors.isEmpty());
	}

	@Test
	public void reportedPurchaseReachesTheListenerAndLaterQueries() {
		BillingClient.reportPurchasesForTest("no_time_restriction");
		// Index 1 because index 0 is the setup query; the report reaches the listener
		// synchronously.
		assertTrue(updates.get(1).get(0).getProducts().contains("no_time_restriction"));
		manager.queryPurchases();
		shadowOf(Looper.getMainLooper()).idle();
		// A later query sees the owned purchase, giving a third update holding one purchase.
		assertEquals(1, updates.get(2).size());
	}

	@Test
	public void destroyedManagerIsNoLongerInitialized() {
		manager.destroy();
		assertFalse(manager.isBillingManagerInitialized());
		BillingClient.reportPurchasesForTest("no_time_restriction");
		// destroy ends the connection, so the report no longer reaches this manager's listener.
		assertEquals(1, updates.size());
	}
}
