/*
 * Holds one quiz as four plain fields; each getter returns what its setter last stored, or null
 * before that.
 */
package uk.co.torlaza.wikipedia.trivia.utils;

import java.util.ArrayList;

/**
 * Object mapping class for a quiz: its name, description, image and questions.
 */
public class Quiz {

	private String name;
	private String description;
	private String imageName;
	/**
	 * Held by reference, so changes made through the list getQuestions returns show in the quiz
	 * itself.
	 */
	private ArrayList<ATriviaQuestion> questions;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public ArrayList<ATriviaQuestion> getQuestions() {
		return questions;
	}

	public void setQuestions(ArrayList<ATriviaQuestion> questions) {
		this.questions = questions;
	}
}
