package uk.co.torlaza.wikipedia.trivia.utils;

import java.util.ArrayList;

/**
 * Object mapping class for a trivia question.
 * 
 */
public class ATriviaQuestion {

	// The Question
	private String question;

	// The optional answers
	private ArrayList<String> options;

	// Answer index (starting from 0)
	private int answer;

	// The string representation of the selected option, "" represents time is
	// over
	private String answered;

	private boolean isThisQuestionAsked;

	/**
	 * Constructor
	 */
	public ATriviaQuestion() {
		// A new question starts unasked, with no valid answer index and no selection recorded.
		this.isThisQuestionAsked = false;
		// -1 matches no option index, so a question whose plist lacks an Answer integer can never
		// be scored correct.
		this.answer = -1;
		// The empty string already means the time ran out, so a question never answered reads the
		// same as a timeout.
		this.answered = "";
	}

	/**
	 * @return the question
	 */
	public String GetQuestion() {
		return question;
	}

	/**
	 * @param _question
	 *            the question to set
	 */
	public void SetQuestion(String _question) {
		question = _question;
	}

	/**
	 * @return the options
	 */
	public ArrayList<String> GetOptions() {
		// Returns the stored list itself, so changes made by the caller show up in this question.
		return options;
	}

	/**
	 * @param _options
	 *            the options to set
	 */
	public void SetOptions(ArrayList<String> _options) {
		options = _options;
	}

	/**
	 * @return the answer (index starts from 0)
	 */
	public int GetAnswer() {
		return answer;
	}

	/**
	 * @param _answer
	 *            the answer to set (index starts from 0)
	 */
	public void SetAnswer(int _answer) {
		answer = _answer;
	}

	/**
	 * @return the answered
	 */
	public String GetAnswered() {
		return answered;
	}

	/**
	 * @param _answered
	 *            the answered to set
	 */
	public void SetAnswered(String _answered) {
		answered = _answered;
	}

	/**
	 * @return the question has been asked
	 */
	public boolean GetIsThisQuestionAsked() {
		return isThisQuestionAsked;
	}

	/**
	 * @param _isThisQuestionAsked
	 *            the value of question asked state
	 */
	public void SetIsThisQuestionAsked(boolean _isThisQuestionAsked) {
		this.isThisQuestionAsked = _isThisQuestionAsked;
	}
}
