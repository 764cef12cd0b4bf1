/*
 * Plays the quiz screens under Robolectric. quizzes builds Quizzes and polls until its list
 * adapter is set, pickQuiz taps a row and returns the intent it started, and PlayGame is built
 * from that intent. holdClock and seconds replace the game's own timer thread with ticks the test
 * posts to the game's handler, so time passes only on the main looper's clock. option finds the
 * answer views by matching the shown question against Utils.quiz, which is set when a quiz is
 * tapped. Result and PurchaseActivity are built straight from intents to check the score texts,
 * the high score kept between results, and a refused purchase.
 */
package uk.co.torlaza.wikipedia.trivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.torlaza.wikipedia.AppTestRunner;
import uk.co.torlaza.wikipedia.PurchaseActivity;
import uk.co.torlaza.wikipedia.R;
import uk.co.torlaza.wikipedia.trivia.utils.ATriviaQuestion;
import uk.co.torlaza.wikipedia.trivia.utils.Utils;

/** Jobs 24-27: the quiz list, a game played to the end, its results and the upgrade prompt. */
@RunWith(AppTestRunner.class)
public class TriviaJobsTest {

    /** Opens the quiz list and waits for its background load. */
    static Quizzes quizzes() throws Exception {
        Quizzes quizzes = Robolectric.buildActivity(Quizzes.class).setup().get();
        ListView list = quizzes.findViewById(R.id.qListView);
        // Polls at most 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000 && list.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return quizzes;
    }

    /** Taps the quiz at position in the list and returns the intent it starts. */
    static Intent pickQuiz(int position) throws Exception {
        Quizzes quizzes = quizzes();
        shadowOf((ListView) quizzes.findViewById(R.id.qListView)).performItemClick(position);
        // The list starts the game for a result, so the for-result queue is read.
        return shadowOf(quizzes).getNextStartedActivityForResult().intent;
    }

    /**
     * Stops the game's one-second worker thread and drops the ticks it queued, so that the test
     * alone sends the seconds, on the looper's clock.
     */
    static void holdClock(PlayGame game) throws InterruptedException {
        // The thread is interrupted and joined for up to 5 s before the queued ticks are removed,
        // so it cannot post a new tick after the removal.
        game.myRefreshThread.interrupt();
        game.myRefreshThread.join(5000);
        game.myTimerViewUpdateHandler.removeMessages(PlayGame.SECONDPASSEDIDENTIFIER);
    }

    /** Lets the given number of seconds pass, one timer tick a second. */
    static void seconds(PlayGame game, int n) {
        for (int i = 1; i <= n; i++) {
            // Tick i is posted i seconds ahead and the looper is advanced n seconds, so all n
            // ticks run in order; for n = 4 they fall at 1000, 2000, 3000 and 4000 ms.
            game.myTimerViewUpdateHandler.sendEmptyMessageDelayed(PlayGame.SECONDPASSEDIDENTIFIER, i * 1000L);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(n));
    }

