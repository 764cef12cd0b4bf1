/*
 * Runs one timed multiple-choice round over the questions of the quiz held in Utils.quiz, with the
 * time per question and the scoring values read from a config file in the assets. onResume draws
 * the first question and starts a worker thread whose SecondCountDownRunner posts a message every
 * second to myTimerViewUpdateHandler. That handler counts the question timer down on the UI thread
 * and treats a timeout as an incorrect answer. Answer taps go through onOptionSelected, which
 * scores the answer, colours the options and draws the next question after two seconds. The skip,
 * pause and end buttons check the same three flags (isGamePaused, isGameEnded, isAnswerShown)
 * before acting. Questions are drawn at random among those not yet flagged as asked; once
 * questionsAsked reaches the total, the game ends and the Result activity is launched, and its
 * return closes this activity.
 */
package uk.co.torlaza.wikipedia.trivia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.trivia.utils.ATriviaQuestion;
import uk.co.torlaza.wikipedia.trivia.utils.Config;
import uk.co.torlaza.wikipedia.trivia.utils.PListHelper;
import uk.co.torlaza.wikipedia.trivia.utils.Quiz;
import uk.co.torlaza.wikipedia.trivia.utils.Utils;

public class PlayGame extends Activity implements View.OnClickListener{

	public Config config = null;
	public Quiz quiz = null;
	/**
	 * This is the quiz's own list, so the asked flags set on its questions are shared with
	 * Utils.quiz.
	 */
	public ArrayList<ATriviaQuestion> myListOfTriviaQuestions = null;
	
	/**
	 * Holds the question indexes in the order they were drawn, sized to the question count;
	 * indexOfsequenceOfQuestionsAsked is the next free slot and is reset to 0 by RestartGame.
	 */
	private int[] sequenceOfQuestionsAsked = null;
	int indexOfsequenceOfQuestionsAsked = 0;
	/**
	 * Index into myListOfTriviaQuestions of the question on screen, or -1 before the first draw.
	 */
	private int currentQuestionNumber = -1;
	/**
	 * Counts drawn questions, including the one on screen, so it equals totalQuestions while the
	 * last question is showing.
	 */
	private int questionsAsked = 0;
	private	int currentGameLevel = 1;
	
	/**
	 * Seconds left on the current question; it is reset to the configured time for each new
	 * question.
	 */
	protected int mySecondsLeft;
	protected int myMinutesLeft = 0;
	
	public int initialValue = 1;
	Thread myRefreshThread = null;
	private SecondCountDownRunner countDownRunner;

	private String tTime = "";
	private TextView txtPoints; 
	
	private boolean isGamePaused = false;
	private boolean isGameEnded = false;
	private boolean isAnswerShown = false;	//the 2-second reveal of an answer is on screen
	
	private int  correct = 0;
	private int incorrect = 0;
	private int skipped = 0;
	
	int totalPoints = 0;		//points earned
	int remainingTime = 0;		//remaining time of current question
	int pointsPerCorrectAnswer;
	int pointsPerWrongAnswer;
	int pointsPerRemainingSecond;
	
	//UI elements
	private TextView question;
	private TextView questionNumber;
	
	
	
	/**
	 * Used both as the Message.what code for timer ticks and as the request code for the Result
	 * activity.
	 */
	protected static final int SECONDPASSEDIDENTIFIER = 0;
	
	private TextView optionOne;
	private TextView optionTwo;
	private TextView optionThree;
	private TextView optionFour;
	
	private LinearLayout llTimerOne;
	private LinearLayout llTimerTwo;
	private LinearLayout llTimerThree;
	private LinearLayout llTimerFour;
	private LinearLayout llTimerFive;
	private TextView timer;
	
	private TextView skip;
	private TextView pause;
	private TextView end;
	
