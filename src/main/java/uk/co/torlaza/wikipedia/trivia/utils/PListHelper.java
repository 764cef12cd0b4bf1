/*
 * Reads a plist as one string, either from the app assets or downloaded from a URL, and turns that
 * string into a list of Quiz objects or a Config using an XML pull parser. The reader methods join
 * lines with no separator, so the parsers must not depend on line breaks. Both parsers work the
 * same way: the TEXT of a key element sets a boolean flag, and the TEXT of the next value element
 * is stored in whichever field that flag selects. The quiz parser also creates Quiz,
 * ATriviaQuestion and option lists on start tags and links them on end tags, so it depends on
 * elements being nested in the expected order.
 */
package uk.co.torlaza.wikipedia.trivia.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PListHelper {

	/**
	 * Reads quizzesList.plist from the assets line by line and appends each line without its line
	 * break, so "<key>\n</key>" becomes "<key></key>". If an IOException happens partway through,
	 * the text read up to that point is returned.
	 */
	public static String readQuizzesListFromAssets(Context context) {
		StringBuffer datax = new StringBuffer();
		BufferedReader fis = null;
		try {
			fis = new BufferedReader(new InputStreamReader(
					context.getAssets().open("quizzesList.plist")));
			String buffer = "";
			while ((buffer = fis.readLine()) != null)
				datax.append(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("PListHelper", "input: " + datax.toString());
		return datax.toString();
	}
	
	/**
	 * Works like the asset reader but reads the stream from Utils.downloadUrl. If the download or
	 * the read fails, it returns whatever was read before the failure, which may be an empty
	 * string.
	 */
	public static String readQuizzesListFromUrl(String url) {
		StringBuffer datax = new StringBuffer();
		BufferedReader in = null;
		InputStream stream = null;
		try {
			stream = Utils.downloadUrl(url);
			in = new BufferedReader(new InputStreamReader(stream));
			String buffer = "";
			while ((buffer = in.readLine()) != null)
				datax.append(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Either may still be null when the download failed
				if (in != null)
					in.close();
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("[DOWNLOADED PLIST]: ", datax.toString());
		return datax.toString();
	}

	/**
	 * Same reading loop as readQuizzesListFromAssets, applied to config.plist.
	 */
	public static String readConfigFromAssets(Context context) {
		StringBuffer datax = new StringBuffer();
		BufferedReader fis = null;
		try {
			fis = new BufferedReader(new InputStreamReader(
					context.getAssets().open("config.plist")));
			String buffer = "";
			while ((buffer = fis.readLine()) != null)
				datax.append(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.i("PListHelper", "input: " + datax.toString());
		return datax.toString();
	}

	/**
	 * Builds the quizzes in one pass over the events, keeping the current quiz, question and
	 * options list in local variables that later end tags attach to their parents.
	 */
	public static ArrayList<Quiz> parseQuizzesPlist(String _data) {
		ArrayList<Quiz> resultQuizzes = null;
		try {
			boolean done = false;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(_data));

			Quiz quiz = null;
			ATriviaQuestion question = null;

			// A freshly set parser reports START_DOCUMENT as its first event.
			int eventType = xmlPullParser.getEventType();
			String currentTag = null;
			ArrayList<Quiz> quizzes = new ArrayList<Quiz>();
			ArrayList<ATriviaQuestion> triviaQuestions = null;
			ArrayList<String> options = null;
			// Flags remembering which <key> the next value element belongs to
			boolean isKeyQuestions = false, isKeyOptions = false, isKeyQuestion = false, isKeyAnswer = false;
			// These quiz-level flags are checked on every TEXT event, whether or not it falls
			// inside questions.
			boolean isKeyName = false, isKeyDescription = false, isKeyImageName = false;
			// The inner catch sets done, so the first event that throws ends parsing and the
			// quizzes completed so far are still returned.
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				try {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						Log.i("PlistParser", "xmlpullparser:start document");
						currentTag = "";
						break;

					case XmlPullParser.END_DOCUMENT:
						Log.i("PlistParser", "xmlpullparser:end document");
						break;

					case XmlPullParser.START_TAG:
						currentTag = xmlPullParser.getName();
						// Only quiz, questions, question and array create new containers; any
						// other tag just records its name so the TEXT case knows which element the
						// text belongs to.
						if (currentTag.equals("quiz"))
							quiz = new Quiz();
						else if (currentTag.equals("questions")) {
							triviaQuestions = new ArrayList<ATriviaQuestion>();
							isKeyQuestions = true;
						} else if (currentTag.equals("question")) {
							question = new ATriviaQuestion();
						} else if (currentTag.equals("array")) {
							// Every array starts a new options list, but the list is only attached
							// to the question at its end tag when the preceding key was Options.
							options = new ArrayList<String>();
						}
						break;

					case XmlPullParser.END_TAG:
						currentTag = xmlPullParser.getName();
						if (currentTag.equals("quiz")) {
							quizzes.add(quiz);
						} else if (currentTag.equals("questions")) {
							quiz.setQuestions(triviaQuestions);
							isKeyQuestions = false;
						} else if (currentTag.equals("question")) {
							triviaQuestions.add(question);
						} else if (currentTag.equals("array") && isKeyOptions) {
							isKeyOptions = false;
							question.SetOptions(options);
						}
						// Clearing the tag stops whitespace text between elements from being read
						// as the content of a key or string element.
						currentTag = "";
						break;

					case XmlPullParser.TEXT:
						String value = xmlPullParser.getText();
						// Inside questions, the text of a key element chooses the target and the
						// next value fills it; for example, Question followed by a string "Q?"
						// sets isKeyQuestion and then calls SetQuestion("Q?").
						if (isKeyQuestions) {
							if (currentTag.equals("key")) {
								if (value.equals("Question"))
									isKeyQuestion = true;
								else if (value.equals("Options"))
									isKeyOptions = true;
								else if (value.equals("Answer"))
									isKeyAnswer = true;
							} else if (currentTag.equals("string")) {
								if (isKeyQuestion) {
									question.SetQuestion(value);
								} else if (isKeyOptions) {
									options.add(value);
								}
								// isKeyOptions is left set here, so each string inside the options
								// array is appended to the list until the array closes.
								isKeyQuestion = false;
							} else if (currentTag.equals("integer")) {
								if (isKeyAnswer) {
									// Integer.valueOf throws on text that is not a number, and the
									// catch below then stops the whole parse.
									question.SetAnswer(Integer.valueOf(value));
								}
								isKeyAnswer = false;
							}
						}
						// Because this block runs after the question block, a Name, Description or
						// ImageName key sets the matching field of the current quiz wherever the
						// key appears.
						if (currentTag.equals("key")) {
							if (value.equals("Name"))
								isKeyName = true;
							else if (value.equals("Description"))
								isKeyDescription = true;
							else if (value.equals("ImageName"))
								isKeyImageName = true;
						} else if (currentTag.equals("string")) {
							if (isKeyName)
								quiz.setName(value);
							else if (isKeyDescription)
								quiz.setDescription(value);
							else if (isKeyImageName)
								quiz.setImageName(value);
							isKeyName = false;
							isKeyDescription = false;
							isKeyImageName = false;
						}
						break;
					}
					// next joins text and entities such as &amp; into one TEXT event and skips
					// comments.
					eventType = xmlPullParser.next();
				} catch (Exception e) {
					Log.i("PListHelper",
							"Parsing exception with message->" + e.getMessage());
					done = true;
				}
			}
			// Reached only when creating the parser and running the loop raised no exception
			// outside the inner catch.
			resultQuizzes = quizzes;
		} catch (Exception e) {
			Log.i("PListHelper",
					"Parsing exception with message->" + e.getMessage());
		}
		Log.i("PListHelper", "quizzes size: "+ resultQuizzes.size());
		return resultQuizzes;
	}

	/**
	 * Fills a single Config from flat key/value pairs: timeToAnswer and the three points values
	 * are read from integer elements, and quizzesUrl from a string element.
	 */
	public static Config parseConfigFile(String _data) {
		Config config = null;
		try {
			boolean done = false;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(new StringReader(_data));
			int eventType = xmlPullParser.getEventType();
			String currentTag = null;
			// Created before parsing begins, so any key missing from the file leaves its field at
			// 0 or null.
			config = new Config();
			boolean isKeyTimeToAnswer = false, isKeyPointsPerRemainingSecond = false, isKeyPointsPerCorrectAnswer = false, isKeyPointsPerWrongAnswer = false, isKeyQuizzesUrl = false;
			while (eventType != XmlPullParser.END_DOCUMENT && !done) {
				try {
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						Log.i("PlistParser", "xmlpullparser:start document");
						currentTag = "";
						break;

					case XmlPullParser.END_DOCUMENT:
						Log.i("PlistParser", "xmlpullparser:end document");
						break;

					case XmlPullParser.START_TAG:
						currentTag = xmlPullParser.getName();
						if (currentTag.equals("dict")) {
							
						}
						break;

					case XmlPullParser.END_TAG:
						currentTag = xmlPullParser.getName();
						if (currentTag.equals("dict")) {
							
						}
						currentTag = "";
						break;

					case XmlPullParser.TEXT:
						String value = xmlPullParser.getText();
						if (currentTag.equals("key")) {
							if (value.equals("timeToAnswer"))
								isKeyTimeToAnswer = true;
							else if (value.equals("pointsPerRemainingSecond"))
								isKeyPointsPerRemainingSecond = true;
							else if (value.equals("pointsPerCorrectAnswer"))
								isKeyPointsPerCorrectAnswer = true;
							else if (value.equals("pointsPerWrongAnswer"))
								isKeyPointsPerWrongAnswer = true;
							else if (value.equals("quizzesUrl"))
								isKeyQuizzesUrl = true;
						} else if (currentTag.equals("integer")) {
							if (isKeyTimeToAnswer)
								config.SetTimeToAnswer(Integer.valueOf(value));
							else if (isKeyPointsPerRemainingSecond)
								config.SetPointsPerRemainingSecond(Integer.valueOf(value));
							else if (isKeyPointsPerCorrectAnswer)
								config.SetPointsPerCorrectAnswer(Integer.valueOf(value));
							else if (isKeyPointsPerWrongAnswer)
								config.SetPointsPerWrongAnswer(Integer.valueOf(value));
							// All integer flags are cleared after any integer value, so each value
							// applies only to the key right before it.
							isKeyTimeToAnswer = false;
							isKeyPointsPerRemainingSecond = false;
							isKeyPointsPerCorrectAnswer = false;
							isKeyPointsPerWrongAnswer = false;
						} else if (currentTag.equals("string")) {
							if(isKeyQuizzesUrl)
								config.setQuizzesUrl(value);
							isKeyQuizzesUrl = false;
						}
						break;
					}
					eventType = xmlPullParser.next();
				} catch (Exception e) {
					Log.i("PListHelper",
							"Parsing exception with message->" + e.getMessage());
					done = true;
				}
			}
		} catch (Exception e) {
			Log.i("PListHelper",
					"Parsing exception with message->" + e.getMessage());
		}
		return config;
	}

}
