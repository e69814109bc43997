/*
 * Turns the event stream of an XML resource parser into an ordered list of numbered pages, each
 * holding text, image and link elements. parse walks the events and opens a new Page at each page
 * start tag. Any other start tag inside an open page goes to readElement, which picks the element
 * kind, reads its attributes and, for text-bearing kinds, takes in its content through readText.
 * The page reference is cleared at the page end tag, so elements between or before pages are
 * dropped.
 */
package com.zenberel.delivery.ui.help;

import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.zenberel.utils.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a help slideshow from an XML resource (res/xml/help_*.xml):
 *
 * <pre>
 * &lt;help&gt;
 *     &lt;page&gt;
 *         &lt;header align="center"&gt;Title&lt;/header&gt;
 *         &lt;text align="left"&gt;Body text, may hold escaped HTML such as &amp;lt;b&amp;gt;&lt;/text&gt;
 *         &lt;image name="drawable_name"/&gt;
 *         &lt;link url="https://..."&gt;Link text&lt;/link&gt;
 *     &lt;/page&gt;
 * &lt;/help&gt;
 * </pre>
 *
 * Pages are numbered from 1 in file order. Elements keep their order within a page. The align
 * attribute is "center" (default for headers) or "left" (default for texts). Unknown
 * elements are skipped. Runs of white space in texts collapse to one space.
 */
public class HelpParser {

    /**
     * Tag and attribute names are compared with equals, so matching is case-sensitive: "Page" is
     * not a page.
     */
    private static final String TAG_PAGE = "page";
    private static final String TAG_TEXT = "text";
    private static final String TAG_HEADER = "header";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_LINK = "link";

    private static final String ATTR_ALIGN = "align";
    private static final String ATTR_NAME = "name";
    private static final String ATTR_URL = "url";

    /**
     * Separates header texts from body texts inside Text, which both kinds share.
     */
    public enum Style {
        TEXT, HEADER
    }

    public enum Alignment {
        CENTER, LEFT
    }

    /**
     * Holds no data; it only lets one page list mix Text, Image and Link objects.
     */
    public static class HelpElement {
    }

    public static class Text extends HelpElement {
        private final String text;
        private final Style style;
        private final Alignment alignment;

        public Text(String text, Style style, Alignment alignment) {
            this.text = text;
            this.style = style;
            this.alignment = alignment;
        }

        /**
         * HTML.
         */
        public String getText() {
            return text;
        }

        public Style getStyle() {
            return style;
        }

        public Alignment getAlignment() {
            return alignment;
        }
    }

    public static class Image extends HelpElement {
        private final String imagePath;

        public Image(String imagePath) {
            this.imagePath = imagePath;
        }

        /**
         * Name of a drawable resource of the app.
         */
        public String getImagePath() {
            return imagePath;
        }
    }

    public static class Link extends HelpElement {
        private final String text;
        private final String link;

        public Link(String text, String link) {
            this.text = text;
            this.link = link;
        }

        public String getText() {
            return text;
        }

        public String getLink() {
            return link;
        }
    }

    public static class Page {
        private final int number;
        /**
         * parse adds to this field directly, while outside callers get it only through the
         * read-only getElements.
         */
        private final List<HelpElement> elements = new ArrayList<>();

        public Page(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public List<HelpElement> getElements() {
            // The wrapper is a view over the live list, not a snapshot.
            return Collections.unmodifiableList(elements);
        }
    }

    /**
     * Reads all pages and closes the parser. A malformed file gives the pages read before the
     * error (logged).
     */
    public List<Page> parse(XmlResourceParser parser) throws IOException {
        List<Page> pages = new ArrayList<>();
        try {
            Page page = null;
            // Starts from the current event instead of calling next first, so the event the parser
            // already stands on is examined too.
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (TAG_PAGE.equals(name)) {
                        // The number is the count of pages so far plus one, so the third page gets
                        // 3. The page joins the list before its elements are read, so a parse
                        // error midway still returns it.
                        page = new Page(pages.size() + 1);
                        pages.add(page);
                    } else if (page != null) {
                        // For text, header and link, readText leaves the parser on the element's
                        // end tag, so next() below steps past it. For image the parser stays on
                        // the start tag and the END_TAG that follows is ignored.
                        HelpElement element = readElement(parser, name);
                        if (element != null) {
                            page.elements.add(element);
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && TAG_PAGE.equals(parser.getName())) {
                    // Only a page end tag closes the page; end tags of other elements fall
                    // through.
                    page = null;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Only parse errors are caught here, and the pages built so far are still returned; an
            // IOException goes to the caller.
            Log.e("Cannot parse help", e);
        } finally {
            // Runs on success, on a parse error and on an IOException alike.
            parser.close();
        }
        return pages;
    }

    private HelpElement readElement(XmlResourceParser parser, String name)
            throws IOException, XmlPullParserException {
        if (TAG_TEXT.equals(name)) {
            // The alignment must be read now, while the parser is still on the start tag, because
            // readText moves it on.
            Alignment alignment = readAlignment(parser, Alignment.LEFT);
            return new Text(readText(parser), Style.TEXT, alignment);
        } else if (TAG_HEADER.equals(name)) {
            Alignment alignment = readAlignment(parser, Alignment.CENTER);
            return new Text(readText(parser), Style.HEADER, alignment);
        } else if (TAG_IMAGE.equals(name)) {
            // getAttributeValue returns null when the attribute is absent, so an image without
            // name holds null.
            return new Image(parser.getAttributeValue(null, ATTR_NAME));
        } else if (TAG_LINK.equals(name)) {
            String url = parser.getAttributeValue(null, ATTR_URL);
            String text = readText(parser);
            // An empty link body falls back to the URL as its text: <link url="u"/> gives text "u"
            // and link "u".
            return new Link(TextUtils.isEmpty(text) ? url : text, url);
        }
        return null;
    }

    private Alignment readAlignment(XmlResourceParser parser, Alignment defaultAlignment) {
        String value = parser.getAttributeValue(null, ATTR_ALIGN);
        if (value != null) {
            // Compares without regard to case against the enum names, so "Center" gives CENTER;
            // any other value, such as "right", falls through to the default.
            for (Alignment alignment : Alignment.values()) {
                if (alignment.name().equalsIgnoreCase(value)) {
                    return alignment;
                }
            }
        }
        return defaultAlignment;
    }

    /**
     * The text inside the current element; leaves the parser on its end tag.
     */
    private String readText(XmlResourceParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Depth 1 stands for the element whose start tag is current. Nested tags raise it but
        // their text is still kept: <text>a<b>c</b></text> gives "ac".
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends before the closing tag stops the loop, and the text read so
                // far is returned.
                break;
            }
        }
        // XML entities arrive already decoded in TEXT events, so &lt;b&gt; comes out as <b>.
        // Collapsing white space turns "  Hello\n   world " into "Hello world".
        return text.toString().replaceAll("\\s+", " ").trim();
    }
}
