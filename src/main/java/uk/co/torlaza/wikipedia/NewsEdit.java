package uk.co.torlaza.wikipedia;

import android.app.Activity;

public class NewsEdit extends Activity {
}
