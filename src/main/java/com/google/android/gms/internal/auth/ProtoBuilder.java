/*
 * Holds a mutable message created from the default instance and freezes it on build. The
 * constructor rejects a mutable default instance. build makes the message immutable through its
 * schema only once and returns that same object on later calls. clone asks the default instance
 * for a fresh builder and hands it the built message.
 */
package com.google.android.gms.internal.auth;

public final class ProtoBuilder implements Cloneable {
    public final ProtoInstance defaultInstance;
    public ProtoMessage message;

    public ProtoBuilder() {
        ProtoInstance instance = ProtoInstance.getDefaultInstance();
        this.defaultInstance = instance;
        if (instance.isMutable()) {
            throw new IllegalStateException("Default instance must be immutable.");
        }
        this.message = instance.newMutableInstance();
    }

    public final ProtoMessage build() {
        if (!this.message.isMutable()) {
            return this.message;
        }
        ProtoMessage message = this.message;
        SchemaRegistry.INSTANCE.schemaFor(message.getClass()).makeImmutable(message);
        message.markImmutable();
        return this.message;
    }

    @Override
    public final Object clone() {
        ProtoBuilder builder = (ProtoBuilder) this.defaultInstance.dynamicMethod(5);
        builder.message = build();
        return builder;
    }
}
