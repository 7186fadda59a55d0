package htmlparse;

import cj.g_2;

import org.jsoup.nodes.f_2;

public class HtmlParser {

    public static f_2 parseHtml(String origHtml) {
        // The input is forwarded unchanged, and the second argument is the same for every call.
        return g_2.d(origHtml, "");
    }

}
