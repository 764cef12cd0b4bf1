package uk.co.torlaza.wikipedia;

import android.app.Activity;

public class News extends Activity {
}
