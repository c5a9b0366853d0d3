/*
 * Loads the game map from a JSON file under the app's configuration directory and decodes it with
 * the default kotlinx.serialization Json codec. A missing file gives an empty GameMap, and so does
 * any exception while reading or decoding, so load never returns null and never throws.
 */
package cyou.alrira.alrira.models;

import app.AppHelpers;

import cyou.alrira.commons.models.Game;
import cyou.alrira.alrira.AlriRa;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;

public final class GameMapLoader {
    public static final GameMapLoader INSTANCE = new GameMapLoader();

    private GameMapLoader() {}

    public static GameMap load() {
        AlriRa.Companion.getClass();
        String absolutePath = AppHelpers.getConfigurationDir().getAbsolutePath();
        GameMap.Companion companion = GameMap.Companion;
        // No separator is inserted between the directory path and the relative path; they are
        // joined as plain strings.
        File file = new File(absolutePath + GameMapKt.getRelativePath(companion));
        try {
            if (file.exists()) {
                Json jsonCodec = Json.Default;
                Charset charset = Charsets.UTF_8;
                String json = FilesKt.readText(file, charset);
                jsonCodec.getClass();
                KSerializer<GameMap> serializer = companion.serializer();
                return jsonCodec.decodeFromString(serializer, json);
            }
            // LinkedHashMap keeps game entries in insertion order once they are added.
            return new GameMap(new LinkedHashMap<String, Game>());
        } catch (Exception unused) {
            return new GameMap(new LinkedHashMap<String, Game>());
        }
    }
}
