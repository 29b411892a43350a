/*
 * One dispatchable route: HTTP method, anchored path regex, parameter names, target plugin and
 * method.
 */
package net.brarezo.webconsole.bridge.dynamic;

import java.util.List;
import java.util.regex.Pattern;

public record CompiledRoute(String method, Pattern pathPattern, List<String> paramNames, String pluginName, String callMethod) {}
