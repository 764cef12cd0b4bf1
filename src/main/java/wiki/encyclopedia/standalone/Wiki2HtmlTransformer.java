/*
 * Converts MediaWiki markup into a complete HTML page for an in-app viewer. convertToHtml feeds
 * the stored body through WikiMarkup2HTML. That method splits out math formulas and drops
 * templates, comments, reference and layout tags and prefixed links from the rest. It then parses
 * the result to an HTML fragment with the Mylyn WikiText MediaWiki parser and hands it to
 * decorateHtml, which adds a head, stylesheet, optional dark colours, an optional redirect script,
 * a table-of-contents script and a licence footer. The redirect set by setRedirectTo is read by
 * the next decorateHtml call and then cleared; that call also overwrites the stored title, and the
 * context, when set, supplies the page language and localized footer text.
 */
package wiki.encyclopedia.standalone;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.eclipse.mylyn.wikitext.core.parser.MarkupParser;
import org.eclipse.mylyn.wikitext.core.parser.builder.HtmlDocumentBuilder;
import org.eclipse.mylyn.wikitext.mediawiki.core.MediaWikiLanguage;

import uk.co.torlaza.wikipedia.R;

public class Wiki2HtmlTransformer
{
    /**
     * Log tag for the progress messages written before each cleanup step.
     */
    private String TAG = "Wiki2HtmlTransformer";

    private String articleBody;
    private String articleTitle;
    private boolean logs = false;
    /**
     * Returned as-is by convertToHtml when no body is set; it is plain text, not a decorated page.
     */
    private String errorHtml = "Error with requested article";
    /**
     * Article name to jump to; decorateHtml emits a script redirect for it and then resets it to
     * null, so it applies to one page only.
     */
    private String redirectTo = null;
    /**
     * Optional; when null, decorateHtml uses "en" as the language and the footer falls back to
     * built-in English text instead of resource strings.
     */
    private Context mCtx = null;
    /**
     * Adds an inline style block after the stylesheet link, so its colours take precedence over
     * same-specificity rules in the stylesheet.
     */
    private boolean whiteOnBlack = false;

    /**
     * Leaves the body null, so convertToHtml returns the error text until setArticleBody is
     * called.
     */
    public Wiki2HtmlTransformer()
    {
    }

    public Wiki2HtmlTransformer(String articleTitle, String articleBody)
    {
        this.articleBody = articleBody;
        this.articleTitle = articleTitle;
    }

    public Wiki2HtmlTransformer(String articleTitle, String articleBody, Context context)
    {
        this.articleBody = articleBody;
        this.articleTitle = articleTitle;
        mCtx = context;
    }

    /*
     * Getter & Setter
     */


    public void setArticleBody(String articleBody)
    {
        this.articleBody = articleBody;
    }

    public void setArticleTitle(String articleTitle)
    {
        this.articleTitle = articleTitle;
    }

    public void setContext(Context ctx) { mCtx = ctx; }

    public void setWhiteOnBlack(boolean bw) { whiteOnBlack = bw; }

    public String getArticleTitle()
    {
        return articleTitle;
    }

    /**
     * A null title is not an error: the page is built with an empty title, giving an empty h1 and
     * a footer link ending in "/wiki/".
     */
    public String convertToHtml()
    {
        if (this.articleBody != null)
        {
            if (this.articleTitle != null)
            {
                return WikiMarkup2HTML(this.articleTitle, this.articleBody);
            }
            else
            {
                return WikiMarkup2HTML(this.articleBody);
            }
        }
        else
        {
            return this.errorHtml;
        }
    }

    public String getRedirectTo()
    {
        return this.redirectTo;
    }


    /**
     * Passing "" also makes decorateHtml store "" as the article title.
     */
    private String WikiMarkup2HTML(String wikiText)
    {
        return WikiMarkup2HTML("", wikiText);
    }

