package org.eclipse.mylyn.wikitext.core.parser.util;

/**
 * Common interface for all matchers.
 */
public interface Matcher {

	/**
	 * Get the text captured by the group.
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the text captured by the group, or <code>null</code> if no text was captured
	 */
	public String group(int groupNumber);

	/**
	 * Get the start position of the text captured by the group.
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the start position of the text captured by the group, or -1 if no text was captured
	 */
	public int start(int groupNumber);

	/**
	 * Get the end position of the text captured by the group.
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the end position of the text captured by the group, or -1 if no text was captured
	 */
	public int end(int groupNumber);

}
