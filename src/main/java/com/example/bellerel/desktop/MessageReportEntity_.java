/*
 * Describes the stored MessageReportEntity type to ObjectBox: its name, numeric id, fourteen typed
 * properties, which one is the id, how to read an object's id and how to make cursors. The static
 * Property constants also serve callers as query handles. MyObjectBox passes __INSTANCE to the
 * store builder so the runtime can match this description against the binary model built for the
 * same entity (entity id 5, property ids 1 to 14).
 */
package com.example.bellerel.desktop;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class MessageReportEntity_ implements EntityInfo<MessageReportEntity> {

public static final String __ENTITY_NAME = "MessageReportEntity";

/**
 * Must equal the entity id given to MessageReportEntity in MyObjectBox.getModel, which is also 5.
 */
public static final int __ENTITY_ID = 5;

public static final Class<MessageReportEntity> __ENTITY_CLASS = MessageReportEntity.class;

public static final String __DB_NAME = "MessageReportEntity";

public static final CursorFactory<MessageReportEntity> __CURSOR_FACTORY = new MessageReportEntityCursor.Factory();

@Internal
static final MessageReportEntityIdGetter __ID_GETTER = new MessageReportEntityIdGetter();

/**
 * Declared before the Property fields because Java runs static initializers in text order; moved
 * below them, every Property would be built with a null entity.
 */
public static final MessageReportEntity_ __INSTANCE = new MessageReportEntity_();

/**
 * The first int is the property's position in __ALL_PROPERTIES (0 here) and the second is its
 * model property id (1), matching buildEntityMessageReportEntity; the true argument marks this as
 * the id property.
 */
public static final Property<MessageReportEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

public static final Property<MessageReportEntity> schoolId = new Property<>(__INSTANCE, 1, 2, String.class, "schoolId");

public static final Property<MessageReportEntity> timestamp = new Property<>(__INSTANCE, 2, 3, long.class, "timestamp");

public static final Property<MessageReportEntity> type = new Property<>(__INSTANCE, 3, 4, String.class, "type");

public static final Property<MessageReportEntity> className = new Property<>(__INSTANCE, 4, 5, String.class, "className");

public static final Property<MessageReportEntity> section = new Property<>(__INSTANCE, 5, 6, String.class, "section");

public static final Property<MessageReportEntity> successCount = new Property<>(__INSTANCE, 6, 7, int.class, "successCount");

public static final Property<MessageReportEntity> failCount = new Property<>(__INSTANCE, 7, 8, int.class, "failCount");

public static final Property<MessageReportEntity> failedNumbers = new Property<>(__INSTANCE, 8, 9, String.class, "failedNumbers");

public static final Property<MessageReportEntity> nonWhatsappNumbers = new Property<>(__INSTANCE, 9, 10, String.class, "nonWhatsappNumbers");

public static final Property<MessageReportEntity> whatsappFailedRetryNumbers = new Property<>(__INSTANCE, 10, 11, String.class, "whatsappFailedRetryNumbers");

public static final Property<MessageReportEntity> messageContent = new Property<>(__INSTANCE, 11, 12, String.class, "messageContent");

public static final Property<MessageReportEntity> sendingMethod = new Property<>(__INSTANCE, 12, 13, String.class, "sendingMethod");

public static final Property<MessageReportEntity> targetCount = new Property<>(__INSTANCE, 13, 14, int.class, "targetCount");

/**
 * Listed in the same order as each Property's first constructor argument, 0 to 13, and declared
 * after them so that no slot is null.
 */
@SuppressWarnings("unchecked")
public static final Property<MessageReportEntity>[] __ALL_PROPERTIES = new Property[]{
    id,
    schoolId,
    timestamp,
    type,
    className,
    section,
    successCount,
    failCount,
    failedNumbers,
    nonWhatsappNumbers,
    whatsappFailedRetryNumbers,
    messageContent,
    sendingMethod,
    targetCount
};

public static final Property<MessageReportEntity> __ID_PROPERTY = id;

@Override
public String getEntityName() {
    return "MessageReportEntity";
}

@Override
public int getEntityId() {
    return 5;
}

@Override
public Class<MessageReportEntity> getEntityClass() {
    return __ENTITY_CLASS;
}

@Override
public String getDbName() {
    return "MessageReportEntity";
}

@Override
public Property<MessageReportEntity>[] getAllProperties() {
    return __ALL_PROPERTIES;
}

@Override
public Property<MessageReportEntity> getIdProperty() {
    return __ID_PROPERTY;
}

@Override
public IdGetter<MessageReportEntity> getIdGetter() {
    return __ID_GETTER;
}

@Override
public CursorFactory<MessageReportEntity> getCursorFactory() {
    return __CURSOR_FACTORY;
}

@Internal
static final class MessageReportEntityIdGetter implements IdGetter<MessageReportEntity> {
    @Override
    public long getId(MessageReportEntity object) {
        return object.getId();
    }
}

}
