/*
 * Wraps a billing client for one activity. The constructor builds the client with itself as the
 * purchase-update listener and starts connecting. A successful setup queries the product details,
 * then the owned in-app purchases. Every outcome reaches the single BillingUpdatesListener:
 * product details through onBillingClientSetupFinished, purchase lists through onPurchasesUpdated,
 * and any non-OK response code through onPurchasesError. Lists from a purchase query and from a
 * finished purchase flow take the same onPurchasesUpdated path.
 */
package jp.telronor.lopnur.komado2.mirror.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Talks to the billing client: connects, looks up the products, launches purchases and reports
 * the owned purchases to its listener.
 */
public class BillingManager implements PurchasesUpdatedListener {

	public interface BillingUpdatesListener {
		void onBillingClientSetupFinished(List<ProductDetails> productDetailsList);

		/**
		 * Gets every purchase the user owns; a product missing from the list is not owned.
		 */
		void onPurchasesUpdated(List<Purchase> purchases);

		/**
		 * Gets the raw BillingResponseCode of whichever step failed: setup, product query,
		 * purchase query, flow launch or purchase update.
		 */
		void onPurchasesError(int errorCode);
	}

	private final Activity activity;
	private final BillingUpdatesListener listener;
	private final BillingClient billingClient;
	/**
	 * Set only by a successful setup and cleared on service disconnect or destroy; a failed setup
	 * leaves it false.
	 */
	private boolean initialized = false;

	/**
	 * Once connected, the details of the products in skuList go to onBillingClientSetupFinished
	 * and the owned purchases to onPurchasesUpdated.
	 */
	public BillingManager(Activity activity, final List<String> skuList, BillingUpdatesListener listener) {
		this.activity = activity;
		this.listener = listener;
		// Registering this object as the listener sends finished purchase flows to
		// onPurchasesUpdated below.
		billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// On a failed setup neither query runs, so the listener hears only the error code.
				if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode()) {
					BillingManager.this.listener.onPurchasesError(billingResult.getResponseCode());
					return;
				}
				initialized = true;
				// Both queries are asynchronous, and nothing here orders their responses, so
				// product details may arrive after the purchases.
				queryProductDetails(skuList);
				queryPurchases();
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Nothing in this class calls startConnection again, so after a disconnect the
				// flag stays false for the rest of this instance.
				initialized = false;
			}
		});
	}

	public boolean isBillingManagerInitialized() {
		return initialized;
	}

	private void queryProductDetails(List<String> skuList) {
		// Every SKU is queried as an in-app product; an empty skuList yields an empty product
		// list.
		List<QueryProductDetailsParams.Product> products = new ArrayList<>();
		for (String sku : skuList) {
			products.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(sku)
					.setProductType(BillingClient.ProductType.INAPP)
					.build());
		}
		QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
		billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
			@Override
			public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
				if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
					listener.onBillingClientSetupFinished(productDetailsList);
				} else {
					listener.onPurchasesError(billingResult.getResponseCode());
				}
			}
		});
	}

	/**
	 * Public so callers can refresh ownership; the response goes through the same
	 * onPurchasesUpdated used for finished flows.
	 */
	public void queryPurchases() {
		billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP, new PurchasesResponseListener() {
			@Override
			public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
				onPurchasesUpdated(billingResult, purchases);
			}
		});
	}

	/**
	 * A flow that cannot start is reported through onPurchasesError; its outcome comes later
	 * through onPurchasesUpdated.
	 */
	public void launchBillingFlow(ProductDetails productDetails) {
		BillingFlowParams params = BillingFlowParams.newBuilder()
				.setProductDetailsParamsList(Collections.singletonList(
						BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build()))
				.build();
		BillingResult result = billingClient.launchBillingFlow(activity, params);
		if (BillingClient.BillingResponseCode.OK != result.getResponseCode()) {
			listener.onPurchasesError(result.getResponseCode());
		}
	}

	public void destroy() {
		initialized = false;
		billingClient.endConnection();
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
			// An OK result with a null list is passed on as an empty list, so the listener never
			// gets null.
			listener.onPurchasesUpdated(purchases != null ? purchases : Collections.<Purchase>emptyList());
		} else {
			listener.onPurchasesError(billingResult.getResponseCode());
		}
	}
}
