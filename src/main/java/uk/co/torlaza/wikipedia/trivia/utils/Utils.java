package uk.co.torlaza.wikipedia.trivia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Utils {

	/** The quiz Quizzes hands to PlayGame. */
	public static Quiz quiz;

	/** Opens the body of an HTTP GET of the given URL. */
	public static InputStream downloadUrl(String url) throws IOException {
		return new URL(url).openStream();
	}
}
