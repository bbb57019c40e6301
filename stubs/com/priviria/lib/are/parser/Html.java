// Stands in for the Android Rich-text Editor's (chinalwb ARE, not on Maven Central) Html parser:
// html <-> Spanned for the styles the editor writes (bold, italic, underline, strike-through,
// font colour, background colour, links, line breaks). fromHtml reads any html through TagSoup.
package com.priviria.lib.are.parser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import com.priviria.lib.are.spans.AreUrlSpan;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

public class Html {

    /** The context of the last parse (set by the callers before fromHtml). */
    public static Context sContext;

    private static final HTMLSchema SCHEMA = new HTMLSchema();

    private Html() {
    }

    // ---------------------------------------------------------------- Spanned -> html

    /**
     * Each run of text between span changes is written with the tags of the spans over it; line
     * breaks become br, and spaces that html would fold (at a line start or after a space) nbsp.
     */
    public static String toHtml(Spanned text) {
        StringBuilder out = new StringBuilder();
        int len = text.length();
        int next;
        for (int i = 0; i < len; i = next) {
            next = text.nextSpanTransition(i, len, CharacterStyle.class);
            ArrayList<String[]> tags = new ArrayList<>();
            for (Object span : text.getSpans(i, next, CharacterStyle.class)) {
                if (text.getSpanStart(span) >= next || text.getSpanEnd(span) <= i) continue;
                String[] tag = tagOf(span);
                if (tag != null) tags.add(tag);
            }
            // one nesting order whatever order the spans were set in
            tags.sort((a, b) -> a[2].compareTo(b[2]));
            for (String[] tag : tags) out.append(tag[0]);
            escape(out, text, i, next);
            for (int t = tags.size() - 1; t >= 0; t--) out.append(tags.get(t)[1]);
        }
        return out.toString();
    }

    // open tag, close tag, and the rank of its nesting (outermost first)
    private static String[] tagOf(Object span) {
        if (span instanceof URLSpan) {
            return new String[]{"<a href=\"" + attr(((URLSpan) span).getURL()) + "\">", "</a>", "0"};
        } else if (span instanceof StyleSpan) {
            int style = ((StyleSpan) span).getStyle();
            if (style == Typeface.BOLD) return new String[]{"<b>", "</b>", "3"};
            if (style == Typeface.ITALIC) return new String[]{"<i>", "</i>", "4"};
            if (style == Typeface.BOLD_ITALIC) return new String[]{"<b><i>", "</i></b>", "3"};
        } else if (span.getClass() == UnderlineSpan.class) {
            return new String[]{"<u>", "</u>", "5"};
        } else if (span instanceof StrikethroughSpan) {
            return new String[]{"<strike>", "</strike>", "6"};
        } else if (span instanceof ForegroundColorSpan) {
            return new String[]{"<font color=\"" + hex(((ForegroundColorSpan) span).getForegroundColor()) + "\">", "</font>", "1"};
        } else if (span instanceof BackgroundColorSpan) {
            return new String[]{"<span style=\"background-color:" + hex(((BackgroundColorSpan) span).getBackgroundColor()) + "\">", "</span>", "2"};
        }
        return null;
    }

