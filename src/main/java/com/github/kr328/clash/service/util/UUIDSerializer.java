/*
 * Lets kotlinx.serialization write a UUID as its canonical string and read it back with
 * UUID.fromString, under a primitive STRING descriptor named "UUID".
 */
package com.github.kr328.clash.service.util;

import java.util.UUID;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;

public final class UUIDSerializer implements KSerializer<UUID> {
    public final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING.INSTANCE);

    public final UUID deserialize(Decoder decoder) {
        // Malformed input makes UUID.fromString throw IllegalArgumentException, so decoding fails
        // instead of producing a value.
        return UUID.fromString(decoder.decodeString());
    }

    public final SerialDescriptor getDescriptor() {
        return this.descriptor;
    }

    public final void serialize(Encoder encoder, UUID obj) {
        encoder.encodeString(obj.toString());
    }
}
