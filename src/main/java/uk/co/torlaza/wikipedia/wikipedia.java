package uk.co.torlaza.wikipedia;

import android.app.Activity;

public class wikipedia extends Activity {
}
