package net.brarezo.webconsole.server;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a nav bar of links to every site right after the page's body tag, or at the start when
 * the page has none. The site that the request path is in is marked as current.
 */
public class NavInjector {

    private static final Pattern BODY_TAG = Pattern.compile("<body[^>]*>", Pattern.CASE_INSENSITIVE);

    public String inject(String html, List<Tab> tabs, String requestPath) {
        String current = currentPath(tabs, requestPath);
        StringBuilder nav = new StringBuilder("<nav class=\"wc-nav\" style=\"display:flex;gap:1em;"
            + "padding:.5em 1em;background:#222;font-family:sans-serif\">");
        for (Tab t : tabs) {
            String href = t.path().isEmpty() ? "/" : "/" + t.path() + "/";
            boolean here = t.path().equals(current);
            nav.append("<a href=\"").append(href).append("\"")
               .append(here ? " class=\"current\" aria-current=\"page\" style=\"color:#ff0;font-weight:bold\""
                            : " style=\"color:#fff\"")
               .append(">").append(t.icon()).append(" ").append(t.label()).append("</a>");
        }
        nav.append("</nav>");

        Matcher m = BODY_TAG.matcher(html);
        if (!m.find()) return nav + html;
        return html.substring(0, m.end()) + nav + html.substring(m.end());
    }

    /** The path of the site whose folder the request is in; "" (the root) otherwise. */
    private String currentPath(List<Tab> tabs, String requestPath) {
        String first = requestPath.replaceAll("^/+", "").split("/", 2)[0];
        for (Tab t : tabs) {
            if (t.path().equals(first)) return first;
        }
        return "";
    }
}
