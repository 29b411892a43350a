/*
 * Copies bundled sample bridge YAML files from the class path into the bridges directory. A sample
 * is copied only when its plugin: line names a plugin that is loaded and enabled. autoSetup walks
 * the fixed sample list in order and never touches a file that already exists. It returns the
 * plugin names of the samples it wrote.
 */
package net.brarezo.webconsole.bridge.dynamic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * サンプルbridges YAMLを自動セットアップ
 *
 * 動作:
 * 1. bridges/ に同名のYAMLがあればスキップ
 * 2. リソースのサンプルYAMLを読み込む
 * 3. サンプル内の plugin: フィールドがサーバーに存在するか確認
 * 4. 存在する場合のみbridges/にコピー
 */
public class BridgeAutoLoader {

    private final File         bridgesDir;
    private final Logger       log;
    private final ClassLoader  classLoader;

    private static final List<String> SAMPLE_FILES = List.of(
        "market.yml",
        "company.yml",
        "bank.yml",
        "realestate.yml"
    );

    public BridgeAutoLoader(File bridgesDir, Logger log, ClassLoader classLoader) {
        this.bridgesDir  = bridgesDir;
        this.log         = log;
        this.classLoader = classLoader;
    }

    /**
     * サンプルを自動セットアップ
     * @return セットアップしたプラグイン名のリスト
     */
    public List<String> autoSetup() {
        List<String> newlySetup = new ArrayList<>();

        // If creation fails, the write below throws IOException, which is caught and logged for
        // that sample only.
        if (!bridgesDir.exists()) bridgesDir.mkdirs();

        for (String sampleFile : SAMPLE_FILES) {
            // 既にbridges/に存在する場合はスキップ
            File dest = new File(bridgesDir, sampleFile);
            if (dest.exists()) continue;

            // リソースからサンプルを読み込む
            String resourcePath = "bridges-sample/" + sampleFile;
            try (InputStream in = classLoader.getResourceAsStream(resourcePath)) {
                // A sample missing from the class path is skipped without a log entry.
                if (in == null) continue;

                byte[] bytes = in.readAllBytes();
                // Decoded with the platform default charset only to find the plugin: line; the
                // original bytes are what get written, so the copy matches the resource byte for
                // byte.
                String content = new String(bytes);

                // plugin: フィールドを解析
                String pluginName = extractPluginName(content);
                if (pluginName == null) continue;

                // プラグインが存在するか確認
                Plugin plugin = Bukkit.getPluginManager().getPlugin(pluginName);
                if (plugin == null || !plugin.isEnabled()) {
                    log.info("[AutoLoader] スキップ: " + pluginName + " (未インストール)");
                    continue;
                }

                // プラグインが存在する場合のみコピー
                Files.write(dest.toPath(), bytes, StandardOpenOption.CREATE);
                newlySetup.add(pluginName);
                log.info("[AutoLoader] ✓ 自動設定: " + pluginName + " → bridges/" + sampleFile);

            } catch (IOException e) {
                log.warning("[AutoLoader] コピー失敗 " + sampleFile + ": " + e.getMessage());
            }
        }

        return newlySetup;
    }

    /** YAML内の plugin: フィールドを簡易抽出 */
    private String extractPluginName(String yaml) {
        // Returns the text after the first line whose trimmed form starts with plugin:, e.g. '
        // plugin: Foo' gives 'Foo'; trim also strips a CR left by splitting CRLF text on LF, and
        // with no such line the result is null and the sample is skipped.
        for (String line : yaml.split("\n")) {
            line = line.trim();
            if (line.startsWith("plugin:")) {
                return line.substring("plugin:".length()).trim();
            }
        }
        return null;
    }
}