    private static String hex(int color) {
        return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void escape(StringBuilder out, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.append("<br>");
            } else if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == ' ' && (i == 0 || text.charAt(i - 1) == ' ' || text.charAt(i - 1) == '\n'
                    || i == text.length() - 1 || text.charAt(i + 1) == '\n')) {
                out.append("&nbsp;");
            } else {
                out.append(c);
            }
        }
    }

    // ---------------------------------------------------------------- html -> Spanned

    public static Spanned fromHtml(String source) {
        Converter converter = new Converter();
        // A null source gives an empty text in this stub, whereas android.text.Html's fromHtml
        // throws a NullPointerException when it wraps null in a StringReader.
        if (source == null) return converter.text;
        // When parsing fails partway, this stub keeps the text converted so far, whereas
        // android.text.Html's converter rethrows the IOException or SAXException as a
        // RuntimeException.
        try {
            Parser parser = new Parser();
            parser.setProperty(Parser.schemaProperty, SCHEMA);
            parser.setContentHandler(converter);
            parser.parse(new InputSource(new StringReader(source)));
        } catch (Exception e) {
            // unreadable html: what was read so far
        }
        return converter.text;
    }

    private static class Mark {
        final String tag;
        final int start;
        final Object[] spans;

        Mark(String tag, int start, Object... spans) {
            this.tag = tag;
            this.start = start;
            this.spans = spans;
        }
    }

    private static class Converter extends DefaultHandler {
        final SpannableStringBuilder text = new SpannableStringBuilder();
        private final ArrayList<Mark> marks = new ArrayList<>();
        // a block (p, div, li, h1...) that ended asks for a line break before what follows it
        private boolean pendingBreak;

        private void flushBreak() {
            if (pendingBreak) {
                text.append('\n');
                pendingBreak = false;
            }
        }

        // the break is written lazily, before the next text, so a trailing block end adds nothing
        private void blockStart() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') pendingBreak = true;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            String tag = localName.toLowerCase(Locale.ROOT);
            switch (tag) {
                case "br":
                    flushBreak();
                    text.append('\n');
                    return;
                case "p":
                case "div":
                case "li":
                case "blockquote":
                case "h1":
                case "h2":
                case "h3":
                case "h4":
                case "h5":
                case "h6":
                    blockStart();
                    // Headings only become bold in this stub, whereas android.text.Html also
                    // enlarges them with a RelativeSizeSpan for each level from h1 to h6.
                    if (tag.charAt(0) == 'h' && tag.length() == 2) {
                        marks.add(new Mark(tag, text.length(), new StyleSpan(Typeface.BOLD)));
                    }
                    return;
                case "b":
                case "strong":
                    marks.add(new Mark(tag, text.length(), new StyleSpan(Typeface.BOLD)));
                    return;
                case "i":
                case "em":
                case "cite":
                case "dfn":
                    marks.add(new Mark(tag, text.length(), new StyleSpan(Typeface.ITALIC)));
                    return;
                case "u":
                case "ins":
                    marks.add(new Mark(tag, text.length(), new UnderlineSpan()));
                    return;
                case "s":
                case "strike":
                case "del":
                    marks.add(new Mark(tag, text.length(), new StrikethroughSpan()));
                    return;
                case "a":
                    String href = attributes.getValue("", "href");
                    marks.add(new Mark(tag, text.length(), href == null ? new Object[0] : new Object[]{new AreUrlSpan(href)}));
                    return;
                case "font":
                    Integer color = parseColor(attributes.getValue("", "color"));
                    marks.add(new Mark(tag, text.length(), color == null ? new Object[0] : new Object[]{new ForegroundColorSpan(color)}));
                    return;
                case "span":
                    marks.add(new Mark(tag, text.length(), styleSpans(attributes.getValue("", "style"))));
                    return;
                // Tags not listed above add no span in this stub; android.text.Html, for example,
                // turns img into an image span.
                default:
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            String tag = localName.toLowerCase(Locale.ROOT);
            for (int m = marks.size() - 1; m >= 0; m--) {
                Mark mark = marks.get(m);
                if (mark.tag.equals(tag)) {
                    marks.remove(m);
                    if (text.length() > mark.start) {
                        for (Object span : mark.spans) {
                            text.setSpan(span, mark.start, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    break;
                }
            }
            switch (tag) {
                case "p":
                case "div":
                case "li":
                case "blockquote":
                case "h1":
                case "h2":
                case "h3":
                case "h4":
                case "h5":
                case "h6":
                    blockStart();
                    return;
                default:
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            if (length == 0) return;
            StringBuilder sb = new StringBuilder(length);
            for (int i = start; i < start + length; i++) {
                char c = ch[i];
                // source line breaks are white space in html; nbsp is how spaces are kept
                if (c == '\n' || c == '\r' || c == '\t') c = ' ';
                else if (c == '\u00A0') c = ' ';
                sb.append(c);
            }
            flushBreak();
            text.append(sb);
        }

        private static Object[] styleSpans(String style) {
            ArrayList<Object> spans = new ArrayList<>();
            if (style != null) {
                for (String decl : style.split(";")) {
                    int colon = decl.indexOf(':');
                    if (colon < 0) continue;
                    String name = decl.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    Integer color = parseColor(decl.substring(colon + 1).trim());
                    if (color == null) continue;
                    if (name.equals("color")) spans.add(new ForegroundColorSpan(color));
                    else if (name.equals("background-color") || name.equals("background"))
                        spans.add(new BackgroundColorSpan(color));
                }
            }
            return spans.toArray();
        }

        private static Integer parseColor(String value) {
            if (value == null || value.isEmpty()) return null;
            try {
                return Color.parseColor(value.trim());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
