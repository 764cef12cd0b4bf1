/*
 * Serves as the base for rules that report markup problems. A subclass supplies findProblem, which
 * finds the first problem in a subregion. findProblems calls it repeatedly, each time starting at
 * the end of the previous problem, and collects every problem in a region.
 */
package org.eclipse.mylyn.wikitext.core.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An individual validation rule that finds problems within markup content.
 * 
 *
 */
public abstract class ValidationRule {

	public ValidationRule() {
	}

	/**
	 * Searches for validation problems within a region.
	 * 
	 * <p>Using the region offset and length, iteratively call {@link #findProblem(String, int, int)}
	 * until no further problems can be found. A problem is indicated when a
	 * {@link #findProblem(String, int, int)} method returns a problem 
	 *  
	 * @param markup
	 *            the markup to search for problems
	 * @param regionOffset
	 *            the offset of the region within the markup to search for problems
	 * @param regionLength
	 *            the length of the region within the markup to search
	 * @return a list of problems found, or an empty list
	 * @see #findProblem(String, int, int)
	 */
	public List<ValidationProblem> findProblems(String markup, int regionOffset, int regionLength) {
		// A zero-length region returns an immutable empty list without calling findProblem.
		if (regionLength == 0) {
			return Collections.emptyList();
		}
		// The end is clamped to the markup, so offset 10 and length 20 on 25 characters gives an
		// end of 25.
		int end = regionOffset + regionLength;
		if (end > markup.length()) {
			end = markup.length();
		}

		List<ValidationProblem> problems = new ArrayList<ValidationProblem>();
		int offset = regionOffset;
		for (; offset < end;) {
			// The remaining length shrinks as the offset advances. For example, if a problem at 12
			// of length 3 moves the offset from 10 to 15, the next call gets 20 - 5 = 15.
			ValidationProblem problem = findProblem(markup, offset, regionLength - (offset - regionOffset));
			if (problem == null) {
				break;
			}
			problems.add(problem);
			// The search resumes just after the reported problem. A zero-length problem, or one
			// ending at or before the current offset, would repeat forever, which the check below
			// prevents.
			int newOffset = problem.getOffset() + problem.getLength();
			// stop if the search would not advance
			if (newOffset <= offset) {
				break;
			}
			offset = newOffset;
		}
		return problems;
	}

	/**
	 * Searches for the first occurrence of a validation problem within a subregion of the markup.
	 * 
	 * @param markup
	 *            the markup to search for a problem
	 * @param offset
	 *            the offset of the subregion of the markup to search for a problem
	 * @param length
	 *            the length of the subregion of the markup to search for a problem
	 * @return the first occurrence of a validation problem with the region, or {@code null} if no problem can be found
	 */
	public abstract ValidationProblem findProblem(String markup, int offset, int length);

}
