/*
 * Extracts the main article from a web page's HTML and rebuilds it as a standalone document for
 * display. findArticle parses the page and tries several detectors in turn: a common parent of
 * itemprop="articleBody" elements, the longest article element, a single element with id
 * "content", a text-density climb over the cleaned body, and the parent of a lone h1. cleanHtml
 * strips noise before the last two detectors run, and composeArticle flattens the chosen element
 * into a list of content elements. composeArticleAndPost then sets the title, handles images,
 * builds the output through createDocument and fits iframes to the screen. The options and the
 * parsed page live in static fields that findArticle sets and the later steps read, so each call
 * replaces the state of the previous one.
 */
package com.mirero.webtopdf;

import android.content.Context;
import android.text.TextUtils;

import com.mirero.webtopdf.helpers.Utils;
import com.mirero.webtopdf.model.Article;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ArticleFinder {
    public static final String TAG = "Utils";
    public static final String UTF_8 = "UTF-8";

    private static final String TAG_ARTICLE = "article";
    private static final String TAG_DIV = "div";
    private static final String TAG_SPAN = "span";
    private static final String TAG_BODY = "body";
    private static final String TAG_P = "p";
    private static final String TAG_A = "a";
    private static final String TAG_IMG = "img";
    private static final String TAG_TABLE = "table";
    private static final String TAG_H1 = "h1";
    private static final String TAG_B = "b";
    private static final String TAG_I = "i";
    private static final String TAG_CODE = "code";
    private static final String TAG_PICTURE = "picture";
    private static final String TAG_H2 = "h2";
    private static final String TAG_H3 = "h3";
    private static final String TAG_Q = "q";
    private static final String TAG_EM = "em";
    private static final String TAG_BLOCKQUOTE = "blockquote";
    private static final String TAG_H4 = "h4";
    private static final String TAG_H5 = "h5";
    private static final String TAG_H6 = "h6";
    private static final String TAG_STRONG = "strong";
    private static final String TAG_SMALL = "small";
    private static final String TAG_INS = "ins";
    private static final String TAG_CITE = "cite";
    private static final String TAG_LI = "li";
    private static final String TAG_OL = "ol";
    private static final String TAG_UL = "ul";
    private static final String TAG_DEL = "del";
    private static final String TAG_MARK = "mark";
    private static final String TAG_TR = "tr";
    private static final String TAG_TBODY = "tbody";
    private static final String TAG_TD = "td";
    private static final String TAG_IFRAME = "iframe";
    private static final String ATTR_CLASS = "class";
    private static final String ATTR_STYLE = "style";
    private static final String TAG_FIGCAPTION = "figcaption";
    private static final String MY_OWN_CLASS = "my_own_class";
    private static final String ATTR_ID = "id";
    private static final String COMMENT = "comment";
    private static final String TAG_AMP_IMG = "amp-img";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_WIDTH = "width";
    private static final String TAG_PRE = "pre";
    private static final String TAG_HR = "hr";
    private static final String ATTR_PX = "px";
    private static final String TAG_CENTER = "center";
    private static final String TAG_NOINDEX = "noindex";
    private static final String ATTR_DIR = "dir";
    private static final String TAG_SUB = "sub";
    private static final String TAG_SUP = "sup";

    private static Element sCss;
    /**
     * Set by findArticle on each call and read by composeArticleAndPost, processImages and
     * createDocument. When styles are kept, sOriginalDoc is also the document whose body receives
     * the output.
     */
    private static Document sOriginalDoc;
    private static boolean sLoadImages;
    private static boolean sNeedOverrideStyles;
    private static String baseUri;

    /**
     * The detectors run in a fixed order, and the first non-null result wins. Cleaning happens
     * after the three markup-based detectors. A found element is cleaned alone; otherwise the
     * whole document is cleaned, so the coefficient and h1 detectors measure text without menus,
     * comment blocks and scripts. A page with no article still reaches composeArticleAndPost,
     * which returns null for a null element.
     */
    public static Article findArticle(String html, String articleUrl, boolean need_override_styles, boolean loadImages, Context context) {
        sLoadImages = loadImages;
        sNeedOverrideStyles = need_override_styles;
        String url = "";
        try {
            URL current_url = new URL(articleUrl);
            url = "http://" + current_url.getHost();
        } catch (MalformedURLException e) {
        }
        baseUri = url;
        Document document = Jsoup.parse(html, baseUri);
        sOriginalDoc = document;
        if(document != null) {
            Element articleElement = findArticleByItemProp(document);
            if (articleElement == null) {
                articleElement = findArticleByTag(document);
            }
            if (articleElement == null) {
                articleElement = findArticleById(document);
            }
            if (articleElement != null) {
                cleanHtml(articleElement);
            }
            else {
                cleanHtml(document);
            }
            Element body = document.body();
            // The last two detectors need a body and run only when the first three all returned
            // null.
            if (articleElement == null && body != null) {
                articleElement = findArticleByCoefficient(body);
            }
            if (articleElement == null && body != null) {
                articleElement = findArticleByH1(body);
            }
            return composeArticleAndPost(articleElement, articleUrl, document, Utils.getScreenShortestSide(context), Utils.getDensityMultiplier(context));
        }
        else {
            return null;
        }
    }

    /**
     * Adds a heading with finalTitle and a small "sitename" line with title in front of the
     * elements, which changes the passed list. Both strings are put into the HTML without
     * escaping, so any markup in them is parsed. With style override, the output is a new document
     * built from the elements' HTML. Otherwise the original page document is reused with its body
     * replaced, so its head contents stay.
     */
    private static Document createDocument(Elements elements, String title, String finalTitle) {
        elements.add(0, newElement("<h1 style=\"font-size:160%\">" + finalTitle + "</h1>"));
        elements.add(1, newElement("<small class=\"sitename\">" + title + "</small>"));
        Document doc;
        if(sNeedOverrideStyles) {
            doc = Parser.htmlParser().parseInput(elements.outerHtml(), baseUri);
        }
        else {
            // When styles are kept, a stored sCss element, if any, is appended into the body and
            // its HTML is also added to the head.
            doc = sOriginalDoc;
            if (sCss != null) {
                elements.add(sCss);
                doc.head().append(sCss.outerHtml());
            }
            doc.body().html(elements.outerHtml());
        }
        // A title element is appended to the head; in a reused page document the page's own title
        // element remains as well.
        doc.head().append("<title>" + finalTitle + "</title>");
        return doc;
    }

    /**
     * Removes noise from the element's subtree in place. getAllElements lists the root first, so
     * the loop starts at index 1 and never removes the root; body elements are also skipped. The
     * checks run in order, and each one that matches removes the element and moves on: a class
     * containing "modal", a modal, script or meta tag, a link-heavy menu or navigation class, a
     * short footer, svg, video, form or button, a comment block, and finally a short element whose
     * class or id contains a word from classes.
     */
    private static void cleanHtml(Element articleElement) {
        String[] classes = {
                "social",
                "footer",
                "shar",
                "posts",
                "topics",
                "aside",
                "newsletter",
                "ads",
                "banner",
                "hidden",
                "sidebar",
                "lates",
                "widget"
        };
        String[] tags = {
                "footer",
                "svg",
                "video",
                "form",
                "button"
        };
        Elements allElements = articleElement.getAllElements();
        // The list is taken once, so elements inside an already removed one are still visited;
        // removing them again only changes the detached subtree.
        for (int i = 1; i < allElements.size(); i++) {
            Element el = allElements.get(i);
            if (el.tagName().equals(TAG_BODY)) {
                continue;
            }
            if(el.className().toLowerCase().contains("modal")) {
                el.remove();
                continue;
            }
            boolean should_delete = false;
            final String[] bad_tags = {"modal", "script", "meta"};
            for (String tag : bad_tags) {
                if (el.tagName().equals(tag)) {
                    should_delete = true;
                    el.remove();
                    break;
                }
            }
            if (should_delete) {
                continue;
            }
            // The element's text length is compared with the summed own text of links selected
            // from allElements, and the element is removed when that link text is longer.
            if (el.className().toLowerCase().contains("menu") || el.className().toLowerCase().contains("navigation")) {
                final int parent_length = el.text().length();
                int children_length = 0;
                Elements links = allElements.select(TAG_A);
                for (Element link : links) {
                    children_length += link.ownText().length();
                }
                if (parent_length < children_length) {
                    el.remove();
                    continue;
                }
            }
            String tag = el.tagName();
            boolean isNoiseTag = false;
            String className;
            String id;
            for (String s : tags) {
                // Noise tags are removed only when short; a form or footer with 500 or more
                // characters of text stays.
                if (tag.equals(s) && el.text().length() < 500) {
                    isNoiseTag = true;
                    break;
                }
            }
            if (isNoiseTag) {
                el.remove();
            } else {
                className = el.className().toLowerCase();
                id = el.id().toLowerCase();
                boolean delete = false;
                // This check uses the raw id, so it is case-sensitive, unlike the lower-cased
                // class check below.
                if (el.id().contains(COMMENT)) {
                    delete = true;
                }
                if (className.contains(COMMENT)) {
                    int div_count = el.select(TAG_DIV).size();
                    // The element itself is among the matches, so it is not counted.
                    int contains_comment = el.getElementsByAttributeValueContaining(ATTR_CLASS, COMMENT).size() - 1;
                    boolean is_only_class = el.classNames().size() <= 1;
                    // For example, a div with classes "comments box" and no nested comment-class
                    // element is removed, because div_count counts the div itself. The same div
                    // with one nested comment-class element stays, and that nested element is
                    // judged on its own later in the loop.
                    if ((contains_comment == 0 && div_count > 0) || is_only_class) {
                        delete = true;
                    }
                }
                if (delete) {
                    el.remove();
                } else {
                    // Elements with more than 500 characters of text are never removed by the word
                    // list below, so a large wrapper whose class merely contains such a word
                    // survives.
                    if (el.text().length() > 500) {
                        continue;
                    }
                    for (String s : classes) {
                        if (className.contains(s) || id.contains(s)) {
                            delete = true;
                            break;
                        }
                    }
                    if (delete)
                        el.remove();
                }
            }
        }
    }

    /**
     * Returns the shared parent of all itemprop="articleBody" elements, so an article body split
     * into parts under one parent comes back whole. It returns null when there are none or when
     * they sit under different parents.
     */
    private static Element findArticleByItemProp(Element body) {
        Elements articles = body.getElementsByAttributeValue("itemprop", "articleBody");
        if (articles.size() > 0) {
            Element parent = articles.first().parent();
            for (Element e : articles) {
                if (!e.parent().equals(parent)) {
                    return null;
                }
            }
            return parent;
        }
        return null;
    }

    /**
     * Accepts only a unique id="content" element. Its text, minus the text of its links, must be
     * at least 500 characters; two or more matches give null.
     */
    private static Element findArticleById(Element body) {
        Elements articles = body.getElementsByAttributeValue(ATTR_ID, "content");
        if (articles.size() > 1) {
            return null;
        }
        if (articles.size() > 0) {
            Element article = articles.first();
            Elements links = articles.select(TAG_A);
            int link_length = 0;
            for (Element e : links) {
                link_length += e.text().length();
            }
            if (article.text().length() - link_length < 500) {
                return null;
            }
            return article;
        }
        return null;
    }

    /**
     * Scores containers by the own text they hold, then widens the best one while a wider ancestor
     * adds mostly sentence text. Each element with own text, except h1, credits its own-text
     * length to its nearest div, article, body or noindex ancestor-or-self. Text under noindex, or
     * under a container whose style is exactly "display:none;", is ignored. The result must have
     * over 300 characters of text and at least twice as much text as link text, else null.
     */
    private static Element findArticleByCoefficient(Element body) {
        Elements element_with_text = new Elements();
        for(Element el : body.getAllElements()) {
            if(el.ownText().length() > 0) {
                element_with_text.add(el);
            }
        }
        List<MeasuredParent> articles = new LinkedList<>();
        for(Element ownText : element_with_text) {
            if(ownText.tagName().equals(TAG_H1)) {
                continue;
            }
            final int valuable_length = ownText.ownText().length();
            Element parent = ownText;
            // The climb starts at the element itself, so a div with own text credits itself. Since
            // all elements lie under body, it stops at body at the latest.
            while(!parent.tagName().equals(TAG_DIV) && !parent.tagName().equals(TAG_ARTICLE) &&
                    !parent.tagName().equals(TAG_BODY) && !parent.tagName().equals(TAG_NOINDEX) &&
                    !parent.tagName().equals(TAG_BODY)) {
                parent = parent.parent();
            }
            if(parent.tagName().equals(TAG_NOINDEX)) {
                continue;
            }
            if(parent.attr(ATTR_STYLE).equals("display:none;")) {
                continue;
            }
            if(articles.size() == 0) {
                articles.add(new MeasuredParent(parent).setLength(valuable_length));
            }
            else {
                // MeasuredParent equality follows the element, so indexOf finds an existing entry
                // for the same container, and that entry's length is increased instead of a
                // duplicate being added.
                final MeasuredParent parent_item = new MeasuredParent(parent);
                int listIndex = articles.indexOf(parent_item);
                if(listIndex < 0) {
                    articles.add(parent_item);
                    parent_item.setLength(valuable_length);
                    continue;
                }
                MeasuredParent existing = articles.get(listIndex);
                existing.setLength(existing.getLength() + valuable_length);
            }
        }
        if(articles.size() == 0) {
            return null;
        }
        else {
            Collections.sort(articles);
        }
        Element parent = articles.get(0).getParent();
        // length counts own text only in elements whose own text contains a dot.
        int length = calculateOwnText(parent.getElementsContainingOwnText("."));
        Elements all_parents = parent.parents();
        Element new_article = parent;
        for(Element nextParent : all_parents) {
            //skip the direct parent
            if(all_parents.indexOf(nextParent) == 0) {
                continue;
            }
            if(nextParent.tagName().equals(TAG_BODY)) {
                //do not allow to set body as the parent
                break;
            }
            int next_length = calculateOwnText(nextParent.getElementsContainingOwnText("."));
            // Worked example: length is 2000 and next_length is 3000, and nextParent has 10 more
            // dot-bearing elements, so coef_diff is 100. If nextParent has 50 more elements
            // overall, dom_diff is max(2, 1) = 2 and coef is 50, which is above 25, so nextParent
            // is taken. The max with 1 in both places avoids dividing by zero and keeps small DOM
            // growth from raising the score.
            float coef_diff = ((next_length - length) * 1.0f) / Math.max(1, nextParent.getElementsContainingOwnText(".").size() - parent.getElementsContainingOwnText(".").size());
            float dom_diff = Math.max((nextParent.getAllElements().size() - parent.getAllElements().size()) * 0.04f, 1);
            float coef = coef_diff / dom_diff;
            if(coef > 25) {
                new_article = nextParent;
            }
            // parent and length advance on every step, so each ancestor is compared with the one
            // just below it, not with the first container. A later ancestor can still be taken
            // after an earlier one failed.
            parent = nextParent;
            length = next_length;
        }
        //then check if new found parent has links inside
        Elements links = new_article.select(TAG_A);
        // Starting at 1 keeps the integer division below from dividing by zero. For example, 1000
        // characters of text with 400 of link text gives 1000 / 401 = 2, which passes.
        int link_length = 1;
        for(Element e : links) {
            link_length += e.text().length();
        }
        boolean hasMoreLinks = new_article.text().length() / link_length < 2;
        //reject a parent whose text is less than twice as long as its link text
        if (new_article.text().length() > 300 && !hasMoreLinks) {
            return new_article;
        }
        return null;
    }

    /**
     * Sums own-text lengths only, so text of nested elements in the list is not counted twice.
     */
    private static int calculateOwnText(Elements containingOwnText) {
        int length = 0;
        for (Element el : containingOwnText) {
            length += el.ownText().length();
        }
        return length;
    }

    /**
     * Takes the parent of the page's only h1 when that parent holds more than 300 characters of
     * text; zero or several h1 elements give null.
     */
    private static Element findArticleByH1(Element body) {
        Elements values = body.select(TAG_H1);
        if(values.size() == 1) {
            Element h1 = values.first();
            boolean h1desc = h1.parent().text().length() > 300;
            if(h1 != null && h1desc) {
                return h1.parent();
            }
        }
        return null;
    }

    /**
     * The top article element is accepted only if its text exceeds 600 characters; a page with no
     * article elements gives null.
     */
    private static Element findArticleByTag(Element body) {
        Elements selects = body.select(TAG_ARTICLE);
        if (selects.size() > 0) {
            // The article with the longest text comes first.
            Collections.sort(selects, new Comparator<Element>() {
                @Override
                public int compare(Element o1, Element o2) {
                    return Integer.compare(o2.text().length(), o1.text().length());
                }
            });
            Element article = selects.first();
            boolean isLongEnough = article.text().length() > 600;
            if (article != null && isLongEnough) {
                return article;
            }
        }
        return null;
    }

    /**
     * Prunes the chosen element, picks the title, handles images in the whole page and flattens
     * the element with composeArticle. It then drops trailing empty items, builds the document and
     * fits iframes to the screen width. screen_size and density come from Utils for the caller's
     * context.
     */
    private static Article composeArticleAndPost(Element resultArticle, String url, Document doc, int screen_size, float density) {
        if (resultArticle == null) {
            return null;
        }
        if (sNeedOverrideStyles) {
            Elements headers = resultArticle.select("header");
            if(headers.size() > 0) {
                headers.remove();
            }
        }
        // noindex blocks are removed from the article whatever the style setting.
        Elements no_index_tags = resultArticle.select(TAG_NOINDEX);
        int size = no_index_tags.size();
        while(size > 0) {
            no_index_tags.get(--size).remove();
        }
        String title = doc.title();
        Elements h1s = resultArticle.select(TAG_H1);
        String finalTitle = title;
        if (h1s.size() > 0) {
            Element h1 = h1s.get(0);
            String text = h1.text();
            String h1Text = text.replace('\u00a0', ' ');
            String pageTitle = title != null ? title.replace('\u00a0', ' ') : "";
            // When the page title contains the first h1's text, compared with non-breaking spaces
            // made plain, that h1 is removed and its text becomes the heading, so it is not shown
            // twice. Otherwise the full page title is used and the h1 stays.
            if (pageTitle.contains(h1Text)) {
                h1.remove();
                finalTitle = text;
            }
        }
        // processImages works on the whole page, which includes resultArticle, so its images are
        // handled before composeArticle collects them.
        processImages(doc, url);
        Elements articleElements;
        articleElements = composeArticle(resultArticle);
        int documentSize = articleElements.size();
        // Items are dropped from the end until an img or an item with text is reached; an empty
        // list stays empty.
        while (documentSize > 0) {
            Element e = articleElements.get(--documentSize);
            if (e.tagName().equals(TAG_IMG) || e.text().length() > 0) {
                break;
            }
            articleElements.remove(e);
        }
        // The page's own styles are cleared before the title heading is added, so it keeps its size.
        if (sNeedOverrideStyles) {
            for (Element e : articleElements.select("*")) {
                clearStyle(e);
            }
        }
        // url is passed as the title argument, so the small line under the heading shows the page
        // address.
        Document postHtml = createDocument(articleElements, url, finalTitle);
        setTextDirection(doc, postHtml);
        Elements iframes = postHtml.select(TAG_IFRAME);
        for(Element element : iframes) {
            try {
                // Percentage sizes are dropped. The iframe then gets the full-width style when no
                // size is left, or is scaled below when both numeric sizes remain.
                if (element.attr(ATTR_HEIGHT).contains("%")) {
                    element.removeAttr(ATTR_HEIGHT);
                }
                if (element.attr(ATTR_WIDTH).contains("%")) {
                    element.removeAttr(ATTR_WIDTH);
                }
                if (element.attr(ATTR_WIDTH).equals("") && element.attr(ATTR_HEIGHT).equals("")) {
                    //without any size the iframe is fitted into the window width
                    element.attr(ATTR_STYLE, "width: 100%;");
                }
                String width = element.attr(ATTR_WIDTH);
                String height = element.attr(ATTR_HEIGHT);
                if (!width.equals("") && !height.equals("")) {
                    width = width.replace(ATTR_PX, "");
                    height = height.replace(ATTR_PX, "");
                    width = width.replaceAll(ATTR_PX, "").replaceAll(" ", "");
                    height = height.replaceAll(ATTR_PX, "").replaceAll(" ", "");
                    // A value that is still not an integer throws NumberFormatException, which is
                    // caught below. That iframe keeps its attributes as they were after the
                    // percentage step.
                    int width_i = Integer.valueOf(width);
                    int height_i = Integer.valueOf(height);
                    //leave 8 dp padding on each side
                    float padding = 8 * 2;
                    // The width is in density-independent units. For example, 1080 px at density 3
                    // gives 360 − 16 = 344.
                    int new_width = Math.round(screen_size / density - padding);
                    float coef = new_width * 1.0f / width_i;
                    // Keeps the aspect ratio. A 560×315 iframe scaled to width 344 gets height
                    // round(315 × 344/560) = 194.
                    int new_height = Math.round(height_i * coef);
                    element.attr(ATTR_WIDTH, String.valueOf(new_width));
                    element.attr(ATTR_HEIGHT, String.valueOf(new_height));
                }
            }
            catch (NumberFormatException e) {
            }
        }
        return new Article(url, postHtml);
    }

    /**
     * Selects img, amp-img and picture elements in the whole document. With images on, their
     * style, width and height attributes are removed; with images off, the elements themselves are
     * removed, which also removes any img inside a picture.
     */
    private static void processImages(Document doc, String url) {
        Elements images = doc.select("img, amp-img, picture");
        if (sLoadImages) {
            for (Element img : images) {
                clearStyle(img);
                clearSizeAttributes(img);
            }
        }
        else {
            for (Element img : images) {
                img.remove();
            }
        }
    }

    /**
     * Splits a container's child nodes into paragraph elements, using <br>, empty or single-space
     * nodes and the end of the list as breaks. Nodes of two characters or less and comments are
     * skipped, and each <hr> node becomes a new hr element. A run made of exactly one node whose
     * HTML starts with '<' is re-parsed as that element; any other run is wrapped in a new p.
     * Example: the nodes "First line", <br>, "Second line" give two p elements.
     */
    private static Elements parseContentDiv(Element div) {
        Elements list = new Elements();
        List<Node> nodes = div.childNodes();
        StringBuilder ownText = new StringBuilder();
        //number of collected nodes since the last emitted paragraph
        int count = 0;
        for(Node node : nodes) {
            String text = node.toString();
            if (text.equals("<hr>")) {
                list.add(new Element(Tag.valueOf(TAG_HR), ""));
            }
            else if (text.equals("<br>") || text.equals("") || text.equals(" ") || nodes.indexOf(node) == nodes.size() - 1) {
                if (nodes.indexOf(node) == nodes.size() - 1) {
                    ownText.append(text);
                }
                if(ownText.length() != 0) {
                    Element p;
                    if (ownText.toString().charAt(0) == '<' && count == 1) {
                        p = newElement(ownText.toString());
                    }
                    else {
                        p = new Element(Tag.valueOf(TAG_P), "");
                        p.append(ownText.toString());
                    }
                    ownText.setLength(0);
                    count = 0;
                    p.addClass(MY_OWN_CLASS);
                    list.add(p);
                }
            }
            else {
                // A comment is no content, and re-parsed alone it would give no element.
                if(text.length() > 2 && !(node instanceof Comment)) {
                    count++;
                    ownText.append(text);
                }
            }
        }
        return list;
    }

    /**
     * Parses an HTML fragment and returns the first element inside the new document's body. The
     * fragment must yield such an element, else get(4) throws IndexOutOfBoundsException. The class
     * is added to the throwaway document, not to the returned element.
     */
    private static Element newElement(String html) {
        Document doc = Parser.htmlParser().parseInput(html, "");
        doc.addClass(MY_OWN_CLASS);
        //index 4 follows the document, html, head and body elements
        List<Element> elements = doc.getAllElements();
        return elements.get(4);
    }

    /**
     * Collects the content elements of an article, recursing into containers.
     * @param article - web page element which was parsed by Jsoup and which contains article content
     * @return Elements which contains article's tags and text
     */
    private static Elements composeArticle(Element article) {
        Elements elements = new Elements();
        List<Element> children;
        // An element with more than three characters of own text is split into paragraphs by
        // parseContentDiv; otherwise its child elements are walked. The equals guard below skips
        // the container itself if it appears among them.
        if (article.ownText().length() > 3)
        {
            children = parseContentDiv(article);
        }
        else {
            children = article.children();
        }
        for (Element child : children) {
            if (child.equals(article)) {
                continue;
            }
            String tag = child.tagName();
            //проверка на блок текста - достигается ли средняя длина в 30 символов без ссылок
            //если нет - продолжаем рекурсию
            boolean is_text_block = false;
            boolean need_restart_composing = false;
            boolean contains_img = child.select("img,amp-img, iframe").size() > 0;
            int imgs = child.select("img, amp-img, picture").size();
            int brs = child.select("br").size();
            int spans = child.select(TAG_SPAN).size();
            int children_size = Math.max(child.children().size() - brs - spans, 1);
            if (children_size > 0) {
                int link_length = calculateOwnText(child.select(TAG_A));
                // Example: a child with 3 counted children, 200 characters of text, 20 characters
                // of link own text and one image scores (200 - 20 + 100) / 3 = 93, so it is a text
                // block. Math.max keeps children_size at least 1.
                is_text_block = (child.text().length() - link_length + imgs * 100) / children_size > 30;
            }
            else {
                need_restart_composing = true;
            }
            // The switch relies on fall-through: a case that does not continue drops into the next
            // group's checks, ending at the container group or at a break. A child that leaves the
            // switch without being added is recursed into only if it contains media or an h1 or
            // counts as a text block; otherwise it is dropped.
            switch (tag) {
                case TAG_STRONG:
                case TAG_B:
                case TAG_I:
                case TAG_Q:
                case TAG_EM:
                case TAG_H1:
                case TAG_H2:
                case TAG_H3:
                case TAG_H4:
                case TAG_H5:
                case TAG_H6:
                case TAG_LI:
                case TAG_OL:
                case TAG_UL:
                case TAG_DEL:
                case TAG_INS:
                case TAG_SUB:
                case TAG_SUP:
                case TAG_CITE:
                case TAG_MARK:
                case TAG_SMALL:
                case TAG_BLOCKQUOTE:
                    // An empty inline or heading tag without media is removed from the page tree,
                    // not just skipped; one holding only media is flattened recursively.
                    if (!contains_img && !child.hasText()) {
                        child.remove();
                        continue;
                    }
                    else if(!child.hasText() && contains_img) {
                        elements.addAll(composeArticle(child));
                        continue;
                    }
                    //no break: falls through to the next checks
                case TAG_A:
                case TAG_P:
                case TAG_FIGCAPTION:
                    // A lone image child stands for the element only when the element has no text
                    // of its own.
                    if((child.children().size() == 1 && contains_img && child.ownText().isEmpty())) {
                        elements.add(child.child(0));
                        continue;
                    }
                    if (child.hasText() || contains_img) {
                        elements.add(child);
                        continue;
                    }
                // A table has its width and height removed, then shares the check for table parts.
                case TAG_TABLE:
                    if (child.tagName().equals(TAG_TABLE)) {
                        clearSizeAttributes(child);
                    }
                case TAG_TD:
                case TAG_TR:
                case TAG_TBODY:
                    // Table parts with no div inside are kept whole; with a div they fall through
                    // to the container group.
                    if (child.select(TAG_DIV).size() == 0 && (child.hasText() || contains_img)) {
                        elements.add(child);
                        continue;
                    }
                case TAG_CENTER:
                case TAG_ARTICLE:
                case TAG_DIV:
                case TAG_SPAN:
                    // Containers without media are kept whole. Containers with media break out and
                    // are always recursed into below, so their images become separate entries.
                    if(!contains_img) {
                        elements.add(child);
                        continue;
                    }
                    break;
                case TAG_IMG:
                case TAG_AMP_IMG:
                case TAG_PICTURE:
                case TAG_PRE:
                case TAG_CODE:
                case TAG_HR:
                case TAG_IFRAME:
                    elements.add(child);
                    continue;
                default:
                    break;
            }
            // For example, a child with an unlisted tag, 4 counted children and 100 characters of
            // text scores 25; without media or an h1 it is dropped.
            if(!contains_img && !(child.select(TAG_H1).size() > 0) && !need_restart_composing && !is_text_block) {
                continue;
            }
            elements.addAll(composeArticle(child));
        }
        return elements;
    }

    private static void clearSizeAttributes(Element element) {
        element.removeAttr(ATTR_WIDTH);
        element.removeAttr(ATTR_HEIGHT);
    }

    /**
     * pre elements keep their style attribute.
     */
    private static void clearStyle(Element element) {
        if (element.tagName().equals(TAG_PRE)) {
            return;
        }
        element.removeAttr(ATTR_STYLE);
    }

    /**
     * Copies a dir attribute from the original page's head to the new head and body; an absent or
     * empty one leaves them unchanged.
     */
    private static void setTextDirection(Document original, Document doc) {
        String dir = original.head().attr(ATTR_DIR);
        if(!TextUtils.isEmpty(dir)) {
            doc.head().attr(ATTR_DIR, dir);
            doc.body().attr(ATTR_DIR, dir);
        }
    }

    /**
     * Pairs a container element with the summed own-text length credited to it. Equality and hash
     * follow the element alone, so list lookups match by container whatever the length. compareTo
     * orders by length, largest first, so sorting puts the container with the most text first.
     */
    private static class MeasuredParent implements Comparable<MeasuredParent> {
        private Element mParent;
        private int mLength;

        MeasuredParent(Element parent) {
            mParent = parent;
            mLength = 0;
        }

        public Element getParent() {
            return mParent;
        }

        public int getLength() {
            return mLength;
        }

        public MeasuredParent setLength(int length) {
            mLength = length;
            return this;
        }

        @Override
        public int compareTo(MeasuredParent o) {
            return o.getLength() - mLength;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            MeasuredParent other = (MeasuredParent) obj;
            return mParent.equals(other.getParent());
        }

        @Override
        public int hashCode() {
            return mParent.hashCode();
        }

        @Override
        public String toString() {
            return mParent.tag() + " " + mLength;
        }
    }
}
