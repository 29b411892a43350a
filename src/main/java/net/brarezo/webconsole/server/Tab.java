package net.brarezo.webconsole.server;

/**
 * One HTML site in public_html: path is "" for the root, else its folder name.
 */
public record Tab(String path, String label, String icon) {}
