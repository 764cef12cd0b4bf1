/*
 * Looks up localized text for the validation package from a bundle loaded once; for an unknown key
 * it returns the key between exclamation marks, so "x" becomes "!x!", and throws nothing.
 */
package org.eclipse.mylyn.wikitext.core.validation;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

class Messages {
	private static final String BUNDLE_NAME = "org.eclipse.mylyn.wikitext.core.validation.messages"; //$NON-NLS-1$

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
