/*
 * Sells the unlock with one button: when Billing.purchase of SKU_UNLOCK reports success, it stores
 * unlockapp = 1, returns RESULT_OK and closes; otherwise it shows the generic error toast and
 * stays open for another try.
 */
package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.android.vending.billing.Billing;

/**
 * The upgrade screen: buying unlocks the app (unlockapp = 1: no ads, saving allowed, no prompt).
 */
public class PurchaseActivity extends Activity {

	public static final String SKU_UNLOCK = "unlock_app";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.purchase_main);
		findViewById(R.id.purchase_buy_pro_noads_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (Billing.purchase(SKU_UNLOCK)) {
					SharedPreferences.Editor editor = PreferenceManager
							.getDefaultSharedPreferences(PurchaseActivity.this).edit();
					editor.putInt("unlockapp", 1);
					// commit writes synchronously, so the flag is stored before the activity
					// finishes.
					editor.commit();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(PurchaseActivity.this, R.string.offline_error_generic,
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