    /**
     * The cleanup passes run on the joined text in a fixed order; each works on plain strings, so
     * a later pass only sees what the earlier ones left.
     */
    private String WikiMarkup2HTML(String title, String wikiText)
    {
        // Text segments sit at even indexes and formulas at odd ones; for example
        // "a<math>x</math>b" splits to ["a", "x", "b"].
        ArrayList<String> splitme = edoSplitWikiMarkupOnMath(wikiText);

        String combined = "";

        for (int i=0; i<splitme.size(); i++)
        {
            // Formulas go back inside literal math tags and skip expandTemplate, so brace pairs in
            // formula source such as "{{" are not dropped as templates.
            if ((i%2) != 0)
                combined += "<math>"+splitme.get(i)+"</math>";
            else
                combined += expandTemplate(splitme.get(i));
        }

        Log.d(TAG, "removeHtmlComments");
        // Comments go first so that tags and links inside commented-out text are already gone
        // before the tag passes look for them.
        combined = removeHtmlComments(combined);
        Log.d(TAG, "removeHtmlTagRef");
        // These regex passes only remove a tag pair whose opening and closing tags sit on one
        // line; see removeHtmlTag.
        combined = removeHtmlTag(combined, "ref");
        Log.d(TAG, "removeHtmlTagNoinclude");
        combined = removeHtmlTag(combined, "noinclude");
        Log.d(TAG, "removeHtmlTagDiv");
        combined = removeHtmlTag(combined, "div");
        Log.d(TAG, "edoRemovesHtmlTagTimeline");
        // Uses the depth-counting scan, which, unlike the regex passes, also removes timeline
        // blocks that span several lines.
        combined = edoRemovesHtmlTag(combined, "timeline");
        Log.d(TAG, "removeParametricTag");
        // Self-closing ref tags are handled after paired refs; running this first would let an
        // opening "<ref>" pair with the "/>" of a later self-closing ref.
        combined = removeParametricTag(combined, "ref");
        Log.d(TAG, "removeStrangeLinks");
        // Template text is already gone at this point, so its brackets no longer affect the link
        // depth count.
        combined = removeStrangeLinks(combined);

        Log.d(TAG, "done prepare");

        StringWriter writer = new StringWriter();
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(writer);

        // Only the body fragment is written; decorateHtml supplies the html, head and body
        // elements.
        builder.setEmitAsDocument(false);

        MediaWikiLanguage wlang = new MediaWikiLanguage();
        MarkupParser parser = new MarkupParser(wlang, builder);
        parser.setBuilder(builder);
        parser.parse(combined);
        // logs is false by default, so these dumps appear only if the field is changed.
        if (logs) Log.d(TAG, combined);

        if (logs) Log.d("writer to string", writer.toString());

        return decorateHtml(title, writer.toString());
    }

    /**
     * Runs the bare MediaWiki parse, with none of the preprocessing passes and no page decoration,
     * and returns the HTML fragment.
     */
    public String mylynParse(String wikiText)
    {
        StringWriter writer = new StringWriter();
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(writer);

        builder.setEmitAsDocument(false);

        MediaWikiLanguage wlang = new MediaWikiLanguage();
        MarkupParser parser = new MarkupParser(wlang, builder);
        parser.setBuilder(builder);
        parser.parse(wikiText);

        return writer.toString();
    }

