package uk.co.torlaza.wikipedia;

import android.app.Activity;

public class Welcome_nogold extends Activity {
}
