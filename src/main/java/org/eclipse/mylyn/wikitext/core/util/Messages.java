/*
 * Returns localized strings from this package's resource bundle, which is loaded once when the
 * class initializes; a missing key comes back wrapped in exclamation marks, so "foo" gives
 * "!foo!".
 */
package org.eclipse.mylyn.wikitext.core.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	private static final String BUNDLE_NAME = "org.eclipse.mylyn.wikitext.core.util.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/** unused */
	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
