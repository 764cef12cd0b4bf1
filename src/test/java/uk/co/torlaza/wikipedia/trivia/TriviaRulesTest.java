/*
 * Robolectric tests of the trivia rules: config and quiz plist parsing, PlayGame's pause, end,
 * skip and restart, Result's high score, and the unlock that a paid purchase gives. Config and
 * quiz data are parsed from the bundled assets and from inline plist strings. Activities are built
 * and their views read through helpers in TriviaJobsTest (pickQuiz, holdClock, option, result,
 * text). Billing.store is a static that one test replaces, so every test depends on the @After
 * method putting the original back.
 */
package uk.co.torlaza.wikipedia.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.torlaza.wikipedia.trivia.TriviaJobsTest.holdClock;
import static uk.co.torlaza.wikipedia.trivia.TriviaJobsTest.option;
import static uk.co.torlaza.wikipedia.trivia.TriviaJobsTest.pickQuiz;
import static uk.co.torlaza.wikipedia.trivia.TriviaJobsTest.result;
import static uk.co.torlaza.wikipedia.trivia.TriviaJobsTest.text;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.Billing;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import uk.co.torlaza.wikipedia.AppTestRunner;
import uk.co.torlaza.wikipedia.PurchaseActivity;
import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.trivia.utils.ATriviaQuestion;
import uk.co.torlaza.wikipedia.trivia.utils.Config;
import uk.co.torlaza.wikipedia.trivia.utils.PListHelper;
import uk.co.torlaza.wikipedia.trivia.utils.Quiz;

/** The rules the trivia jobs rest on: plist parsing, a game's end, the high score, the unlock. */
@RunWith(AppTestRunner.class)
public class TriviaRulesTest {

    /**
     * JUnit makes a fresh instance for each test, so this holds whatever store was in place before
     * the test ran.
     */
    private final Billing.Store unpaid = Billing.store;

    @After
    public void restoreStore() {
        // Without this reset, the store that reports every sku as paid would carry into later
        // tests and unlock the game there too.
        Billing.store = unpaid;
    }

    @Test
    public void configIsReadKeyByKey() {
        Context context = RuntimeEnvironment.getApplication();
        Config bundled = PListHelper.parseConfigFile(PListHelper.readConfigFromAssets(context));
        // The bundled config asset sets these four numbers and has no quizzesUrl key, so the last
        // getter returns null.
        assertEquals(10, bundled.GetTimeToAnswer());
        assertEquals(10, bundled.GetPointsPerRemainingSecond());
        assertEquals(100, bundled.GetPointsPerCorrectAnswer());
        assertEquals(50, bundled.GetPointsPerWrongAnswer());
        assertNull(bundled.getQuizzesUrl());

        // The URL contains an escaped ampersand and timeToAnswer holds the word "ten", so one
        // plist checks both entity decoding and a non-number value.
        Config online = PListHelper.parseConfigFile("<plist><dict><key>quizzesUrl</key>"
                + "<string>https://example.org/q.plist?a=1&amp;b=2</string><key>pointsPerWrongAnswer</key>"
                + "<integer>5</integer><key>timeToAnswer</key><integer>ten</integer>"
                + "<key>pointsPerCorrectAnswer</key><integer>7</integer></dict></plist>");
        assertEquals("https://example.org/q.plist?a=1&b=2", online.getQuizzesUrl());
        assertEquals(5, online.GetPointsPerWrongAnswer());
        // A value that is no number stops the reading there.
        assertEquals(0, online.GetTimeToAnswer());
        // pointsPerCorrectAnswer comes after the bad value, so it is never read and keeps its
        // default of 0, like timeToAnswer.
        assertEquals(0, online.GetPointsPerCorrectAnswer());
    }

