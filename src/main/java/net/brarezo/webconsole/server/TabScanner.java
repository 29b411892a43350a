package net.brarezo.webconsole.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the HTML sites in public_html: the root when it has an index.html, then each sub-folder
 * holding an index.html, sorted by name. The folder is read on every call.
 */
public class TabScanner {

    private static final String FOLDER_ICON = "📄";

    private final File   publicHtml;
    private final String rootLabel;
    private final String rootIcon;

    public TabScanner(File publicHtml, String rootLabel, String rootIcon) {
        this.publicHtml = publicHtml;
        this.rootLabel  = rootLabel;
        this.rootIcon   = rootIcon;
    }

    public List<Tab> scan() {
        List<Tab> tabs = new ArrayList<>();
        if (new File(publicHtml, "index.html").isFile()) {
            tabs.add(new Tab("", rootLabel, rootIcon));
        }
        File[] dirs = publicHtml.listFiles(f -> f.isDirectory() && new File(f, "index.html").isFile());
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) tabs.add(new Tab(d.getName(), d.getName(), FOLDER_ICON));
        }
        return tabs;
    }
}
