package wiki.encyclopedia.standalone;

import android.app.Activity;

public class PurchaseActivity_simple2 extends Activity {
}