    @Test
    public void quizzesAreReadWithTheirQuestions() {
        ArrayList<Quiz> quizzes = PListHelper.parseQuizzesPlist(
                PListHelper.readQuizzesListFromAssets(RuntimeEnvironment.getApplication()));
        assertEquals(3, quizzes.size());
        Quiz first = quizzes.get(0);
        assertEquals("Solar System", first.getName());
        assertEquals("Planets, moons and the Sun", first.getDescription());
        assertEquals("solar_system.png", first.getImageName());
        assertEquals(4, first.getQuestions().size());
        ATriviaQuestion q = first.getQuestions().get(0);
        assertEquals("Which planet is closest to the Sun?", q.GetQuestion());
        assertEquals(4, q.GetOptions().size());
        // GetAnswer counts options from 1, so 1 is subtracted before indexing the list; here it
        // selects "Mercury".
        assertEquals("Mercury", q.GetOptions().get(q.GetAnswer() - 1));
        // Checks a value deep in the second quiz: the fourth option of its third question.
        assertEquals("Tokyo", quizzes.get(1).getQuestions().get(2).GetOptions().get(3));

        // an escaped character stays inside its text
        Quiz escaped = PListHelper.parseQuizzesPlist("<plist><quizzes><quiz><dict><key>Name</key>"
                + "<string>Strings, winds &amp; drums</string></dict><questions><question><key>Options</key>"
                + "<array><string>Black &amp; white</string><string>Red &amp; blue</string><string>Green</string>"
                + "<string>Brown</string></array></question></questions></quiz></quizzes></plist>").get(0);
        // Entities are decoded inside both the quiz name and each option string.
        assertEquals("Strings, winds & drums", escaped.getName());
        assertEquals(Arrays.asList("Black & white", "Red & blue", "Green", "Brown"),
                escaped.getQuestions().get(0).GetOptions());
    }

    @Test
    public void aNonNumericAnswerKeepsOnlyTheQuizzesBeforeIt() {
        // Template for a quiz with one question; its two %s slots take the quiz name and the text
        // of the Answer integer.
        String quiz = "<quiz><dict><key>Name</key><string>%s</string></dict><questions><question>"
                + "<key>Question</key><string>Q</string><key>Options</key><array><string>a</string>"
                + "<string>b</string><string>c</string><string>d</string></array>"
                + "<key>Answer</key><integer>%s</integer></question></questions></quiz>";
        ArrayList<Quiz> quizzes = PListHelper.parseQuizzesPlist("<plist><quizzes>"
                + String.format(quiz, "Good", "3") + String.format(quiz, "Bad", "three")
                + "</quizzes></plist>");
        // The "Bad" quiz has the answer "three", so parsing stops there and only the "Good" quiz
        // that came before it is kept.
        assertEquals(1, quizzes.size());
        assertEquals("Good", quizzes.get(0).getName());
        assertEquals(3, quizzes.get(0).getQuestions().get(0).GetAnswer());
    }

    @Test
    public void endLeavesTheGameAndReturningKeepsItsPlace() throws Exception {
        // setup() takes the activity through create, start and resume.
        ActivityController<PlayGame> controller =
                Robolectric.buildActivity(PlayGame.class, pickQuiz(1)).setup();
        PlayGame game = controller.get();
        String question = text(game, R.id.question);
        // Leaving the screen and coming back carries on with the same question.
        for (int i = 0; i < 4; i++) {
            // Four leave-and-return cycles, with holdClock applied after each one, must not move
            // the game past its first question.
            controller.pause().resume();
            holdClock(game);
        }
        // Paused, left and come back to: the clock stays stopped until Resume.
        game.findViewById(R.id.pPause).performClick();
        controller.pause().resume();
        // A null myRefreshThread means no clock thread runs while the game is paused, even after
        // the activity is resumed.
        assertNull(game.myRefreshThread);
        // The same button, clicked a second time, resumes the game.
        game.findViewById(R.id.pPause).performClick();
        holdClock(game);
        assertEquals("question 1", text(game, R.id.questionNumber));
        assertEquals(question, text(game, R.id.question));

        // While a game is still in progress, End finishes the activity with RESULT_OK.
        game.findViewById(R.id.pEnd).performClick();
        assertTrue(game.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
    }

    @Test
    public void skippingTheLastQuestionEndsTheGameAndRestartPlaysAgain() throws Exception {
        PlayGame game = Robolectric.buildActivity(PlayGame.class, pickQuiz(2)).setup().get();
        holdClock(game);
        game.findViewById(R.id.optionOne).performClick();
        // Moves the main looper past the 2-second reveal so that the next question is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The score is read before the skips; skipping adds nothing, so Result must receive this
        // same number.
        String points = text(game, R.id.pPoints);
        game.findViewById(R.id.pSkip).performClick();
        game.findViewById(R.id.pSkip).performClick();

        // Two skips after the first answer reach the end of this quiz, and Result is started for a
        // result, with the score in its "Points" extra.
        ShadowActivity.IntentForResult results = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Result.class.getName(), results.intent.getComponent().getClassName());
        assertEquals(points, String.valueOf(results.intent.getIntExtra("Points", -1)));
        // Once the game is over, Pause shows a toast instead of pausing.
        game.findViewById(R.id.pPause).performClick();
        assertEquals("Game has Ended!!", ShadowToast.getTextOfLatestToast());

        // After the game has ended, End restarts it: the label reads "End" again, the game is back
        // at question 1, and the points are 0.
        game.findViewById(R.id.pEnd).performClick();
        holdClock(game);
        assertEquals("End", text(game, R.id.pEnd));
        assertEquals("question 1", text(game, R.id.questionNumber));
        assertEquals("0", text(game, R.id.pPoints));
        for (int i = 0; i < 3; i++) {
            game.findViewById(R.id.pSkip).performClick();
        }
        results = shadowOf(game).getNextStartedActivityForResult();
        // Skipping all three questions without answering scores 0.
        assertEquals(0, results.intent.getIntExtra("Points", -1));
    }

