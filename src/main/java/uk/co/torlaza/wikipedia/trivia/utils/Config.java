package uk.co.torlaza.wikipedia.trivia.utils;

/**
 * Holds the game settings read from config.plist; a key missing from the file leaves its field at
 * 0, or null for the quizzes URL.
 */
public class Config {

	/**
	 * Read from an <integer> value; a non-numeric value stops parsing and leaves this at 0.
	 */
	private int timeToAnswer;
	private int pointsPerRemainingSecond;
	private int pointsPerCorrectAnswer;
	private int pointsPerWrongAnswer;
	/**
	 * The only setting filled from a <string> value rather than an <integer>.
	 */
	private String quizzesUrl;

	/**
	 * @return the timeToAnswer
	 */
	public int GetTimeToAnswer() {
		return timeToAnswer;
	}

	/**
	 * @param timeToAnswer
	 *            the timeToAnswer to set
	 */
	public void SetTimeToAnswer(int timeToAnswer) {
		this.timeToAnswer = timeToAnswer;
	}

	/**
	 * @return the pointsPerRemainingSecond
	 */
	public int GetPointsPerRemainingSecond() {
		return pointsPerRemainingSecond;
	}

	/**
	 * @param pointsPerRemainingSecond
	 *            the pointsPerRemainingSecond to set
	 */
	public void SetPointsPerRemainingSecond(int pointsPerRemainingSecond) {
		this.pointsPerRemainingSecond = pointsPerRemainingSecond;
	}

	/**
	 * @return the pointsPerCorrectAnswer
	 */
	public int GetPointsPerCorrectAnswer() {
		return pointsPerCorrectAnswer;
	}

	/**
	 * @param pointsPerCorrectAnswer
	 *            the pointsPerCorrectAnswer to set
	 */
	public void SetPointsPerCorrectAnswer(int pointsPerCorrectAnswer) {
		this.pointsPerCorrectAnswer = pointsPerCorrectAnswer;
	}

	/**
	 * @return the pointsPerWrongAnswer
	 */
	public int GetPointsPerWrongAnswer() {
		return pointsPerWrongAnswer;
	}

	/**
	 * @param pointsPerWrongAnswer
	 *            the pointsPerWrongAnswer to set
	 */
	public void SetPointsPerWrongAnswer(int pointsPerWrongAnswer) {
		this.pointsPerWrongAnswer = pointsPerWrongAnswer;
	}

	/**
	 * @return the quizzesUrl
	 */
	public String getQuizzesUrl() {
		return quizzesUrl;
	}

	/**
	 * @param quizzesUrl
	 *            the quizzesUrl to set
	 */
	public void setQuizzesUrl(String quizzesUrl) {
		this.quizzesUrl = quizzesUrl;
	}
}
