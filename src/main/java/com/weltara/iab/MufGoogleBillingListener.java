/*
 * Base listener whose callbacks all do nothing, so a subclass overrides only the events it needs.
 * InAppPurchaseManager overrides every one of them.
 */
package com.weltara.iab;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.weltara.iab.GoogleBillingManager.GoogleBillingTag;

import java.util.List;

public class MufGoogleBillingListener {

	public void onSetupSuccess() {

	}

	public void onSetupFailed(String errorMessage) {

	}

	public void onQuerySuccess(List<ProductDetails> productsDetail) {

	}

	public void onPurchaseSuccess(Purchase purchase) {

	}

	public void onBillingServiceDisconnected() {

	}

	public void onConsumeSuccess(String purchaseToken) {

	}

	public void onAcknowledgeSuccess(String purchaseToken) {

	}

	/**
	 * errorCode carries a billing response code when MufConsumeProductListener calls this. onError
	 * carries no code.
	 */
	public void onFail(GoogleBillingTag tag, int errorCode, String errorMessage) {

	}

	public void onError(GoogleBillingTag tag, String errorMessage) {

	}

	public void onQueryPurchaseStart(boolean isSubs) {

	}

	public void onQueryPurchaseEnd(boolean isSubs) {

	}
}