	private int totalQuestions;
	
	
	/**
	 * Only sets up views, config and listeners. The first question and the timer thread start in
	 * onResume, which runs after this. Utils.quiz must already hold a quiz, or getQuestions()
	 * throws a NullPointerException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.play);
		
		//set the relative UI elements
		txtPoints = (TextView) findViewById(R.id.pPoints);
		questionNumber = (TextView) findViewById(R.id.questionNumber);
		question = (TextView) findViewById(R.id.question);
		
		
		llTimerOne = (LinearLayout) findViewById(R.id.pTimerOne);
		llTimerTwo = (LinearLayout) findViewById(R.id.pTimerTwo);
		llTimerThree = (LinearLayout) findViewById(R.id.pTimerThree);
		llTimerFour = (LinearLayout) findViewById(R.id.pTimerFour);
		llTimerFive = (LinearLayout) findViewById(R.id.pTimerFive);
		
		optionOne = (TextView) findViewById(R.id.optionOne);
		optionTwo= (TextView) findViewById(R.id.optionTwo);
		optionThree = (TextView) findViewById(R.id.optionThree);
		optionFour = (TextView) findViewById(R.id.optionFour);
		
		timer = (TextView) findViewById(R.id.timer);
		skip = (TextView) findViewById(R.id.pSkip);
		pause = (TextView) findViewById(R.id.pPause);
		end =  (TextView) findViewById(R.id.pEnd);
		
		question.setTypeface(Typeface.SERIF);
		optionOne.setTypeface(Typeface.SERIF);
		optionTwo.setTypeface(Typeface.SERIF);
		optionThree.setTypeface(Typeface.SERIF);
		optionFour.setTypeface(Typeface.SERIF);
		
		quiz = Utils.quiz;
		
		myListOfTriviaQuestions = quiz.getQuestions();
		totalQuestions = myListOfTriviaQuestions.size();
		sequenceOfQuestionsAsked = new int[totalQuestions];
		
		//read config elements
		config = PListHelper.parseConfigFile(PListHelper.readConfigFromAssets(getApplicationContext()));
		mySecondsLeft = config.GetTimeToAnswer();
		pointsPerCorrectAnswer = config.GetPointsPerCorrectAnswer();
		pointsPerWrongAnswer = config.GetPointsPerWrongAnswer(); 
		pointsPerRemainingSecond = config.GetPointsPerRemainingSecond();
		
		optionOne.setOnClickListener(this);
		optionTwo.setOnClickListener(this);
		optionThree.setOnClickListener(this);
		optionFour.setOnClickListener(this);
		skip.setOnClickListener(this);
		pause.setOnClickListener(this);
		end.setOnClickListener(this);
	}
	
	
	/**
	 * Options are passed by their displayed text, so onOptionSelected matches the answer by text,
	 * not by position.
	 */
	@Override
	public void onClick(View v) {
		//check where the UI elements click happen
		if(v.getId() == optionOne.getId()){
			onOptionSelected(optionOne.getText().toString());
		}
		else if(v.getId() == optionTwo.getId()){
			onOptionSelected(optionTwo.getText().toString());
		}
		else if(v.getId() == optionThree.getId()){
			onOptionSelected(optionThree.getText().toString());
		}
		else if(v.getId() == optionFour.getId()){
			onOptionSelected(optionFour.getText().toString());
		}else if(v.getId() == pause.getId()){
			// Pausing only clears the runner's flag, and resuming starts a fresh runner and
			// thread. Once the game has ended, the button just shows a toast.
			if(!isGameEnded){
				if(!isGamePaused){
				  PauseGame();
				  isGamePaused = true;
				  pause.setText("Resume");
				}else{
					ResumeGame();
					pause.setText("Pause");
					isGamePaused = false;
				}
			}else{
				PausedOrEndedGameResponse();
			}
		}else if(v.getId() == end.getId()){				
			// Once the game has ended the button reads "Restart" and starts a new round.
			if(isGameEnded){
				RestartGame();
			}else{
				// Leaving before the end closes the activity without showing results.
				setResult(RESULT_OK);
				finish();
			}
		}else if(v.getId() == skip.getId()){
			// A skip is refused while the game is paused, ended or an answer is being revealed; it
			// scores no points either way.
			if(!isGamePaused && !isGameEnded && !isAnswerShown){
				// The last question is on screen, so the skip ends the round instead of drawing
				// another question.
				if(questionsAsked >= totalQuestions){
					skipped++;
					isGameEnded = true;
					EndGame();
					DisplayResults();
				}else{
					skipped++;
					// The timer and bars are reset to the full time before the next question is
					// drawn.
					mySecondsLeft = config.GetTimeToAnswer();
					UpdateTimerColors(mySecondsLeft);
					currentQuestionNumber = GenerateQuestionNumber();
					PopulateQuestion();
				}
			}else{
				PausedOrEndedGameResponse();
			}
		}
	}
	
