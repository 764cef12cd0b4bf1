/*
 * Holds the groups of the most recent pattern match so that a subclass's emit() can read them
 * through the Matcher accessors. A caller stores each captured group with setGroup and the line's
 * start and end offsets with their setters, then calls emit(). The group, start and end methods
 * look up that same map by one-based index. The map is created on the first setGroup call, and
 * entries are replaced per index but never removed here.
 */
package org.eclipse.mylyn.wikitext.core.parser.markup;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.mylyn.wikitext.core.parser.util.Matcher;

/**
 * Processor for pattern-based elements.
 * <p>
 * Implementers need to override {@link #emit()}. Implementers use {@link #group(int)}, {@link #start(int)} and
 * {@link #end(int)} while emitting markup to access the recently matched text.
 */
public abstract class PatternBasedElementProcessor extends Processor implements Matcher {

	/**
	 * Maps a one-based group index to its captured text and positions; it stays null until the
	 * first setGroup call, and the lookups treat that the same as nothing captured.
	 */
	protected Map<Integer, Group> groupByIndex;

	/**
	 * The line offsets are stored and returned exactly as given, with no check that the start is
	 * not after the end.
	 */
	protected int lineStartOffset;

	protected int lineEndOffset;

	/**
	 * Emits an element to the current builder.
	 */
	public abstract void emit();

	/**
	 * Sets the text captured by the matched group
	 * 
	 * @param group
	 *            the one-based index of the group
	 * @param capturedText
	 *            the text captured by the group
	 * @param start
	 *            the start position of the text captured by the group
	 * @param end
	 *            the end position of the text captured by the group
	 */
	public void setGroup(int group, String capturedText, int start, int end) {
		if (groupByIndex == null) {
			groupByIndex = new HashMap<Integer, PatternBasedElementProcessor.Group>();
		}
		// Setting the same index again replaces the earlier group for that index.
		groupByIndex.put(group, new Group(capturedText, start, end));
	}

	public int getLineStartOffset() {
		return lineStartOffset;
	}

	public void setLineStartOffset(int lineStartOffset) {
		this.lineStartOffset = lineStartOffset;
	}

	public int getLineEndOffset() {
		return lineEndOffset;
	}

	public void setLineEndOffset(int lineEndOffset) {
		this.lineEndOffset = lineEndOffset;
	}

	/**
	 * Get the text captured by the group
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the text captured by the group, or <code>null</code> if no text was captured
	 */
	@Override
	public String group(int groupNumber) {
		// Both a missing map and a missing index give null, which matches the Matcher contract for
		// a group that captured nothing.
		String result = null;
		if (groupByIndex != null) {
			Group group = groupByIndex.get(groupNumber);
			if (group != null) {
				result = group.text;
			}
		}
		return result;
	}

	/**
	 * Get the starting position of the text captured by the group
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the start position of the text captured by the group, or -1 if no text was captured
	 */
	@Override
	public int start(int groupNumber) {
		// -1 signals that nothing was captured, both for an unset index and before any setGroup
		// call.
		int result = -1;
		if (groupByIndex != null) {
			Group group = groupByIndex.get(groupNumber);
			if (group != null) {
				result = group.start;
			}
		}
		return result;
	}

	/**
	 * Get the ending position of the text captured by the group
	 * 
	 * @param groupNumber
	 *            the one-based index of the group
	 * @return the end position of the text captured by the group, or -1 if no text was captured
	 */
	@Override
	public int end(int groupNumber) {
		int result = -1;
		if (groupByIndex != null) {
			Group group = groupByIndex.get(groupNumber);
			if (group != null) {
				result = group.end;
			}
		}
		return result;
	}

	/**
	 * Holds one captured group's text and offsets; its fields are final.
	 */
	private static class Group {

		private final String text;

		private final int start;

		private final int end;

		public Group(String text, int start, int end) {
			this.text = text;
			this.start = start;
			this.end = end;
		}

	}
}
