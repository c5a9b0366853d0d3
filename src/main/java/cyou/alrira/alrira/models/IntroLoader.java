/*
 * Loads the intro settings from a JSON file under the configuration directory with the default
 * Json codec, and returns new Intro(false) when that file does not exist.
 */
package cyou.alrira.alrira.models;

import app.AppHelpers;

import cyou.alrira.alrira.AlriRa;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.json.Json;

public final class IntroLoader {
    public static final IntroLoader INSTANCE = new IntroLoader();

    private IntroLoader() {}

    public static Intro load() {
        AlriRa.Companion.getClass();
        String absolutePath = AppHelpers.getConfigurationDir().getAbsolutePath();
        Intro.Companion companion = Intro.Companion;
        File file = new File(absolutePath + IntroKt.getRelativePath(companion));
        // Unlike GameMapLoader there is no try/catch here, so a read error or malformed JSON
        // reaches the caller as an exception.
        if (file.exists()) {
            Json jsonCodec = Json.Default;
            Charset charset = Charsets.UTF_8;
            String json = FilesKt.readText(file, charset);
            jsonCodec.getClass();
            KSerializer<Intro> serializer = companion.serializer();
            return jsonCodec.decodeFromString(serializer, json);
        }
        return new Intro(false);
    }
}