    /**
     * The WikiApp folder is not created here; if it is missing, FileWriter throws and the
     * exception is only printed, so the data is not written.
     */
    private void saveToFile(String filename, String data)
    {
        String path = Environment.getExternalStorageDirectory() + File.separator + "WikiApp" + File.separator;

        try
        {
            File f = new File(path + filename);
            FileWriter fw = new FileWriter(f);
            fw.write(data);
            fw.flush();
            fw.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Besides building the page, this stores title as the article title and clears any pending
     * redirect, so every call changes the object's state.
     */
    public String decorateHtml(String title, String contents)
    {
        String tocbody;

        setArticleTitle(title);

        // replacing some tags to allow pre-formatted and math blocks to be displayed correctly
        String replaced = contents.replaceAll("<pre>", "<div class=\"pre\">");
        replaced = replaced.replaceAll("</pre>", "</div>");
        // The math tags reinserted before parsing are matched here in their escaped form and
        // become divs with the math class; pre blocks likewise become divs with the pre class.
        // replaceAll takes regexes, but these patterns contain no special characters.
        replaced = replaced.replaceAll("&lt;math&gt;", "<div class=\"math\">");
        replaced = replaced.replaceAll("&lt;/math&gt;", "</div>");

        // Default when no context is set; the value goes into the html lang attribute and into the
        // footer's source link.
        String lang = "en";

        //Get prefered language for wiki disclaimer
        if (mCtx != null) {
            PreferenceHandler ph = new PreferenceHandler(mCtx);
            lang = ph.getPreference(PreferenceHandler.LANGUAGE);
        }

        StringBuilder htmlSb = new StringBuilder();

        htmlSb.append("<html lang=\"");
        htmlSb.append(lang);
        htmlSb.append("\">");
        htmlSb.append("<head><title>");
        htmlSb.append(TextUtils.htmlEncode(title));
        htmlSb.append("</title>");
        htmlSb.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />");
        // Relative href, resolved against whatever base URL the page is loaded with.
        htmlSb.append("<link rel=\"stylesheet\" href=\"load_php_css1.css\" />");

        if (whiteOnBlack) {
            htmlSb.append("<style type=\"text/css\">body {  background: black; color: white;  } " +
                    "a { color: #08c3e5; } " +
                    "h2, h3, h4, h5, h6 { background-color: #222 ;}" +
                    "</style>");
        }

        // Example: a redirect to "New York" becomes window.location = "/wiki/New_York";
        // escapeJsString keeps quotes and angle brackets in the name from ending the string
        // literal or the script element.
        if (getRedirectTo() != null)
        {
            htmlSb.append("<script type=\"text/javascript\"> window.location = \"/wiki/");
            htmlSb.append(escapeJsString(getRedirectTo().replace(" ", "_")));
            htmlSb.append("\";</script>");
        }

        // The script sits in the head and does its work on window.onload, once the toc and
        // contents elements further down exist.
        tocbody = tableOfContents();

        // append the ToC blob
        htmlSb.append(tocbody);

        htmlSb.append("</head>");
        htmlSb.append("<body>");

        // Placeholder to which the TOC script appends its generated list.
        htmlSb.append("<div id=\"toc\"> <h3>Table of Contents</h3> </div>  <hr/>");

        // The title h1 is inside this div, so the TOC script lists the title as its first,
        // level-one entry.
        htmlSb.append("<div id=\"contents\" class=\"body\">");
        // append the article title as H1 header
        htmlSb.append("<h1>");
        htmlSb.append(TextUtils.htmlEncode(title));

        htmlSb.append("</h1>");

        // append translated article contents
        htmlSb.append(replaced);
        htmlSb.append("</div>");

        // append the disclaimer, due to creative Commons licensing reasons
        htmlSb.append("<div class=\"footer\">");
        // Uses the same lang as the html element, so the footer links to that language's wiki.
        htmlSb.append(generateDisclaimer(title, lang));
        htmlSb.append("</div>");

        htmlSb.append("</body>");
        htmlSb.append("</html>");

        // to avoid setting it again to the next article
        redirectTo = null;

        return htmlSb.toString();
    }

    /**
     * Returns a script, not markup. On load it rewrites every h1 to h9 in the contents div whose
     * text has no nested tags into a named anchor, with spaces replaced by underscores, and
     * collects a matching list link for each. Headings with mismatched opening and closing levels,
     * or with inner tags, are left out.
     */
    public String tableOfContents()
    {
        // script that builds a linked table of contents from the page headers on load
        String gToc = "<script>";
        // new Array(k + 1).join("<ul>") yields k copies, one per level step. Example: from level 0
        // an h2 opens two lists, a following h3 opens one more, a later h2 closes one, and at the
        // end level 2 closes the last two.
        gToc += "window.onload = function () { " +
                "var toc = \"\"; " +
                "var level = 0; " +
                "document.getElementById(\"contents\").innerHTML = " +
                "document.getElementById(\"contents\").innerHTML.replace(" +
                "/<h([\\d])[^>]*>([^<]+)<\\/h([\\d])>/gi, " +
                "function (str, openLevel, titleText, closeLevel) { " +
                "if (openLevel != closeLevel) { " +
                "return str; " +
                "} " +
                "if (openLevel > level) { " +
                "toc += (new Array(openLevel - level + 1)).join(\"<ul>\"); " +
                "} else if (openLevel < level) { " +
                "toc += (new Array(level - openLevel + 1)).join(\"</ul>\"); " +
                "} " +
                "level = parseInt(openLevel); " +
                "var anchor = titleText.replace(/ /g, \"_\"); " +
                "toc += \"<li><a href=\\\"#\" + anchor + \"\\\">\" + " +
                "titleText + \"</a></li>\"; " +
                "return \"<h\" + openLevel + \"><a name=\\\"\" + anchor + " +
                "\"\\\">\" + titleText + \"</a></h\" + closeLevel + \">\"; " +
                "} " +
                "); " +
                "if (level) { " +
                "toc += (new Array(level + 1)).join(\"</ul>\"); " +
                "} " +
                "document.getElementById(\"toc\").innerHTML += toc; " +
                "};";
        gToc += "</script>";
        return gToc;
    }

    /**
     * Builds the licence footer from lead text, a link to the source article on the lang
     * subdomain, and the licence link; resource strings are appended as they are, while the title
     * and URL are HTML-encoded.
     */
    private String generateDisclaimer(String title, String lang)
    {
        StringBuilder disc = new StringBuilder();

        if (mCtx != null)
        {
            disc.append(mCtx.getResources().getString(R.string.offline_disclaimer_0));
        }
        else
        {
            disc.append("This article uses material from the Wikipedia article ");
        }

        disc.append("<a href=\"");
        disc.append(TextUtils.htmlEncode(String.format("http://%s.wikipedia.org/wiki/%s", lang, title.replace(" ", "_"))));
        disc.append("\">").append(TextUtils.htmlEncode(title)).append("</a>, ");
        if (mCtx != null)
        {
            disc.append(mCtx.getResources().getString(R.string.offline_disclaimer_1));
        }
        else
        {
            disc.append("which is released under the ");
        }
        disc.append("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">CC BY-SA 3.0</a>.");

        return  disc.toString();
    }


    private static String escapeJsString(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\\' || c == '"' || c == '\'')
            {
                sb.append('\\').append(c);
            }
            else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Nothing marks the end of the tag name in the pattern, so "ref" also matches longer names,
     * such as a one-line <references>...</references> block.
     */
    public String removeHtmlTag(String contents, String tag)
    {
        // The match is lazy and spans from the first opening tag to the nearest closing tag, but
        // '.' does not cross newlines, so a tag pair across lines is left alone. A self-closing
        // "<tag .../>" opens no pair.
        return contents.replaceAll("<\\s*\\/?\\s*" + tag + "[^>]*(?<!/)>(.*?)<\\s*/\\s*" + tag + "\\s*.*?>", "");
    }

    /**
     * Removes a self-closing tag with attributes, e.g. <ref name="a"/>, by matching lazily up to
     * the first "/>" on the same line; the character right after the tag name must not be a slash.
     */
    public String removeParametricTag(String contents, String tag){
        return contents.replaceAll("<\\s*\\/?\\s*" + tag + "[^/](.*?)/>", "");
    }

    /**
     * Keeps the inner text of a plain <tag>...</tag> pair without attributes, and only when that
     * text contains no '<'; e.g. "<b>hi</b>" gives "hi".
     */
    private String stripHtmlTag(String contents, String tag)
    {
        return contents.replaceAll("<" + tag + ">([^<]*)<\\s*\\/\\s*" + tag + "\\s*>", "$1");
    }

    /**
     * Drops a double-bracket link whose part before the colon is only letters and digits and whose
     * rest has no ']', e.g. "[[Category:Physics]]".
     */
    private String stripStrangeWikiTag(String contents)
    {
        return contents.replaceAll("\\[{2}([a-zA-Z0-9]*):([^\\]]*)\\]{2}", "");
    }

    /**
     * Text inside "{{ }}" pairs is dropped, single braces included, and nesting is counted so
     * "{{a{{b}}c}}" gives "". Single braces outside templates are kept.
     */
    public String expandTemplate(String text)
    {
        // Code points are only compared with ASCII braces and copying goes one char at a time, so
        // surrogate pairs pass through intact.
        int n = text.length();

        StringBuilder out = new StringBuilder(n);
        int thischar, nextchar;
        char c;

        // m counts the appended chars and always equals out.length(), so the final substring
        // returns the whole buffer.
        int m = 0;
        int templateOpen = 0;

        for (int i=0; i<n; i++)
        {
            thischar = text.codePointAt(i);
            if (thischar == "{".codePointAt(0))
            {
                if (i+1<n)
                {
                    nextchar = text.codePointAt(i+1);
                    // A "{{" raises the depth and skips its second brace; text is copied only at
                    // depth zero, so "a{{b}}c" gives "ac".
                    if (nextchar == thischar)
                    {
                        templateOpen++;
                        i++;
                    }
                    else if (templateOpen == 0)
                    {
                            c = text.charAt(i);
                            out.append(c);
                            m++;
                    }
                }
            }
            else
                if (thischar == "}".codePointAt(0))
                {
                    if (i+1<n)
                    {
                    nextchar = text.codePointAt(i+1);
                    if (nextchar == thischar)
                    {
                            i++;
                            // A stray "}}" closes nothing, so the count never drops below zero.
                            if (templateOpen > 0 && --templateOpen == 0)
                            {
                            }
                    }
                    else if (templateOpen == 0)
                        {
                                c = text.charAt(i);
                                out.append(c);
                                m++;

                        }
                    }
                }
                else
                {
                    // all the rest
                    if (templateOpen == 0)
                    {
                        c = text.charAt(i);
                        out.append(c);
                        m++;
                    }
                }
        }

        return out.substring(0, m);
    }

    /**
     * Drops everything between "<!--" and "-->", counting nesting, e.g. "a<!-- b -->c" gives "ac";
     * a '<' or '-' that starts neither marker is kept outside comments and dropped inside them.
     */
    public String removeHtmlComments(String text) {
        int n = text.length();

        StringBuilder out = new StringBuilder(n);
        int thischar;
        char c;
        int htmlComment;

        int m = 0;
        htmlComment = 0;
        String openingTag = "<!--";
        String closingTag = "-->";
        String beginComment;

        for (int i=0; i<n; i++)
        {
            thischar = text.codePointAt(i);
            if (thischar == openingTag.codePointAt(0))
            {
                // The bound check is strict, so the opening marker is recognized only when at
                // least one more character follows it.
                if (openingTag.length() + i< n)
                {
                    beginComment = (String)text.subSequence(i, openingTag.length() + i);

                    if (openingTag.equals(beginComment))
                    {
                        htmlComment++;
                        i += openingTag.length() - 1;
                    }
                    else
                    {
                        // all the rest
                        if (htmlComment == 0)
                        {
                            c = text.charAt(i);
                            out.append(c);
                            m++;
                        }
                    }
                }
            }
            else
                if (thischar == closingTag.codePointAt(0))
                {
                    if (closingTag.length()+i < n)
                    {

                        if (closingTag.equals(text.subSequence(i, closingTag.length()+i)))
                        {
                                i += closingTag.length() - 1;
                                htmlComment--;
                        }
                        else
                        {
                            if (htmlComment == 0)
                            {
                                    c = text.charAt(i);
                                    out.append(c);
                                    m++;
                            }
                        }
                    }
                }
                else
                {
                    // all the rest
                    if (htmlComment == 0)
                    {
                        c = text.charAt(i);
                        out.append(c);
                        m++;                      }
                }
        }

        return out.substring(0, m);
    }

    /**
     * Removes exact <tag>...</tag> blocks (no attributes allowed) with depth counting and no
     * regard for newlines, e.g. "a<timeline>x\ny</timeline>b" gives "ab".
     */
    public String edoRemovesHtmlTag(String text, String tag) {
        int n = text.length();

        StringBuilder out = new StringBuilder(n);
        int thischar;
        char c;
        int tagDepth;

        int m = 0;
        tagDepth = 0;
        String openingTag = "<" + tag + ">";
        String closingTag = "</" + tag + ">";
        String beginTag;
        // After an opening tag is consumed, thischar still holds its '<' while i has moved on;
        // this flag keeps the closing-tag test and the copy step from running again in that same
        // iteration.
        boolean wasOpening = false;

        for (int i=0; i<n; i++)
        {
            thischar = text.codePointAt(i);
            if (thischar == openingTag.codePointAt(0))
            {
                    if (openingTag.length() + i< n)
                    {
                    beginTag = (String)text.subSequence(i, openingTag.length() + i);

                    if (openingTag.equals(beginTag))
                    {
                            tagDepth++;
                            i += openingTag.length() - 1;
                            wasOpening = true;
                    }
                }
            }
            // Not an else branch: a '<' that did not open a tag is tested here as a possible
            // closing tag, and is copied only at depth zero if it is neither.
            if (!wasOpening && thischar == closingTag.codePointAt(0))
            {
                if (closingTag.length()+i < n)
                {
                    if (closingTag.equals(text.subSequence(i, closingTag.length()+i)))
                    {
                            i += closingTag.length() - 1;
                            tagDepth--;
                    }
                    else
                    {
                            if (tagDepth == 0)
                            {
                                    c = text.charAt(i);
                                    out.append(c);
                                    m++;
                            }
                    }
                }
            }
            else
            {
                // all the rest
                if (!wasOpening && tagDepth == 0)
                {
                    c = text.charAt(i);
                    out.append(c);
                    m++;
                }
            }
            if (wasOpening) wasOpening = false;
        }

        return out.substring(0, m);
    }


    /**
     * Splits text into alternating plain and formula segments at "<math>" and "</math>"; the tags
     * themselves are dropped and formulas do not nest.
     */
    public ArrayList<String> edoSplitWikiMarkupOnMath(String text) {
        int n = text.length();
        String tag = "math";

        StringBuilder out = new StringBuilder(n);
        StringBuilder formula = new StringBuilder(n);
        ArrayList<String> textsplit = new ArrayList<>();

        int thischar;
        char c;
        int mathDepth;

        int m = 0;
        mathDepth = 0;
        String openingTag = "<" + tag + ">";
        String closingTag = "</" + tag + ">";
        String beginTag;
        boolean wasOpening = false;

        for (int i=0; i<n; i++)
        {
            thischar = text.codePointAt(i);
            // Checked only at depth zero, so a "<math>" inside a formula stays part of the formula
            // text.
            if ( thischar == openingTag.codePointAt(0) && mathDepth == 0 ) // <math>
            {
                if (openingTag.length() + i< n)
                {
                    beginTag = (String)text.subSequence(i, openingTag.length() + i);

                    if (openingTag.equals(beginTag))
                    {
                        wasOpening = true;
                        mathDepth++;
                        i += openingTag.length() - 1;
                        // The text before each formula is added even when empty, which keeps the
                        // even/odd layout: "<math>x</math>" gives ["", "x"].
                        textsplit.add(out.toString());
                        out.delete(0, out.length());
                    }
                }
            }
            if (!wasOpening && thischar == closingTag.codePointAt(0)) // </math>
            {
                if (closingTag.length()+i < n)
                {
                    if (closingTag.equals(text.subSequence(i, closingTag.length()+i)))
                    {
                        i += closingTag.length() - 1;
                        mathDepth--;
                        // Each finished formula is added right after its preceding text segment,
                        // so it lands at the next odd index.
                        textsplit.add(formula.toString());
                        formula.delete(0, formula.length());
                    }
                    else
                    {
                        if (mathDepth == 0)
                        {
                            c = text.charAt(i);
                            out.append(c);
                            m++;
                        }
                        else formula.append(text.charAt(i));
                    }
                }
            }
            else
            {
                // all the rest
                if (mathDepth == 0)
                {
                    c = text.charAt(i);
                    out.append(c);
                    m++;
                }
                else if(mathDepth > 0 && !wasOpening) // it is within <math>something</math> and we are not opening
                {
                    c = text.charAt(i);
                    formula.append(c);
                }
            }
            if (wasOpening) wasOpening = false;
        }

        if (out.length()>0) textsplit.add(out.toString());

        // Empty input yields [""], so callers get at least one text segment.
        if (textsplit.size()==0) textsplit.add(out.toString());

        return textsplit;
    }

    /**
     * Only the next decorateHtml call reads this, and it then clears it; set it before converting
     * the page it belongs to.
     */
    public void setRedirectTo(String redirect)
    {
        this.redirectTo = redirect;
    }

    /**
     * Copies the text but buffers each outermost "[[...]]" link, brackets included, and drops the
     * link when isNamespace finds a prefix in its inner text; for example "see [[File:a.png]] or
     * [[Paris]]" gives "see  or [[Paris]]".
     */
    public String removeStrangeLinks(String contents)
    {
        int n = contents.length();
        StringBuilder out = new StringBuilder(n);

        StringBuilder inlink=new StringBuilder();
        int templateOpen = 0;
        int thischar, nextchar;
        char c;
        boolean skip=false;
        boolean justClosed = false;
        int m = 0;

        for (int i=0; i<n; i++)
        {
            thischar = contents.codePointAt(i);
            if (thischar == "[".codePointAt(0))
            {
                if (i+1<n)
                {
                    nextchar = contents.codePointAt(i+1);
                    if (nextchar == thischar)
                    {
                        templateOpen++;
                        i++;
                        if (templateOpen==1)
                        {
                            // Together with the copy of the second '[' further down, this puts
                            // both opening brackets in the buffer, so substring(2) below yields
                            // the link's inner text.
                            inlink.append("[");
                        }
                    }
                }
            }
            else
            if (thischar == "]".codePointAt(0))
            {
                if (i+1<n)
                {
                    nextchar = contents.codePointAt(i+1);
                    // A "]]" with no link open is kept as text.
                    if (nextchar == thischar && templateOpen > 0)
                    {
                        i++;
                        if (--templateOpen == 0)
                        {
                            // Decided when the outermost link closes; the second ']' at i is not
                            // copied separately, since "]]" is appended here.
                            skip = isNamespace(inlink.toString().substring(2));
                            inlink.append("]]");
                            justClosed = true;
                        }
                    }
                }
            }

            // While a link is open, every character goes to the buffer; text reaches the output
            // only at depth zero.
            if (templateOpen>0)
            {
                c = contents.charAt(i);
                inlink.append(c);
            }
            else if (templateOpen==0)
            {
                // all the rest
                if (justClosed)
                {
                    // The iteration that closes a link emits or discards the whole buffer, then
                    // clears it for the next link.
                    if (!skip)
                    {
                        out.append(inlink.toString());
                        m += inlink.length();
                    }
                    if (inlink.length()>0)
                    {
                        inlink.delete(0, inlink.length());
                    }
                    justClosed = false;
                }
                else
                {
                    c = contents.charAt(i);
                    out.append(c);
                    m++;
                }
            }
        }

        // Logs the input and output lengths, which differ by the characters of the dropped links.
        Log.d(TAG, String.format("n %d m %d", n, m));
        return out.substring(0, m);
    }

    /**
     * True when a ':' appears after the first position and before any space: "File:a.png" and
     * "en:Paris" count as prefixed, "New York" and "Foo bar:baz" do not, and a colon at the very
     * start is skipped.
     */
    private boolean isNamespace(String test)
    {
        boolean ret = false;

        for (int i=0; i<test.length(); i++)
        {
            if (test.codePointAt(i)==":".codePointAt(0))
            {
                if (i!=0)
                {
                    return true;
                }
            }
            else if (test.codePointAt(i)==" ".codePointAt(0))
            {
                return false;
            }
        }

        return ret;
    }

    /**
     * Applies the same split and template removal as the conversion, but re-wraps formulas with
     * blank lines around the tags and their content, and returns the markup without the later
     * cleanup, parsing or page wrapping.
     */
    public String expandTemplateSaveMath(String text)
    {
        ArrayList<String> splitme = edoSplitWikiMarkupOnMath(text);

        String combined = "";

        for (int i=0; i<splitme.size(); i++)
        {
            // Example: the formula "x^2" becomes "\n\n<math>\n\nx^2\n\n</math>\n\n" in the
            // combined text.
            if ((i%2) != 0)
                combined += "\n\n<math>\n\n"+splitme.get(i)+"\n\n</math>\n\n";
            else
                combined += expandTemplate(splitme.get(i));
        }

        return combined;
    }
}
