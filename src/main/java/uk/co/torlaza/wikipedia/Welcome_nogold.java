package uk.co.torlaza.wikipedia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The unlock prompt shown while the app is locked: leads to the upgrade screen or closes.
 */
public class Welcome_nogold extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_nogold);

		findViewById(R.id.purchasebutt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Welcome_nogold.this, PurchaseActivity.class));
				finish();
			}
		});

		findViewById(R.id.closebutt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
