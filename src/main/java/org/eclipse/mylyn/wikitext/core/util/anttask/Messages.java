/*
 * Looks up localized text in the anttask package's resource bundle, which is read once at class
 * load; an unknown key is returned as "!key!" instead of throwing an exception.
 */
package org.eclipse.mylyn.wikitext.core.util.anttask;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	private static final String BUNDLE_NAME = "org.eclipse.mylyn.wikitext.core.util.anttask.messages"; //$NON-NLS-1$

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