	private void onOptionSelected(String option){
		// isAnswerShown is set first, so further taps and skips during the two-second reveal are
		// refused.
		if(!isGamePaused && !isGameEnded && !isAnswerShown){
			isAnswerShown = true;
			final Handler mHandler = new Handler();
			ATriviaQuestion tTQuestion = myListOfTriviaQuestions.get(currentQuestionNumber);
			// GetAnswer() is 1-based: an answer of 3 matches GetOptions().get(2). With 7 seconds
			// left, 10 points per second and 100 per correct answer, 7*10+100 = 170 points are
			// added.
			if(option.equals(tTQuestion.GetOptions().get(tTQuestion.GetAnswer() - 1))){
				correct++;
				remainingTime = mySecondsLeft;
				totalPoints = totalPoints + remainingTime * pointsPerRemainingSecond;
				totalPoints = totalPoints + pointsPerCorrectAnswer;
				//option correct
			}else{
				incorrect++;
				totalPoints = totalPoints - pointsPerWrongAnswer;
				//option incorrect
			}
			
			// Each option turns green if its text equals the correct option and red otherwise, so
			// options with the same text as the answer also turn green.
			if(optionOne.getText().toString().equals(tTQuestion.GetOptions().get(tTQuestion.GetAnswer() - 1))){
				optionOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green_question));
			}else{
				optionOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_question));
			}
			
			if(optionTwo.getText().toString().equals(tTQuestion.GetOptions().get(tTQuestion.GetAnswer() - 1))){
				optionTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green_question));
			}else{
				optionTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_question));
			}
			
			if(optionThree.getText().toString().equals(tTQuestion.GetOptions().get(tTQuestion.GetAnswer() - 1))){
				optionThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green_question));
			}else{
				optionThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_question));
			}
			
			if(optionFour.getText().toString().equals(tTQuestion.GetOptions().get(tTQuestion.GetAnswer() - 1))){
				optionFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_green_question));
			}else{
				optionFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_red_question));
			}
			
			mySecondsLeft = config.GetTimeToAnswer();
			UpdateTimerColors(0);
			// The Handler was created on the UI thread, so after 2000 ms this runs there. It
			// restores the blue backgrounds, resets the timer, then either ends the round or draws
			// the next question.
			mHandler.postDelayed(new Runnable() {
			     @Override
			     public void run() {
			    	isAnswerShown = false;
			    	optionOne.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_question));
					optionTwo.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_question));
					optionThree.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_question));
					optionFour.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_blue_question));
					
					mySecondsLeft = config.GetTimeToAnswer();
					UpdateTimerColors(mySecondsLeft);
					
					if(questionsAsked >= totalQuestions){
						isGameEnded = true;
						EndGame();
						DisplayResults();
					}else{
						currentQuestionNumber = GenerateQuestionNumber();
						PopulateQuestion();
					}
			     }
			}, 2000L);
		}else{
			PausedOrEndedGameResponse();
		}
	}
	
	/**
	 * The label shows questionsAsked, which already counts the current question, so the first draw
	 * reads "question 1". The points shown include every answer before this one. Each question
	 * must have at least four options.
	 */
	private void PopulateQuestion(){
		if(questionsAsked <= myListOfTriviaQuestions.size()){
			questionNumber.setText("question " + questionsAsked);
			txtPoints.setText(String.valueOf(totalPoints));
			
			question.setText(myListOfTriviaQuestions.get(currentQuestionNumber).GetQuestion());
			optionOne.setText(myListOfTriviaQuestions.get(currentQuestionNumber).GetOptions().get(0));
			optionTwo.setText(myListOfTriviaQuestions.get(currentQuestionNumber).GetOptions().get(1));
			optionThree.setText(myListOfTriviaQuestions.get(currentQuestionNumber).GetOptions().get(2));
			optionFour.setText(myListOfTriviaQuestions.get(currentQuestionNumber).GetOptions().get(3));
		}else{
			isGameEnded = true;
			EndGame();
			DisplayResults();
		}
	}
	
	/**
	 * Clears the asked flag on every question so a new round can draw each one again.
	 */
	private void RefreshQuestions(){
		//force initialize
		for(int index = 0; index < myListOfTriviaQuestions.size(); index++){
			myListOfTriviaQuestions.get(index).SetIsThisQuestionAsked(false);
		}
	}
	
	/**
	 * Picks random indexes until it finds one not yet asked, then flags it, counts it and records
	 * it in the sequence. With 10 questions and 9 asked, each try finds the last one with chance
	 * 1/10. The loop also stops once questionsAsked reaches totalQuestions, returning the last
	 * index it tried. An empty list makes nextInt(0) throw IllegalArgumentException.
	 */
	private int GenerateQuestionNumber(){
		int temp;
		boolean test;
		Random rand = new Random();
		do{
			temp = rand.nextInt(this.totalQuestions);
			test = myListOfTriviaQuestions.get(temp).GetIsThisQuestionAsked();
			if(!test){
				myListOfTriviaQuestions.get(temp).SetIsThisQuestionAsked(true);
				questionsAsked++;
				sequenceOfQuestionsAsked[indexOfsequenceOfQuestionsAsked++] = temp;
				return temp;
			}
		}while(test && questionsAsked < this.totalQuestions);
		return temp;
	}
	
	
	/**
	 * Only the even values 2 to 10 change the bars: 8 gives four green and one white, 2 gives one
	 * red. Any other value, odd ones included, leaves the bars as they were, so a countdown
	 * changes them every two seconds.
	 */
	private void UpdateTimerColors(final int secondsLeft){
		
		switch(secondsLeft){
			case 2: 
					llTimerOne.setBackgroundColor(Color.RED);
				
					llTimerTwo.setBackgroundColor(Color.WHITE);
					llTimerThree.setBackgroundColor(Color.WHITE);
					llTimerFour.setBackgroundColor(Color.WHITE);
					llTimerFive.setBackgroundColor(Color.WHITE);
					break;
			case 4: 	
					llTimerOne.setBackgroundColor(Color.RED);
					llTimerTwo.setBackgroundColor(Color.RED);
				
					llTimerThree.setBackgroundColor(Color.WHITE);
					llTimerFour.setBackgroundColor(Color.WHITE);
					llTimerFive.setBackgroundColor(Color.WHITE);
					break;
			case 6:	
					String mRGB = "#cc3232";
					llTimerOne.setBackgroundColor(Color.parseColor(mRGB));
					llTimerTwo.setBackgroundColor(Color.parseColor(mRGB));
					llTimerThree.setBackgroundColor(Color.parseColor(mRGB));
					
					llTimerFour.setBackgroundColor(Color.WHITE);
					llTimerFive.setBackgroundColor(Color.WHITE);
					break;
			case 8:	llTimerOne.setBackgroundColor(Color.GREEN);
					llTimerTwo.setBackgroundColor(Color.GREEN);
					llTimerThree.setBackgroundColor(Color.GREEN);
					llTimerFour.setBackgroundColor(Color.GREEN);
				
					llTimerFive.setBackgroundColor(Color.WHITE);
					break;
			case 10:	llTimerOne.setBackgroundColor(Color.GREEN);
						llTimerTwo.setBackgroundColor(Color.GREEN);
						llTimerThree.setBackgroundColor(Color.GREEN);
						llTimerFour.setBackgroundColor(Color.GREEN);
						llTimerFive.setBackgroundColor(Color.GREEN);
						break;
		}
	}
	
	/**
	 * Stops the runner and restores the full time and zero minutes.
	 */
	private void ResetTimer(){
		countDownRunner.stopThread();
		mySecondsLeft = config.GetTimeToAnswer();
		myMinutesLeft = 0;
	}
	
	/**
	 * Only clears the runner's flag, so its thread leaves the loop after its current one-second
	 * sleep.
	 */
	private void PauseGame(){
		countDownRunner.stopThread();
	}
	
	/**
	 * The running runner is stopped and a new one runs the new Thread: the previous thread may
	 * still be in its sleep, and would tick again alongside the new one if its runner were set
	 * running again.
	 */
	private void ResumeGame(){
		countDownRunner.stopThread();
		countDownRunner = new SecondCountDownRunner();
		//resume updating timer clock
		myRefreshThread = null;
		myRefreshThread = new Thread(countDownRunner);
		myRefreshThread.start();
	}
	
	/**
	 * Relabelling the end button "Restart" makes onClick send the next tap to RestartGame, since
	 * isGameEnded is set by every caller.
	 */
	private void EndGame(){
		countDownRunner.stopThread();
		
		currentQuestionNumber = 0;
		mySecondsLeft = 0;
		myMinutesLeft = 0;
		end.setText("Restart");
		myRefreshThread = null;
	}
	
	/**
	 * Counters, flags and the sequence index are reset before RefreshQuestions and
	 * GenerateQuestionNumber, which depend on questionsAsked and the index being 0. The new timer
	 * thread starts last, once the first question is on screen.
	 */
	private void RestartGame(){
		Log.i("PlayGame", "RestartGame");
		countDownRunner = new SecondCountDownRunner();
		
		//default settings
		correct = 0;
		incorrect = 0;
		skipped = 0;
		
		mySecondsLeft = config.GetTimeToAnswer();
		myMinutesLeft = 0;
		isGamePaused = false;
		isGameEnded = false;
		questionsAsked = 0;
		indexOfsequenceOfQuestionsAsked = 0;
		totalPoints = 0;
		remainingTime = 0;

		RefreshQuestions();
		currentQuestionNumber = GenerateQuestionNumber();
		PopulateQuestion();
		
		end.setText("End");
		myRefreshThread = null;
		myRefreshThread = new Thread(countDownRunner);
		myRefreshThread.start();
	}
	
	/**
	 * Shows a toast only when the game is paused or ended; during an answer reveal nothing is
	 * shown.
	 */
	private void PausedOrEndedGameResponse(){
		if(isGamePaused){
			Toast.makeText(PlayGame.this, "Game is Paused!!", Toast.LENGTH_SHORT).show();
		}else if(isGameEnded){
			Toast.makeText(PlayGame.this, "Game has Ended!!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Results open only if every question got exactly one outcome. For example, with 10 questions,
	 * 6 correct, 3 incorrect and 1 skipped launch Result. The request code is matched again in
	 * onActivityResult.
	 */
	private void DisplayResults(){
		Log.i("PlayGame", "DisplayResults");

		int TOTAL = correct+incorrect+skipped;
		if(TOTAL == myListOfTriviaQuestions.size()){
			Intent resultReview = new Intent(PlayGame.this, Result.class);
			resultReview.putExtra("Title", quiz.getName());
			resultReview.putExtra("Points", totalPoints);
			startActivityForResult(resultReview, SECONDPASSEDIDENTIFIER);
		}else{
			Toast.makeText(PlayGame.this, "Please complete Level for Results!!", Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.i("PlayGame", "onDestroy");
	}
	
	/**
	 * Stops the ticking when the activity leaves the foreground. Scores and the current question
	 * are kept, so onResume carries on from them.
	 */
	protected void onPause() {
		super.onPause();
		Log.i("PlayGame", "onPause");
		if(countDownRunner != null)
			countDownRunner.stopThread();
		myRefreshThread = null;
	}
	
	/**
	 * The first resume clears all asked flags and draws the first question; a later one carries on
	 * with the question on screen. A game neither paused nor ended gets a new runner and thread.
	 */
	protected void onResume() {
		super.onResume();
		Log.i("PlayGame", "onResume");
		if(questionsAsked == 0){
			RefreshQuestions();
			currentQuestionNumber = GenerateQuestionNumber();
			PopulateQuestion();
		}
		if(!isGamePaused && !isGameEnded){
			countDownRunner = new SecondCountDownRunner();
			myRefreshThread = new Thread(countDownRunner);
			myRefreshThread.start();
		}
	}
	
	/**
	 * Created as a field on the UI thread, so the worker's tick messages are handled on the main
	 * thread, where the views may be changed.
	 */
	Handler myTimerViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {

				case SECONDPASSEDIDENTIFIER:
					//update the timer digit 
	
					if(mySecondsLeft > 0 )
						mySecondsLeft--;
					else{
						mySecondsLeft = config.GetTimeToAnswer();  //reset the question timer back to it's original value
						
						incorrect++;
						if(questionsAsked >= totalQuestions){
							isGameEnded = true;
							EndGame();
							DisplayResults();
						}else{
							currentQuestionNumber = GenerateQuestionNumber();
							PopulateQuestion();
						}
					}
					
					// Formats the time as MM:SS with zero padding, e.g. 0 minutes and 7 seconds
					// gives "00:07".
					if(myMinutesLeft < 10)
						tTime = "0" + myMinutesLeft;
					else
						tTime = "" + myMinutesLeft;
					if(mySecondsLeft < 10)
						tTime = tTime + ":0" + mySecondsLeft;
					else
						tTime = tTime + ":" + mySecondsLeft;
					
					timer.setText(tTime);
					UpdateTimerColors(mySecondsLeft);
					
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	// SecondCountDownRunner
	private class SecondCountDownRunner implements Runnable {
		/**
		 * This flag is volatile so that stopThread, called on the UI thread, is seen by the worker
		 * thread.
		 */
		private volatile boolean doRun = true;

		public void run() {
			Log.i("sec..", "inside:" + doRun);
			// A tick is sent before each sleep, so the first one arrives as soon as the thread
			// starts and takes a second off the full time at once.
			while(doRun && !Thread.currentThread().isInterrupted()) {
				Message m = new Message();
				m.what = SECONDPASSEDIDENTIFIER;
				myTimerViewUpdateHandler.sendMessage(m);
				try {
					Thread.sleep(1000);			}
					catch (InterruptedException e) {
						// Setting the interrupt flag again makes the loop condition end the
						// thread.
						Thread.currentThread().interrupt();
					}
			}
		}

		public void stopThread(){
			doRun = false;
		}
		
		public void resumeThread(){
			doRun = true;
		}
		
		public void startThread(){
			doRun = true;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("PlayGame", "onActivityResult,reqC=" + String.valueOf(requestCode) + ",resC=" + String.valueOf(resultCode));
		
		switch(resultCode){
			
			// Both close this activity when the results screen returns.
			case RESULT_OK:
			case RESULT_CANCELED:
				// Only the results request closes the activity; any other request code does
				// nothing here.
				switch(requestCode){
					case SECONDPASSEDIDENTIFIER:
						Log.i("PlayGame", "restarting game");
						setResult(RESULT_OK);
						finish();
						break;
				}
		}
		
	}

}
