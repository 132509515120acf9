// Plain stand-in for the OMID SDK (com.iab.omid.library.navercorp): records sessions and events, nothing more.
package com.iab.omid.library.navercorp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScriptInjector {
    private static final Pattern[] ANCHORS = {
        Pattern.compile("<head(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE),
        Pattern.compile("<html(\\s[^>]*)?>", Pattern.CASE_INSENSITIVE),
        Pattern.compile("<!doctype[^>]*>", Pattern.CASE_INSENSITIVE),
    };

    private ScriptInjector() {
    }

    /**
     * Puts {@code <script type="text/javascript">script</script>} right after the head tag, else
     * after the html tag, else after the doctype, else in front of the markup.
     */
    public static String injectScriptContentIntoHtml(String script, String html) {
        if (script == null || html == null) {
            throw new IllegalArgumentException("Script and HTML must not be null");
        }
        String tag = "<script type=\"text/javascript\">" + script + "</script>";
        for (Pattern anchor : ANCHORS) {
            Matcher matcher = anchor.matcher(html);
            if (matcher.find()) {
                return html.substring(0, matcher.end()) + tag + html.substring(matcher.end());
            }
        }
        return tag + html;
    }
}
