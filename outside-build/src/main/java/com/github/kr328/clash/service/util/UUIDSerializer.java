package com.github.kr328.clash.service.util;

import java.util.UUID;

import kotlin.text.UStringsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind$INT;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.PrimitiveSerialDescriptor;

/**
 * Stores a UUID as its text form, so a value written by serialize is read back by deserialize.
 */
public final class UUIDSerializer implements KSerializer {
    public final PrimitiveSerialDescriptor descriptor = UStringsKt.PrimitiveSerialDescriptor("UUID", PrimitiveKind$INT.INSTANCE$8);

    /**
     * Throws IllegalArgumentException if the decoded text is not a well-formed UUID.
     */
    public final Object deserialize(Decoder decoder) {
        return UUID.fromString(decoder.decodeString());
    }

    public final SerialDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Writes the 36-character hyphenated form that UUID.fromString accepts.
     */
    public final void serialize(Encoder encoder, Object obj) {
        encoder.encodeString(((UUID) obj).toString());
    }
}
