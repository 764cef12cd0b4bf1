/*
 * Checks, one part at a time, the behaviour the job tests depend on. The parts are reading,
 * redirecting and storing articles through WikiDBHandler; Wiki2HtmlTransformer's cleaning steps
 * and its HTML output; the status codes of the internal wiki table; PreferenceHandler's credits;
 * the suggestion and wiki content providers; the online API's XML; and zipped single articles.
 * Tests that need wiki content call wiki() first, which installs the served en wiki and points
 * dBProvider_wikinews at it.
 */
package wiki.encyclopedia.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.mylyn.internal.wikitext.mediawiki.core.validation.CommentValidationRule;
import org.eclipse.mylyn.wikitext.core.validation.ValidationProblem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.torlaza.wikipedia.AppTestRunner;

/** The rules the offline jobs rest on. */
@RunWith(AppTestRunner.class)
public class OfflineRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test, because wiki() downloads its file from these servers.
	 */
	@Before
	public void servers() {
		replacement.Servers.start();
	}

	/** The served 200_en wiki, opened by dBProvider_wikinews. */
	private void wiki() throws Exception {
		OfflineWikis.installEn(app);
		// The provider must be connected to the file before any WikiDBHandler call, because those
		// calls read through it.
		OfflineWikis.connect(app, "200_en.wiki");
	}

	@Test
	public void wikiDbHandlerFollowsRedirectsInflatesAndKeepsHistory() throws Exception {
		wiki();
		WikiDBHandler wh = new WikiDBHandler(app);
		// "einstein" matches the redirect page "Einstein" (id 2), and the redirect leads to Albert
		// Einstein. getArticle() returns the text inflated in full.
		wh.retrieveArticleByTitle("einstein");
		assertTrue(wh.isArticleInDb());
		assertEquals("Albert Einstein", wh.getTitle());
		assertTrue(wh.getArticle().startsWith("'''Albert Einstein''' (1879–1955)"));
		assertTrue(wh.getArticle().endsWith("packets of energy."));
		// Reading id 2 in mode 1 also ends on the target article.
		wh.retrieveArticleById("2", 1);
		assertTrue(wh.getArticle().startsWith("'''Albert Einstein'''"));
		wh.retrieveArticleByTitle("Nowhere");
		assertFalse(wh.isArticleInDb());

		// newest first: the redirect page, then its target; a read by id in mode 1 adds only the target
		List<WikiItems> history = wh.retriveLastArticlesInHistory();
		// Worked count: the title read adds two visits, the redirect and its target. The read by
		// id adds one more, the target. "Nowhere" adds nothing. That gives 3 visits, and index 2,
		// the oldest, is the redirect.
		assertEquals(3, history.size());
		assertEquals("Albert Einstein", history.get(0).getTitle());
		assertEquals("Einstein", history.get(2).getTitle());

		wh.insertIntoDB("Zurich", "'''Zurich''' is a city.");
		// The served wiki holds ids 1 to 5, so the insert gets 6, and the title lookup ignores
		// case.
		assertEquals(Integer.valueOf(6), wh.retrieveIDByTitle("zurich"));
		wh.updateArticleIntoDB(6, "'''Zurich''' is the largest city.");
		wh.retrieveArticleByTitle("Zurich");
		assertEquals("'''Zurich''' is the largest city.", wh.getArticle());
		// a text that compresses far better than 3:1 comes back whole
		String list = String.join("\n", Collections.nCopies(60, "* a row of the list"));
		wh.updateArticleIntoDB(6, list);
		wh.retrieveArticleByTitle("Zurich");
		assertEquals(list, wh.getArticle());
		assertTrue(wh.checkIntegrity());
		// The version is 2, as installEn recorded it.
		assertEquals(2, wh.getDbVersion());
	}

	@Test
	public void transformerCleansMarkupBeforeParsing() {
		Wiki2HtmlTransformer t = new Wiki2HtmlTransformer();
		assertEquals("ab", t.expandTemplate("a{{Infobox|x={{b}}}}b"));
		// The template {{t}} is removed, while the <math> block keeps its inner braces and "<b" as
		// they were, with "\n\n" on each side of each tag.
		assertEquals("x\n\n<math>\n\n{{a}}<b\n\n</math>\n\ny", t.expandTemplateSaveMath("x{{t}}<math>{{a}}<b</math>y"));
		assertEquals("ab c", t.removeHtmlComments("a<!-- note -->b c"));
		assertEquals("a b", t.removeHtmlTag("a<ref name=\"n\">cite</ref> b", "ref"));
		assertEquals("a b", t.removeParametricTag("a<ref name=\"n\" /> b", "ref"));
		// Unlike removeHtmlTag, this call drops the timeline tag together with its content "x".
		assertEquals("ab", t.edoRemovesHtmlTag("a<timeline>x</timeline>b", "timeline"));
		// Only the [[File:...]] link is removed; ordinary wiki links and external links stay.
		assertEquals("See [[Zurich]] and [http://x.org X].",
				t.removeStrangeLinks("[[File:X.png|thumb]]See [[Zurich]] and [http://x.org X]."));
	}

	@Test
	public void transformerKeepsFormulasAndTheTextAfterThem() {
		Wiki2HtmlTransformer t = new Wiki2HtmlTransformer();
		// a template split by a formula leaves its closing braces behind; the text after them stays
		assertEquals("\n\n<math>\n\nx\n\n</math>\n\n|\nNext", t.expandTemplateSaveMath("{{N|<math>x</math>|{{R|1}}}}\nNext"));
		// a self-closing ref is no opening tag for a later pair (the order MainActivity runs them in)
		String refs = t.removeHtmlTag("a<ref name=\"n\"/> b <ref>cite</ref> c", "ref");
		assertEquals("a b  c", t.removeParametricTag(refs, "ref"));
		// a stray "]]" closes no link, and the text after it stays
		assertEquals("a]] b [[c]]", t.removeStrangeLinks("a]] b [[c]]"));
		// a formula's closing braces neither leave it nor end the article
		String html = new Wiki2HtmlTransformer("F", "a <math>\\sqrt{\\frac{1}{2}}</math> b and the rest.").convertToHtml();
		// The message argument prints the HTML if the assertion fails.
		assertTrue(html, html.contains("\\sqrt{\\frac{1}{2}}") && html.contains(" b and the rest."));
	}

	@Test
	public void job28_mediaWikiMarkupToHtmlAndValidation() {
		String html = new Wiki2HtmlTransformer()
				.mylynParse("== Life ==\n'''Einstein''' studied in [[Zurich|the city]] and ''Bern''.\n* one\n* two");
		// Headings get an id made from their text, and internal links point to /wiki/ followed by
		// the title.
		assertTrue(html.contains("<h2 id=\"Life\">Life</h2>"));
		assertTrue(html.contains("<b>Einstein</b>"));
		assertTrue(html.contains("<a href=\"/wiki/Zurich\" title=\"Zurich\">the city</a>"));
		assertTrue(html.contains("<i>Bern</i>"));
		assertTrue(html.contains("<ul><li>one</li><li>two</li></ul>"));

		String markup = "a <!--- b ---> c";
		List<ValidationProblem> problems = new CommentValidationRule().findProblems(markup, 0, markup.length());
		// In "a <!--- b ---> c" the opening "<!---" starts at offset 2 and the closing "--->" at
		// offset 10, so each is reported once.
		assertEquals(2, problems.size());
		assertEquals(2, problems.get(0).getOffset());
		assertEquals(10, problems.get(1).getOffset());
		// A range from 5 to the end of the text covers only the closing marker, so one problem is
		// found. A zero-length range finds none.
		assertEquals(1, new CommentValidationRule().findProblems(markup, 5, markup.length() - 5).size());
		assertTrue(new CommentValidationRule().findProblems(markup, 0, 0).isEmpty());
	}

	@Test
	public void internalDbOpenStatusCodes() {
		WikiInternalDbHandler db = new WikiInternalDbHandler(app).open();
		// -1 means no wiki is open.
		assertEquals(-1, (int) db.checkIfOneWikiDbIsOpen());
		int en = (int) db.insertWikiDb("en", 200, -1, WikiInternalDbHandler.DB_OK, 2);
		int it = (int) db.insertWikiDb("it", 200, -1, WikiInternalDbHandler.OPEN_DB, 1);
		db.insertWikiDb("de", 500, 7, WikiInternalDbHandler.DB_DOWNLOADING, 1);
		// With exactly one wiki open, its row id is returned.
		assertEquals(it, (int) db.checkIfOneWikiDbIsOpen());
		db.updateWikiDbStatus(en, WikiInternalDbHandler.OPEN_DB);
		// -2 means more than one wiki is open.
		assertEquals(-2, (int) db.checkIfOneWikiDbIsOpen());
		// Of the three rows, only en and it are counted; the downloading de row is not.
		assertEquals(2, db.fetchAllWorkingWiki().getCount());
		assertEquals("de", db.fetchWikiDbByDownloadID(7).getString(1));
	}

	@Test
	public void preferenceHandlerCreditsAndSlots() {
		PreferenceHandler ph = new PreferenceHandler(app);
		// Worked numbers: 200 credits at the start, less the 150 of the downloading slot, leaves
		// 50. The OPEN_DB slot of 50 does not lower this, but the same slot as DB_OK does, which
		// brings it to 0.
		assertEquals(200, ph.getAvailableCredits());
		ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.DB_DOWNLOADING, 0);
		ph.setPreferenceForDB(PreferenceHandler.DB_SIZE, "150", 0);
		ph.setPreferenceForDB(PreferenceHandler.DOWNLOAD_ID, "42", 0);
		assertEquals(50, ph.getAvailableCredits());
		// Only slot 0 holds a download id, so only 42 is listed.
		assertEquals(Arrays.asList(42L), ph.getDownloadingDb());
		ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.OPEN_DB, 1);
		ph.setPreferenceForDB(PreferenceHandler.DB_SIZE, "50", 1);
		assertEquals(50, ph.getAvailableCredits());
		ph.setPreferenceForDB(PreferenceHandler.DB_STATUS, PreferenceHandler.DB_OK, 1);
		assertEquals(0, ph.getAvailableCredits());

		// The reading language and the purchase language are kept apart.
		ph.setPreference(PreferenceHandler.LANGUAGE, "en");
		ph.setPreference(PreferenceHandler.PURCHASE_LANGUAGE, "it");
		assertEquals("it", ph.getPreference(PreferenceHandler.PURCHASE_LANGUAGE));
		assertEquals("en", ph.getPreference(PreferenceHandler.LANGUAGE));
	}

	private List<String> suggest(String typed) {
		// The typed text goes both into the URI path and into the selection arguments. Each row
		// becomes its id, a space, and its title.
		Cursor c = app.getContentResolver().query(
				Uri.parse("content://wiki.encyclopedia.standalone.SuggestionProviderOffline2/search_suggest_query/"
						+ Uri.encode(typed)), null, " ?", new String[] { typed }, null);
		// A null cursor is returned as null, which is how the blank query is reported.
		if (c == null) {
			return null;
		}
		List<String> titles = new ArrayList<String>();
		while (c.moveToNext()) {
			titles.add(c.getString(c.getColumnIndexOrThrow("suggest_intent_query")) + " "
					+ c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
		}
		return titles;
	}

	@Test
	public void suggestionsExactTitleThenPrefixWithoutDuplicates() throws Exception {
		wiki();
		// The exact title comes first, then titles starting with the text. "Albert Einstein" is
		// listed once even though it matches both ways.
		assertEquals(Arrays.asList("2 Einstein", "1 Albert Einstein"), suggest("Einstein"));
		assertEquals(Arrays.asList("1 Albert Einstein", "2 Einstein"), suggest("einst"));
		// "Light speed" gives only Light.
		assertEquals(Arrays.asList("3 Light"), suggest("Light speed"));
		assertNull(suggest(" "));
	}

	private static HandlerXmlWikiOnline parse(String xml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		HandlerXmlWikiOnline handler = new HandlerXmlWikiOnline();
		reader.setContentHandler(handler);
		// The handler collects everything during the SAX parse, so its getters are read after
		// parse() returns.
		reader.parse(new InputSource(new StringReader(xml)));
		return handler;
	}

	@Test
	public void apiXmlGivesTitlePageIdAndRevisionText() throws Exception {
		HandlerXmlWikiOnline page = parse("<api><query><pages><page pageid=\"7\" ns=\"0\" title=\"Zurich\">"
				+ "<revisions><rev xml:space=\"preserve\">'''Zurich''' &amp; [[Bern]]</rev></revisions></page></pages></query></api>");
		assertEquals("Zurich", page.getArticleTitle());
		assertEquals("7", page.getPageId());
		// "&amp;" comes back decoded as "&", and the revision text is kept as written.
		assertEquals("'''Zurich''' & [[Bern]]", page.getArticleBody());
		HandlerXmlWikiOnline missing = parse("<api><query><pages><page ns=\"0\" title=\"Nowhere\" missing=\"\"/></pages></query></api>");
		assertEquals("Nowhere", missing.getArticleTitle());
		// A page marked missing still gives its title, but its body is null.
		assertNull(missing.getArticleBody());
	}

	@Test
	public void providerSingleTitleAndArticleUrisAnswerAndHistoryInsertGivesHistoryUri() throws Exception {
		wiki();
		// "1984" is a title made only of digits, so the title URI has to treat it as a title and
		// not as an id.
		new WikiDBHandler(app).insertIntoDB("1984", "'''1984''' is a novel.");
		Cursor c = app.getContentResolver().query(
				Uri.withAppendedPath(dBProvider_wikinews.CONTENT_URITITLE, "1984"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("1984", c.getString(c.getColumnIndexOrThrow("title")));
		c.close();
		c = app.getContentResolver().query(
				Uri.withAppendedPath(dBProvider_wikinews.CONTENT_URIARTICLE, "2"), null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		android.content.ContentValues visit = new android.content.ContentValues();
		visit.put("id_visit", 2);
		Uri row = app.getContentResolver().insert(dBProvider_wikinews.CONTENT_URIHISTORY, visit);
		// The insert returns the history URI with the new row's id appended.
		assertEquals(dBProvider_wikinews.CONTENT_URIHISTORY + "/" + row.getLastPathSegment(), row.toString());
	}

	@Test
	public void redirectsInACircleStopAtARedirectPage() throws Exception {
		wiki();
		WikiDBHandler wh = new WikiDBHandler(app);
		wh.insertIntoDB("Ping", "#REDIRECT [[Pong]]");
		wh.insertIntoDB("Pong", "#REDIRECT [[Ping]]");
		// Two pages that redirect to each other end on one of the redirect pages instead of
		// looping.
		wh.retrieveArticleByTitle("ping");
		assertTrue(wh.getArticle().startsWith("#REDIRECT"));
		wh.retrieveArticleById(String.valueOf(wh.retrieveIDByTitle("Pong")), 1);
		assertTrue(wh.getArticle().startsWith("#REDIRECT"));
	}

	@Test
	public void downloadedArticleZipReadWholeOrReportedMissing() throws Exception {
		// The text has 3000 copies of a non-ASCII word, which zipArticle writes as UTF-8, so the
		// read has to return it whole and decoded.
		String text = String.join(" ", Collections.nCopies(3000, "Zürich"));
		OfflineWikis.zipArticle("zurich.zip", "zurich.txt", text);
		OfflineWikis.zipArticle("bern.zip", "other.txt", "Bern");
		WikiDBHandler wh = new WikiDBHandler(app);
		wh.setSearchString("Zurich");
		assertEquals(text, wh.getArticle());
		// bern.zip exists, but its entry is not named after the title, so the error text is
		// returned.
		wh.setSearchString("Bern");
		assertEquals("Error: file not found", wh.getArticle());
	}
}
