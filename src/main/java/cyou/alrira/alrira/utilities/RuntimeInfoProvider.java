package cyou.alrira.alrira.utilities;

import functions.ResultSupplier;

import serializers.ListCodec;
import serializers.StringCodec;

/**
 * ResultSupplier that returns a new ListCodec wrapping StringCodec on every invoke. Nothing is
 * cached, so each call allocates a fresh codec.
 */
public final class RuntimeInfoProvider implements ResultSupplier {
    public final int type;

    public RuntimeInfoProvider(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        // The type switch does not change the result, because all three cases build the same
        // codec.
        switch (this.type) {
            case 0:
                RuntimeInfo.Companion companion = RuntimeInfo.Companion;
                return new ListCodec(StringCodec.INSTANCE);
            case 1:
                RuntimeInfo.Companion companion2 = RuntimeInfo.Companion;
                return new ListCodec(StringCodec.INSTANCE);
            default:
                RuntimeInfo.Companion companion3 = RuntimeInfo.Companion;
                return new ListCodec(StringCodec.INSTANCE);
        }
    }
}
