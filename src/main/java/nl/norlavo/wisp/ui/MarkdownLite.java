package nl.norlavo.wisp.ui;

import androidx.annotation.NonNull;

/** Turns a small subset of Markdown into HTML: headings, bullets, bold, and italics. */
final class MarkdownLite {

    private MarkdownLite() {
    }

    /** Markdown in, HTML out. Blank lines separate paragraphs; other line breaks are kept. */
    @NonNull
    static String toHtml(@NonNull String markdown) {
        StringBuilder html = new StringBuilder();
        boolean afterBlank = true;
        // Carriage returns are removed so CRLF text splits the same as LF text. The limit of -1
        // keeps trailing empty lines.
        for (String raw : markdown.replace("\r", "").split("\n", -1)) {
            String line = raw.trim();
            if (line.isEmpty()) {
                afterBlank = true;
                continue;
            }
            // Separators go before each line but the first, so leading blank lines add nothing and
            // a run of blank lines adds a single break pair.
            if (html.length() > 0) {
                html.append(afterBlank ? "<br><br>" : "<br>");
            }
            if (line.startsWith("# ")) {
                html.append("<big><b>").append(inline(line.substring(2))).append("</b></big>");
            } else if (line.startsWith("## ")) {
                html.append("<b>").append(inline(line.substring(3))).append("</b>");
            } else if (line.startsWith("- ")) {
                html.append("&#8226; ").append(inline(line.substring(2)));
            } else {
                html.append(inline(line));
            }
            afterBlank = false;
        }
        return html.toString();
    }

    @NonNull
    private static String inline(@NonNull String text) {
        // Escape HTML first, so the tags added below are the only markup.
        String escaped = escapeHtml(text);
        // Bold is replaced before italics, so double asterisks are consumed first and the italic
        // lookarounds skip any that are left.
        escaped = escaped.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>");
        // Single asterisks that are not part of a double pair make italics.
        escaped = escaped.replaceAll("(?<![*\\w])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![*\\w])",
                "<i>$1</i>");
        return escaped;
    }

    /** Makes text safe to place in HTML: "&", "<" and ">" become entities. */
    @NonNull
    static String escapeHtml(@NonNull String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
