package jp.telronor.lopnur.komado2.mirror.billing;

import java.util.Arrays;
import java.util.List;

/**
 * Products this app sells in-app.
 */
public final class BillingConstants {
	/** Removes the trial's time limit. */
	public static final String SKU_NO_TIME_RESTRICTION = "no_time_restriction";

	private BillingConstants() {
	}

	/**
	 * Each entry is looked up by BillingManager as an in-app product.
	 */
	public static List<String> getSkuList() {
		return Arrays.asList(SKU_NO_TIME_RESTRICTION);
	}
}
