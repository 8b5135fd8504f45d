/*
 * Stand-in for ja.lingo.readers.dsl.DslConverter, a library that no registry serves here. Written for
 * this project from the public Lingvo DSL format: it turns the DSL markup of one dictionary entry body
 * into HTML for Html.fromHtml or a WebView.
 */
package ja.lingo.readers.dsl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a DSL card body to HTML. Each body line becomes a line of its own: a div with a left
 * margin when the line carries [m]..[m9], otherwise a line ended by br. Formatting tags become HTML
 * tags, [ref] and &lt;&lt;word&gt;&gt; become bword:// links, [url] a link to itself; {{comments}} and
 * [s]media[/s] are dropped, ~ stands for the headword and every other tag is dropped with its text kept.
 */
public class DslConverter {
    private static final String LINK_PREFIX = "bword://";

    /** Open formatting tags: {name, opening html, closing html}, innermost last. */
    private final List<String[]> open = new ArrayList<>();
    private StringBuilder line;
    private StringBuilder linkWord;
    private String linkPrefix;
    private int linkStart;
    private int margin;

    public DslConverter(Context context) {
    }

    public String convertBody(String title, String body) {
        String headword = title == null ? "" : title;
        open.clear();
        StringBuilder html = new StringBuilder();
        boolean needBreak = false;
        for (String raw : stripComments(body).split("\r?\n")) {
            String text = raw.trim();
            if (text.isEmpty()) {
                continue;
            }
            line = new StringBuilder();
            linkWord = null;
            margin = -1;
            for (String[] tag : open) {
                line.append(tag[1]);
            }
            convertLine(text, headword);
            endLink();
            for (int k = open.size() - 1; k >= 0; k--) {
                line.append(open.get(k)[2]);
            }
            if (needBreak) {
                html.append("<br/>");
            }
            if (margin >= 0) {
                html.append("<div style=\"margin-left:").append(margin).append("em\">").append(line).append("</div>");
            } else {
                html.append(line);
            }
            needBreak = margin < 0;
        }
        return html.toString();
    }

    /** Removes {{...}} comments, which may span lines; escaped braces stay. */
    private static String stripComments(String body) {
        StringBuilder out = new StringBuilder(body.length());
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '\\' && i + 1 < body.length()) {
                out.append(c).append(body.charAt(++i));
            } else if (body.startsWith("{{", i)) {
                int end = body.indexOf("}}", i + 2);
                i = end < 0 ? body.length() : end + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private void convertLine(String s, String headword) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (i + 1 < s.length()) {
                    text(String.valueOf(s.charAt(++i)));
                }
            } else if (c == '~') {
                text(headword);
            } else if (c == '^' && s.startsWith("~", i + 1)) {
                text(swapFirstCase(headword));
                i++;
            } else if (s.startsWith("<<", i) && linkWord == null) {
                startLink(LINK_PREFIX);
                i++;
            } else if (s.startsWith(">>", i) && linkWord != null) {
                endLink();
                i++;
            } else if (c == '[' && s.indexOf(']', i) > i) {
                int end = s.indexOf(']', i);
                String tag = s.substring(i + 1, end).trim();
                i = end;
                if (tag.equals("s")) {
                    int close = s.indexOf("[/s]", i);
                    i = close < 0 ? s.length() : close + 3;
                } else {
                    tag(tag);
                }
            } else {
                text(String.valueOf(c));
            }
        }
    }

    private void tag(String tag) {
        boolean closing = tag.startsWith("/");
        String[] parts = (closing ? tag.substring(1) : tag).trim().split("\\s+", 2);
        String name = parts[0];
        String arg = parts.length > 1 ? parts[1] : "";
        if (name.matches("m\\d?")) {
            if (!closing && margin < 0) {
                margin = name.length() > 1 ? name.charAt(1) - '0' : 0;
            }
        } else if (name.equals("ref") || name.equals("url")) {
            if (closing) {
                endLink();
            } else if (linkWord == null) {
                startLink(name.equals("ref") ? LINK_PREFIX : "");
            }
        } else if (closing) {
            close(name);
        } else {
            String[] html = html(name, arg);
            if (html != null) {
                open.add(new String[]{name, html[0], html[1]});
                line.append(html[0]);
            }
        }
    }

    /** Opening and closing html of a formatting tag, or null for a tag whose text is kept plain. */
    private static String[] html(String name, String arg) {
        switch (name) {
            case "b":
            case "i":
            case "u":
            case "sup":
            case "sub":
                return new String[]{"<" + name + ">", "</" + name + ">"};
            case "c":
                String color = arg.replaceAll("[^#A-Za-z0-9]", "");
                return new String[]{"<font color=\"" + (color.isEmpty() ? "green" : color) + "\">", "</font>"};
            case "p":
                return new String[]{"<i class=\"p\">", "</i>"};
            case "ex":
            case "com":
                return new String[]{"<span class=\"" + name + "\">", "</span>"};
            default:
                return null;
        }
    }

    /** Closes the innermost open tag of that name, reopening the tags opened inside it. */
    private void close(String name) {
        for (int k = open.size() - 1; k >= 0; k--) {
            if (open.get(k)[0].equals(name)) {
                List<String[]> inner = new ArrayList<>(open.subList(k + 1, open.size()));
                for (int j = open.size() - 1; j >= k; j--) {
                    line.append(open.remove(j)[2]);
                }
                for (String[] tag : inner) {
                    open.add(tag);
                    line.append(tag[1]);
                }
                return;
            }
        }
    }

    private void startLink(String prefix) {
        linkPrefix = prefix;
        linkStart = line.length();
        linkWord = new StringBuilder();
    }

    private void endLink() {
        if (linkWord != null) {
            line.insert(linkStart, "<a href=\"" + escape(linkPrefix + linkWord.toString().trim()) + "\">").append("</a>");
            linkWord = null;
        }
    }

    private void text(String raw) {
        line.append(escape(raw));
        if (linkWord != null) {
            linkWord.append(raw);
        }
    }

    private static String swapFirstCase(String word) {
        if (word.isEmpty()) {
            return word;
        }
        char first = word.charAt(0);
        char swapped = Character.isUpperCase(first) ? Character.toLowerCase(first) : Character.toUpperCase(first);
        return swapped + word.substring(1);
    }

    private static String escape(String raw) {
        return raw.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