    @Test
    public void aQuickResumeLeavesOneClockAndTheRevealTakesNoSecondTap() throws Exception {
        PlayGame game = Robolectric.buildActivity(PlayGame.class, pickQuiz(0)).setup().get();
        // Pause and Resume within a second: the thread paused in its sleep ends when it wakes.
        Thread paused = game.myRefreshThread;
        // The thread was captured before the pause, so the join below checks the old thread and
        // not one that Resume may have started.
        game.findViewById(R.id.pPause).performClick();
        game.findViewById(R.id.pPause).performClick();
        // Waits up to 3 s for the old thread to wake from its sleep and exit, so it cannot run
        // alongside the new clock.
        paused.join(3000);
        assertFalse(paused.isAlive());
        holdClock(game);

        // Taps during the 2-second reveal neither score nor draw again.
        int left = game.mySecondsLeft;
        // Two taps on the correct option and one on Skip all fall inside the reveal, so only the
        // first tap counts.
        option(game, true).performClick();
        option(game, true).performClick();
        game.findViewById(R.id.pSkip).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("question 2", text(game, R.id.questionNumber));
        // Config gives 10 points per remaining second plus 100 for a correct answer. For example,
        // with 7 seconds left the score is 7 * 10 + 100 = 170.
        assertEquals(String.valueOf(left * 10 + 100), text(game, R.id.pPoints));
    }

    @Test
    public void aTieIsANewHighScoreAndEachQuizKeepsItsOwn() {
        // The first result for Scientists stores 200 as that quiz's high score.
        result("Scientists", 200);
        Result tie = result("Scientists", 200);
        // On a new high score, the high-score line is left empty and the message goes in
        // rYourScore.
        assertEquals("", text(tie, R.id.rHighScore));
        assertEquals("With 200 points you have set a new High score!", text(tie, R.id.rYourScore));
        // World Capitals has no score of its own yet, so even 10 points is a new high score.
        Result other = result("World Capitals", 10);
        assertEquals("With 10 points you have set a new High score!", text(other, R.id.rYourScore));
        Result lower = result("Scientists", 150);
        // A lower score leaves the stored 200 in place and shows it.
        assertEquals("Highscore: 200", text(lower, R.id.rHighScore));
    }

    @Test
    public void aPaidPurchaseUnlocksAndResultNoLongerPrompts() {
        // A store that answers true for every sku, so any purchase counts as paid.
        Billing.store = sku -> true;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.purchase_buy_pro_noads_button).performClick();
        assertTrue(purchase.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());

        Result result = result("Solar System", 10);
        // Once unlocked, tapping rQuizzes on Result starts no activity, so no purchase prompt
        // appears.
        result.findViewById(R.id.rQuizzes).performClick();
        Intent next = shadowOf(result).getNextStartedActivity();
        assertNull(next);
    }
}
