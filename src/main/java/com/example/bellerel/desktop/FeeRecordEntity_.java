/*
 * Describes FeeRecordEntity to ObjectBox: its name, entity id, class, one Property per stored
 * field, and hooks for reading ids and creating cursors. Each Property pairs an ordinal, its index
 * in __ALL_PROPERTIES, with a property id, and FeeRecordEntityCursor copies those ids into static
 * fields to tag values in put. Java runs the static initialisers top to bottom, so __INSTANCE
 * exists before the Property fields that take it as their owner.
 */
package com.example.bellerel.desktop;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class FeeRecordEntity_ implements EntityInfo<FeeRecordEntity> {

    public static final String __ENTITY_NAME = "FeeRecordEntity";

    /**
     * getEntityId returns this constant unchanged.
     */
    public static final int __ENTITY_ID = 8;

    public static final Class<FeeRecordEntity> __ENTITY_CLASS = FeeRecordEntity.class;

    public static final String __DB_NAME = "FeeRecordEntity";

    /**
     * Created once during static initialisation and returned by getCursorFactory each time it is
     * called.
     */
    public static final CursorFactory<FeeRecordEntity> __CURSOR_FACTORY = new FeeRecordEntityCursor.Factory();

    @Internal
    static final FeeRecordEntityIdGetter __ID_GETTER = new FeeRecordEntityIdGetter();

    /**
     * This field must stay above the Property fields. Moving it below them would pass each
     * Property a null owner, because static fields are still null until their initialiser runs.
     */
    public static final FeeRecordEntity_ __INSTANCE = new FeeRecordEntity_();

    /**
     * The arguments are owner, ordinal, property id, type and name. For the primary key, the extra
     * true marks it as the id property and the last string gives its database name.
     */
    public static final Property<FeeRecordEntity> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");

    public static final Property<FeeRecordEntity> schoolId = new Property<>(__INSTANCE, 1, 2, String.class, "schoolId");

    public static final Property<FeeRecordEntity> className = new Property<>(__INSTANCE, 2, 3, String.class, "className");

    public static final Property<FeeRecordEntity> section = new Property<>(__INSTANCE, 3, 4, String.class, "section");

    public static final Property<FeeRecordEntity> srNo = new Property<>(__INSTANCE, 4, 5, String.class, "srNo");

    public static final Property<FeeRecordEntity> feeId = new Property<>(__INSTANCE, 5, 6, String.class, "feeId");

    public static final Property<FeeRecordEntity> installmentName = new Property<>(__INSTANCE, 6, 7, String.class, "installmentName");

    public static final Property<FeeRecordEntity> totalAmount = new Property<>(__INSTANCE, 7, 8, double.class, "totalAmount");

    public static final Property<FeeRecordEntity> paidAmount = new Property<>(__INSTANCE, 8, 9, double.class, "paidAmount");

    public static final Property<FeeRecordEntity> dueDate = new Property<>(__INSTANCE, 9, 10, String.class, "dueDate");

    public static final Property<FeeRecordEntity> paymentMode = new Property<>(__INSTANCE, 10, 11, String.class, "paymentMode");

    public static final Property<FeeRecordEntity> notes = new Property<>(__INSTANCE, 11, 12, String.class, "notes");

    /**
     * Property ids do not follow ordinals. receiptNo is at ordinal 12 with id 15, while createdAt
     * and updatedAt have ordinals 16 and 17 with ids 13 and 14. The cursor uses only the ids.
     */
    public static final Property<FeeRecordEntity> receiptNo = new Property<>(__INSTANCE, 12, 15, String.class, "receiptNo");

    public static final Property<FeeRecordEntity> concessionAmount = new Property<>(__INSTANCE, 13, 16, double.class, "concessionAmount");

    public static final Property<FeeRecordEntity> fineAmount = new Property<>(__INSTANCE, 14, 17, double.class, "fineAmount");

    public static final Property<FeeRecordEntity> paymentDate = new Property<>(__INSTANCE, 15, 18, long.class, "paymentDate");

    public static final Property<FeeRecordEntity> createdAt = new Property<>(__INSTANCE, 16, 13, long.class, "createdAt");

    public static final Property<FeeRecordEntity> updatedAt = new Property<>(__INSTANCE, 17, 14, long.class, "updatedAt");

    @SuppressWarnings("unchecked")
    public static final Property<FeeRecordEntity>[] __ALL_PROPERTIES = new Property[]{
            id,
            schoolId,
            className,
            section,
            srNo,
            feeId,
            installmentName,
            totalAmount,
            paidAmount,
            dueDate,
            paymentMode,
            notes,
            receiptNo,
            concessionAmount,
            fineAmount,
            paymentDate,
            createdAt,
            updatedAt
    };

    /**
     * This is the same object as id, and getIdProperty returns it.
     */
    public static final Property<FeeRecordEntity> __ID_PROPERTY = id;

    @Override
    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<FeeRecordEntity> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property<FeeRecordEntity>[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    @Override
    public Property<FeeRecordEntity> getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<FeeRecordEntity> getIdGetter() {
        return __ID_GETTER;
    }

    @Override
    public CursorFactory<FeeRecordEntity> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    @Internal
    static final class FeeRecordEntityIdGetter implements IdGetter<FeeRecordEntity> {
        @Override
        public long getId(FeeRecordEntity object) {
            return object.getId();
        }
    }
}