    /** The option view showing the right answer (right) or the first one showing a wrong one. */
    static TextView option(PlayGame game, boolean right) {
        String question = text(game, R.id.question);
        ATriviaQuestion asked = null;
        // Every question of the current quiz is searched; if two match, the last one wins.
        for (ATriviaQuestion q : Utils.quiz.getQuestions()) {
            if (q.GetQuestion().equals(question)) asked = q;
        }
        // GetAnswer is one-based: answer 1 is GetOptions().get(0).
        String answer = asked.GetOptions().get(asked.GetAnswer() - 1);
        for (int id : new int[] {R.id.optionOne, R.id.optionTwo, R.id.optionThree, R.id.optionFour}) {
            TextView v = game.findViewById(id);
            // With right false, the first option whose text differs from the answer is returned;
            // the result is null if no view qualifies.
            if (v.getText().toString().equals(answer) == right) return v;
        }
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int color(View v) {
        // Reads the solid color of the view's shape background.
        return ((GradientDrawable) v.getBackground()).getColor().getDefaultColor();
    }

    static int shapeColor(Activity a, int drawable) {
        // Reads a shape resource's color, to compare it with a view's current background.
        return ((GradientDrawable) a.getResources().getDrawable(drawable)).getColor().getDefaultColor();
    }

    static int bar(Activity a, int id) {
        // The timer bars have plain color backgrounds.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    static Result result(String title, int points) {
        Intent intent = new Intent().putExtra("Title", title).putExtra("Points", points);
        return Robolectric.buildActivity(Result.class, intent).setup().get();
    }

    static void assertAdShown(Activity a) {
        LinearLayout ads = a.findViewById(R.id.ad_layout);
        assertEquals(1, ads.getChildCount());
        // The ad layout holds one AdView that shows the text Ad.
        assertEquals("Ad", ((AdView) ads.getChildAt(0)).getText().toString());
    }

    @Test
    public void quizzesListsTheBundledQuizzesWithTheirImages() throws Exception {
        Quizzes quizzes = quizzes();
        ListView list = quizzes.findViewById(R.id.qListView);
        // The loading dialog is closed once the list is set.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertAdShown(quizzes);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"Solar System", "World Capitals", "Scientists"};
        for (int i = 0; i < names.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.rTitle)).getText().toString());
            assertFalse(((TextView) row.findViewById(R.id.rDescription)).getText().toString().isEmpty());
            ImageView image = row.findViewById(R.id.rImage);
            // Each row's image is a bitmap 64 pixels wide.
            assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        }

        shadowOf(list).performItemClick(1);
        Intent play = shadowOf(quizzes).getNextStartedActivity();
        assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
        assertEquals("World Capitals", Utils.quiz.getName());
    }

    @Test
    public void aQuizIsPlayedToTheEnd() throws Exception {
        PlayGame game = Robolectric.buildActivity(PlayGame.class, pickQuiz(0)).setup().get();
        // The clock is held at once, so no tick can change mySecondsLeft between reading it and
        // the click.
        holdClock(game);
        assertEquals("question 1", text(game, R.id.questionNumber));
        int blue = shapeColor(game, R.drawable.shape_blue_question);
        int green = shapeColor(game, R.drawable.shape_green_question);
        int red = shapeColor(game, R.drawable.shape_red_question);

        // A right answer: the seconds left times 10, plus 100; the answers are shown for 2 s.
        int left = game.mySecondsLeft;
        TextView right = option(game, true);
        TextView wrong = option(game, false);
        right.performClick();
        assertEquals(green, color(right));
        assertEquals(red, color(wrong));
        // At 1900 ms it is still question 1 and at 2000 ms it is question 2, so the answers are
        // shown for exactly 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("question 1", text(game, R.id.questionNumber));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("question 2", text(game, R.id.questionNumber));
        assertEquals(blue, color(right));
        // For example, with 10 seconds left the score is 10 * 10 + 100 = 200.
        int points = left * 10 + 100;
        assertEquals(String.valueOf(points), text(game, R.id.pPoints));

        // A wrong answer takes 50 off.
        option(game, false).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("question 3", text(game, R.id.questionNumber));
        points -= 50;
        assertEquals(String.valueOf(points), text(game, R.id.pPoints));

        // Paused: answers and skips are refused until Resume.
        game.findViewById(R.id.pPause).performClick();
        assertEquals("Resume", text(game, R.id.pPause));
        option(game, true).performClick();
        game.findViewById(R.id.pSkip).performClick();
        // Both the answer and the skip are refused, each with this toast.
        assertEquals("Game is Paused!!", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("question 3", text(game, R.id.questionNumber));
        game.findViewById(R.id.pPause).performClick();
        assertEquals("Pause", text(game, R.id.pPause));
        // The clock is held again after Resume, so that only the ticks sent by seconds count.
        holdClock(game);

        // Skip, then let the last question run out of time: the bars empty as the seconds go.
        game.findViewById(R.id.pSkip).performClick();
        assertEquals("question 4", text(game, R.id.questionNumber));
        seconds(game, 4);
        // After 4 ticks the timer shows 00:06, so each question starts at 10 s; the third bar has
        // turned #cc3232 and the fourth is white.
        assertEquals("00:06", text(game, R.id.timer));
        assertEquals(Color.parseColor("#cc3232"), bar(game, R.id.pTimerThree));
        assertEquals(Color.WHITE, bar(game, R.id.pTimerFour));
        seconds(game, 4);
        // After 8 ticks the first bar is red and the second is white.
        assertEquals(Color.RED, bar(game, R.id.pTimerOne));
        assertEquals(Color.WHITE, bar(game, R.id.pTimerTwo));
        seconds(game, 2);
        // After 10 ticks End is shown, and one more tick closes the question.
        assertEquals("End", text(game, R.id.pEnd));
        seconds(game, 1);

        // The timeout counted as the fourth answer, so the results open.
        ShadowActivity.IntentForResult results = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Result.class.getName(), results.intent.getComponent().getClassName());
        assertEquals("Solar System", results.intent.getStringExtra("Title"));
        // The points are unchanged from above, so running out of time costs nothing.
        assertEquals(points, results.intent.getIntExtra("Points", 0));
        assertEquals("Restart", text(game, R.id.pEnd));
        // A result of RESULT_OK from Result finishes the game.
        shadowOf(game).receiveResult(results.intent, Activity.RESULT_OK, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void resultShowsANewHighScoreThenALowerScoreAndOffersTheUpgrade() {
        Result first = result("Solar System", 150);
        assertAdShown(first);
        assertEquals("Solar System", text(first, R.id.rTitle));
        // With no earlier score the high score line is empty, and 150 becomes the high score.
        assertEquals("", text(first, R.id.rHighScore));
        assertEquals("With 150 points you have set a new High score!", text(first, R.id.rYourScore));
        first.findViewById(R.id.rClose).performClick();
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());

        Result second = result("Solar System", 90);
        // The 150 is kept between Result instances, so 90 is shown as a plain score under it.
        assertEquals("Highscore: 150", text(second, R.id.rHighScore));
        assertEquals("You have scored 90 points.", text(second, R.id.rYourScore));

        // While the app is locked its Quizzes button opens the upgrade screen.
        second.findViewById(R.id.rQuizzes).performClick();
        Intent upgrade = shadowOf(second).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), upgrade.getComponent().getClassName());
        // The upgrade intent carries welcome_nogold as true.
        assertTrue(upgrade.getBooleanExtra("welcome_nogold", false));
    }

    @Test
    public void aPurchaseIsRefusedByTheStore() {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class,
                new Intent().putExtra("welcome_nogold", true)).setup().get();
        assertNotNull(purchase.findViewById(R.id.purchase_price_pronoads));
        purchase.findViewById(R.id.purchase_buy_pro_noads_button).performClick();
        // The store refuses the purchase, so this toast shows, the screen stays open and unlockapp
        // stays 0.
        assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(purchase.isFinishing());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(purchase).getInt("unlockapp", 0));
    }
}
