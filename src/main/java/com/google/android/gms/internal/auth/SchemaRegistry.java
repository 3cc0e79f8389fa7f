package com.google.android.gms.internal.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps one schema for each message class. */
public final class SchemaRegistry {
    public static final SchemaRegistry INSTANCE = new SchemaRegistry();

    private final Map<Class<?>, Schema> schemas = new ConcurrentHashMap<>();

    public Schema schemaFor(Class<?> messageClass) {
        return schemas.computeIfAbsent(messageClass, c -> new Schema());
    }

    /** What the registry knows of one message class. */
    public static final class Schema {
        public void makeImmutable(ProtoMessage message) {
            message.markImmutable();
        }
    }
}
