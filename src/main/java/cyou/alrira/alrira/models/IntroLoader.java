package cyou.alrira.alrira.models;

import app.AppHelpers;

import cyou.alrira.alrira.AlriRa;

import java.io.File;
import java.nio.charset.Charset;

import json.JsonCodec;

import kotlin.io.j_2;
import kotlin.text.c_2;

import kotlinx.serialization.KSerializer;

public final class IntroLoader {
    public static final IntroLoader INSTANCE = new IntroLoader();

    private IntroLoader() {}

    /**
     * Unlike GameMapLoader, there is no catch here, so read or decode errors reach the caller.
     */
    public final Intro load() {
        AlriRa.Companion.getClass();
        String absolutePath = AppHelpers.getConfigurationDir().getAbsolutePath();
        Intro.Companion companion = Intro.Companion;
        // The relative path is joined without a separator.
        File file = new File(absolutePath + IntroKt.getRelativePath(companion));
        if (file.exists()) {
            JsonCodec jsonCodec = JsonCodec.DEFAULT;
            Charset charset = c_2.a;
            String json = j_2.L(file, charset);
            jsonCodec.getClass();
            KSerializer serializer = companion.serializer();
            return (Intro) jsonCodec.decode(json, serializer);
        }
        // A missing file means Intro(false).
        return new Intro(false);
    }
}
