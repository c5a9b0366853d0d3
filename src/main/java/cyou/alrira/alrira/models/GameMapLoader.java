package cyou.alrira.alrira.models;

import app.AppHelpers;

import cyou.alrira.commons.models.Game;
import cyou.alrira.alrira.AlriRa;

import java.io.File;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;

import json.JsonCodec;

import kotlin.io.j_2;
import kotlin.text.c_2;

import kotlinx.serialization.KSerializer;

public final class GameMapLoader {
    public static final GameMapLoader INSTANCE = new GameMapLoader();

    private GameMapLoader() {}

    /**
     * Never throws. A missing file, a read failure or a decode failure all yield an empty map.
     */
    public final GameMap load() {
        AlriRa.Companion.getClass();
        String absolutePath = AppHelpers.getConfigurationDir().getAbsolutePath();
        GameMap.Companion companion = GameMap.Companion;
        // The relative path is appended with no separator, so it must begin with one.
        File file = new File(absolutePath + GameMapKt.getRelativePath(companion));
        try {
            if (file.exists()) {
                JsonCodec jsonCodec = JsonCodec.DEFAULT;
                Charset charset = c_2.a;
                String json = j_2.L(file, charset);
                jsonCodec.getClass();
                KSerializer serializer = companion.serializer();
                return (GameMap) jsonCodec.decode(json, serializer);
            }
            // LinkedHashMap keeps games in insertion order.
            return new GameMap(new LinkedHashMap<String, Game>());
        } catch (Exception unused) {
            return new GameMap(new LinkedHashMap<String, Game>());
        }
    }
}
