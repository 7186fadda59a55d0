/*
 * Wraps Jsoup.parse to turn an HTML string into a Document.
 */
package htmlparse;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class HtmlParser {

    public static Document parseHtml(String origHtml) {
        return Jsoup.parse(origHtml, "");
    }

}
