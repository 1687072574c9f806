/*
 * Describes FeeTemplateEntity to ObjectBox: name, entity id, class, the fourteen Property objects,
 * and the id getter and cursor factory. FeeTemplateEntityCursor reads each Property's id to tag
 * values when storing, so the ids here and the cursor's put must agree. Static fields initialise
 * in textual order, which is why __INSTANCE comes before the properties that reference it.
 */
package com.example.bellerel.desktop;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FeeTemplateEntity_ implements EntityInfo<FeeTemplateEntity> {

    public static final String __ENTITY_NAME = "FeeTemplateEntity";

    /**
     * getEntityId returns this constant unchanged.
     */
    public static final int __ENTITY_ID = 9;

    public static final Class<FeeTemplateEntity> __ENTITY_CLASS = FeeTemplateEntity.class;

    public static final String __DB_NAME = "FeeTemplateEntity";

    /**
     * Created once and returned by getCursorFactory each time it is called.
     */
    public static final CursorFactory<FeeTemplateEntity> __CURSOR_FACTORY = new FeeTemplateEntityCursor.Factory();

    @Internal
    static final FeeTemplateEntityIdGetter __ID_GETTER = new FeeTemplateEntityIdGetter();

    /**
     * This field must stay above the Property fields. Declaring it later would leave it null when
     * the properties are constructed.
     */
    public static final FeeTemplateEntity_ __INSTANCE = new FeeTemplateEntity_();

    /**
     * The arguments are owner, ordinal, property id, type and name. The trailing true and "id"
     * mark the primary key and give its database name.
     */
    public static final Property<FeeTemplateEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<FeeTemplateEntity> schoolId = new Property<>(__INSTANCE, 1, 2, String.class, "schoolId");

    public static final Property<FeeTemplateEntity> className = new Property<>(__INSTANCE, 2, 3, String.class, "className");

    public static final Property<FeeTemplateEntity> section = new Property<>(__INSTANCE, 3, 4, String.class, "section");

    public static final Property<FeeTemplateEntity> templateId = new Property<>(__INSTANCE, 4, 5, String.class, "templateId");

    public static final Property<FeeTemplateEntity> feeName = new Property<>(__INSTANCE, 5, 6, String.class, "feeName");

    public static final Property<FeeTemplateEntity> amount = new Property<>(__INSTANCE, 6, 7, double.class, "amount");

    public static final Property<FeeTemplateEntity> dueDate = new Property<>(__INSTANCE, 7, 8, String.class, "dueDate");

    public static final Property<FeeTemplateEntity> paymentMode = new Property<>(__INSTANCE, 8, 9, String.class, "paymentMode");

    public static final Property<FeeTemplateEntity> notes = new Property<>(__INSTANCE, 9, 10, String.class, "notes");

    /**
     * Ids diverge from ordinals from here on. category is at ordinal 10 with id 13 and
     * lateFinePerDay at 11 with id 14, while createdAt and updatedAt have ordinals 12 and 13 with
     * ids 11 and 12.
     */
    public static final Property<FeeTemplateEntity> category = new Property<>(__INSTANCE, 10, 13, String.class, "category");

    public static final Property<FeeTemplateEntity> lateFinePerDay = new Property<>(__INSTANCE, 11, 14, double.class, "lateFinePerDay");

    public static final Property<FeeTemplateEntity> createdAt = new Property<>(__INSTANCE, 12, 11, long.class, "createdAt");

    public static final Property<FeeTemplateEntity> updatedAt = new Property<>(__INSTANCE, 13, 12, long.class, "updatedAt");

    @SuppressWarnings("unchecked")
    public static final Property<FeeTemplateEntity>[] __ALL_PROPERTIES = new Property[]{
            id,
            schoolId,
            className,
            section,
            templateId,
            feeName,
            amount,
            dueDate,
            paymentMode,
            notes,
            category,
            lateFinePerDay,
            createdAt,
            updatedAt
    };

    /**
     * This is the same object as id, and getIdProperty returns it.
     */
    public static final Property<FeeTemplateEntity> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<FeeTemplateEntity> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<FeeTemplateEntity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<FeeTemplateEntity> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<FeeTemplateEntity> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FeeTemplateEntity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class FeeTemplateEntityIdGetter implements IdGetter<FeeTemplateEntity> {
        @Override
        public long getId(FeeTemplateEntity object) {
            return object.getId();
        }
    }
}
