/*
 * Describes StaffSalaryStructureEntity to ObjectBox: the entity name and id, its 15 properties
 * with ordinals, ids and types, the id property, an id reader and the cursor factory.
 * StaffSalaryStructureEntityCursor takes each property's id from these Property fields when it
 * writes values, and reuses __ID_GETTER in getId. The name, entity id and class are written both
 * as static constants and as literals in the EntityInfo getters, so each pair must be kept equal.
 */
package com.example.bellerel.desktop;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Property metadata for StaffSalaryStructureEntity.
 */
public final class StaffSalaryStructureEntity_ implements EntityInfo<StaffSalaryStructureEntity> {

    // Must be initialized before the properties, which reference it
    public static final StaffSalaryStructureEntity_ __INSTANCE = new StaffSalaryStructureEntity_();

    /**
     * Arguments are ordinal (index in __ALL_PROPERTIES), property id, type and name; true and "id"
     * flag the id property and name its stored field, with ordinal 0 paired with id 1.
     */
    public static final Property<StaffSalaryStructureEntity> id = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * Throughout this list the id is ordinal plus one, e.g. staffId is ordinal 2, id 3, and
     * updatedAt is ordinal 14, id 15.
     */
    public static final Property<StaffSalaryStructureEntity> schoolId = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 1, 2, String.class, "schoolId");
    public static final Property<StaffSalaryStructureEntity> staffId = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 2, 3, String.class, "staffId");
    /**
     * basic through otherDeduction are the eight doubles the cursor writes, three per collect call
     * with the last call using only two slots.
     */
    public static final Property<StaffSalaryStructureEntity> basic = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 3, 4, double.class, "basic");
    public static final Property<StaffSalaryStructureEntity> hra = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 4, 5, double.class, "hra");
    public static final Property<StaffSalaryStructureEntity> transport = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 5, 6, double.class, "transport");
    public static final Property<StaffSalaryStructureEntity> otherAllowance = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 6, 7, double.class, "otherAllowance");
    public static final Property<StaffSalaryStructureEntity> pf = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 7, 8, double.class, "pf");
    public static final Property<StaffSalaryStructureEntity> esi = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 8, 9, double.class, "esi");
    public static final Property<StaffSalaryStructureEntity> tax = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 9, 10, double.class, "tax");
    public static final Property<StaffSalaryStructureEntity> otherDeduction = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 10, 11, double.class, "otherDeduction");
    /**
     * effectiveFrom is typed String, not long like the timestamps, so it is stored as text and
     * written through one of the cursor's string slots.
     */
    public static final Property<StaffSalaryStructureEntity> effectiveFrom = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 11, 12, String.class, "effectiveFrom");
    public static final Property<StaffSalaryStructureEntity> notes = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 12, 13, String.class, "notes");
    /**
     * createdAt and updatedAt are the two longs and go into the long slots of the cursor's second
     * collect call.
     */
    public static final Property<StaffSalaryStructureEntity> createdAt = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 13, 14, long.class, "createdAt");
    public static final Property<StaffSalaryStructureEntity> updatedAt = new Property<>(StaffSalaryStructureEntity_.__INSTANCE, 14, 15, long.class, "updatedAt");

    /**
     * Listed in ordinal order so each property sits at the index equal to its ordinal;
     * getAllProperties returns this array object itself.
     */
    public static final Property<StaffSalaryStructureEntity>[] __ALL_PROPERTIES = new Property[] {
        id, schoolId, staffId, basic, hra, transport, otherAllowance,
            pf, esi, tax, otherDeduction, effectiveFrom, notes, createdAt, updatedAt };
    public static final Property<StaffSalaryStructureEntity> __ID_PROPERTY = id;
    public static final String __ENTITY_NAME = "StaffSalaryStructureEntity";
    /**
     * Kept equal to the literal that getEntityId returns.
     */
    public static final int __ENTITY_ID = 11;
    public static final Class<StaffSalaryStructureEntity> __ENTITY_CLASS = StaffSalaryStructureEntity.class;
    public static final String __DB_NAME = "StaffSalaryStructureEntity";
    /**
     * Connects this metadata to StaffSalaryStructureEntityCursor.Factory so the store can open
     * cursors for the entity.
     */
    public static final CursorFactory<StaffSalaryStructureEntity> __CURSOR_FACTORY = new StaffSalaryStructureEntityCursor.Factory();
    @Internal static final StaffSalaryStructureEntityIdGetter __ID_GETTER = new StaffSalaryStructureEntityIdGetter();

    /**
     * Reads the id through the object's own getter, so it reflects the value put last wrote back
     * with setId.
     */
    @Internal static final class StaffSalaryStructureEntityIdGetter implements IdGetter<StaffSalaryStructureEntity> {
        @Override public long getId(StaffSalaryStructureEntity object) { return object.getId(); }
    }

    /**
     * The first four getters repeat constants above as literals, so renaming the entity or
     * changing its id means editing both the constant and its getter.
     */
    @Override public String getEntityName() { return "StaffSalaryStructureEntity"; }
    @Override public int getEntityId() { return 11; }
    @Override public Class<StaffSalaryStructureEntity> getEntityClass() { return StaffSalaryStructureEntity.class; }
    @Override public String getDbName() { return "StaffSalaryStructureEntity"; }
    @Override public Property<StaffSalaryStructureEntity>[] getAllProperties() { return __ALL_PROPERTIES; }
    @Override public Property<StaffSalaryStructureEntity> getIdProperty() { return __ID_PROPERTY; }
    @Override public IdGetter<StaffSalaryStructureEntity> getIdGetter() { return __ID_GETTER; }
    @Override public CursorFactory<StaffSalaryStructureEntity> getCursorFactory() { return __CURSOR_FACTORY; }
}
