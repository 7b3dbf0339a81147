/*
 * Checks the extraction behind the clean view: which block of a page becomes the article, what
 * markup and styles survive, when a page gives no article, how addresses are pulled out of shared
 * text, and how the reader CSS follows the font size.
 */
package com.mirero.webtopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirero.webtopdf.helpers.Utils;

import org.jsoup.nodes.Document;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The rules that the clean view and the address checks rest on. */
public class ArticleFinderTest extends AppTestCase {

    @Test
    public void articleIsExtractedWithoutTheMenuAndWithTitleAndSite() {
        Document article = ArticleFinder.findArticle(PageServer.ARTICLE, "https://x.org/news/a.html", true, true,
                RuntimeEnvironment.getApplication()).getDocument();
        assertEquals("Article title", article.title());
        // Only the heading keeps a style: the paragraph's inline color:red is gone and the h1 has
        // a font-size one, as the count of one styled element confirms.
        assertEquals("font-size:160%", article.selectFirst("h1").attr("style"));
        assertEquals(1, article.select("[style]").size());
        // The address shows as the site name line, and the "Home" menu link outside the article
        // element is dropped.
        assertEquals("https://x.org/news/a.html", article.selectFirst("small.sitename").text());
        assertEquals(3, article.select("p").size());
        assertFalse(article.html().contains("Home"));
    }

    /**
     * One paragraph of fourteen repeats of a 54-character sentence, 756 characters, which is
     * enough by itself to make a block count as an article.
     */
    private static final String TEXT = "<p>" + "Words of the story that make the article long enough. ".repeat(14) + "</p>";

    private static Document clean(String body, boolean overrideStyles) {
        return ArticleFinder.findArticle("<html><head><title>T</title></head><body>" + body + "</body></html>",
                "https://x.org/a.html", overrideStyles, true, RuntimeEnvironment.getApplication()).getDocument();
    }

    @Test
    public void theLongestArticleIsTakenWithAllItsTextWhateverTheMarkup() {
        // The first article has 25 × 32 = 800 characters; the second has a heading and 2 × 756 =
        // 1512, so it is the one taken.
        Document longest = clean("<article><p>" + "A related story in a few words. ".repeat(25) + "</p></article>"
                + "<article><h2>Main story</h2>" + TEXT + TEXT + "</article>", true);
        assertTrue(longest.text().contains("Main story"));
        assertFalse(longest.text().contains("A related story"));
        assertTrue(clean("<article>" + TEXT + "<p>Caption of the photo <img src=\"/a.png\"></p></article>", true)
                .text().contains("Caption of the photo"));
        // A comment node between line breaks must not split the article, so both the bare lead
        // text and the paragraph are kept.
        Document withComment = clean("<article>Lead of the story<br><!-- ad slot --><br>" + TEXT + "</article>", true);
        assertTrue(withComment.text().contains("Lead of the story"));
        assertTrue(withComment.text().contains("Words of the story"));
        Document pageStyles = clean("<article>" + TEXT + "</article>", false);
        // Even without overriding styles, the body text starts with the title and the address
        // ahead of the article.
        assertTrue(pageStyles.body().text().startsWith("T https://x.org/a.html Words of the story"));
    }

    @Test
    public void pageWithoutAnArticleGivesNone() {
        // Null, not an empty document, is returned when no block is long enough; one short
        // paragraph counts the same as an empty body.
        assertNull(ArticleFinder.findArticle(PageServer.EMPTY, "https://x.org/", true, true, RuntimeEnvironment.getApplication()));
        assertNull(ArticleFinder.findArticle("<html><body><p>Too short to be an article.</p></body></html>", "https://x.org/",
                true, true, RuntimeEnvironment.getApplication()));
    }

    @Test
    public void findUrlTakesTheAddressOutOfText() {
        assertEquals("https://x.org/a?b=1", Utils.findUrl("read this https://x.org/a?b=1 today"));
        assertEquals("http://x.org/a", Utils.findUrl("title\nhttp://x.org/a\nmore"));
        assertEquals("http://example.com", Utils.findUrl("example.com"));
        assertNull(Utils.findUrl("a:b"));
        assertEquals("http://x.org/t.html", Utils.findUrl("http://x.org/t.html\nShared from my reader app"));
        assertEquals("https://x.org/a.html", Utils.findUrl("Secure one https://x.org/a.html\nplain one http://x.org/b.html"));
    }

    @Test
    public void readerCssFollowsTheFontSizeAndThemeColours() {
        ViewSettings settings = ViewSettings.getInstance(RuntimeEnvironment.getApplication());
        String css = settings.generateCss(RuntimeEnvironment.getApplication());
        assertTrue(css.startsWith("body {font-size: 120%;"));
        assertTrue(css.contains("a {color: #1565C0;"));
        assertTrue(css.contains("body.day{color: #212121;}body.sepia{color: #5B4636;}"));
        // Twenty increases from the default 120% must end at exactly 180%, so a change to the step
        // or the top size shows here.
        for (int i = 0; i < 20; i++) {
            settings.increaseFont(RuntimeEnvironment.getApplication());
        }
        assertTrue(settings.generateCss(RuntimeEnvironment.getApplication()).startsWith("body {font-size: 180%;"));
    }
}
