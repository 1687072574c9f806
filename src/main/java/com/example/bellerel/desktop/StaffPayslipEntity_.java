/*
 * Describes StaffPayslipEntity to ObjectBox: its name, entity id, 29 properties with types, the id
 * property, how to read an object's id and which factory builds its cursor. A single __INSTANCE is
 * created first because every Property constructor takes it. StaffPayslipEntityCursor reads each
 * property's id from here to tag values in put, and reuses __ID_GETTER for getId. The name, entity
 * id and class appear both as constants and as literals in the EntityInfo getters, so each pair
 * must be kept equal.
 */
package com.example.bellerel.desktop;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

/**
 * Only __INSTANCE is ever created; the cursor refers to properties through the static Property
 * fields, not through an instance.
 */
public final class StaffPayslipEntity_ implements EntityInfo<StaffPayslipEntity> {
    // Must be initialized before the properties, which reference it
    public static final StaffPayslipEntity_ __INSTANCE = new StaffPayslipEntity_();

    /**
     * Arguments are ordinal, property id, Java type and name; the ordinal is the index in
     * __ALL_PROPERTIES and the id is what the cursor's __ID_ constants read, so ordinal 0 maps to
     * id 1 here. The extra true and "id" mark this as the id property and give its stored name.
     */
    public static final Property<StaffPayslipEntity> id = new Property<>(StaffPayslipEntity_.__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * Every property in this list keeps its id equal to ordinal plus one, e.g. schoolId is ordinal
     * 1, id 2, and updatedAt is ordinal 28, id 29.
     */
    public static final Property<StaffPayslipEntity> schoolId = new Property<>(StaffPayslipEntity_.__INSTANCE, 1, 2, String.class, "schoolId");
    public static final Property<StaffPayslipEntity> staffId = new Property<>(StaffPayslipEntity_.__INSTANCE, 2, 3, String.class, "staffId");
    public static final Property<StaffPayslipEntity> payslipId = new Property<>(StaffPayslipEntity_.__INSTANCE, 3, 4, String.class, "payslipId");
    public static final Property<StaffPayslipEntity> staffName = new Property<>(StaffPayslipEntity_.__INSTANCE, 4, 5, String.class, "staffName");
    public static final Property<StaffPayslipEntity> designation = new Property<>(StaffPayslipEntity_.__INSTANCE, 5, 6, String.class, "designation");
    public static final Property<StaffPayslipEntity> mobile = new Property<>(StaffPayslipEntity_.__INSTANCE, 6, 7, String.class, "mobile");
    public static final Property<StaffPayslipEntity> month = new Property<>(StaffPayslipEntity_.__INSTANCE, 7, 8, String.class, "month");
    /**
     * workingDays and paidDays are int and go through the cursor's int slots, while every amount
     * from basic through paidAmount is a double.
     */
    public static final Property<StaffPayslipEntity> workingDays = new Property<>(StaffPayslipEntity_.__INSTANCE, 8, 9, int.class, "workingDays");
    public static final Property<StaffPayslipEntity> paidDays = new Property<>(StaffPayslipEntity_.__INSTANCE, 9, 10, int.class, "paidDays");
    public static final Property<StaffPayslipEntity> basic = new Property<>(StaffPayslipEntity_.__INSTANCE, 10, 11, double.class, "basic");
    public static final Property<StaffPayslipEntity> hra = new Property<>(StaffPayslipEntity_.__INSTANCE, 11, 12, double.class, "hra");
    public static final Property<StaffPayslipEntity> transport = new Property<>(StaffPayslipEntity_.__INSTANCE, 12, 13, double.class, "transport");
    public static final Property<StaffPayslipEntity> otherAllowance = new Property<>(StaffPayslipEntity_.__INSTANCE, 13, 14, double.class, "otherAllowance");
    public static final Property<StaffPayslipEntity> pf = new Property<>(StaffPayslipEntity_.__INSTANCE, 14, 15, double.class, "pf");
    public static final Property<StaffPayslipEntity> esi = new Property<>(StaffPayslipEntity_.__INSTANCE, 15, 16, double.class, "esi");
    public static final Property<StaffPayslipEntity> tax = new Property<>(StaffPayslipEntity_.__INSTANCE, 16, 17, double.class, "tax");
    public static final Property<StaffPayslipEntity> otherDeduction = new Property<>(StaffPayslipEntity_.__INSTANCE, 17, 18, double.class, "otherDeduction");
    public static final Property<StaffPayslipEntity> bonus = new Property<>(StaffPayslipEntity_.__INSTANCE, 18, 19, double.class, "bonus");
    public static final Property<StaffPayslipEntity> advance = new Property<>(StaffPayslipEntity_.__INSTANCE, 19, 20, double.class, "advance");
    public static final Property<StaffPayslipEntity> fine = new Property<>(StaffPayslipEntity_.__INSTANCE, 20, 21, double.class, "fine");
    public static final Property<StaffPayslipEntity> concession = new Property<>(StaffPayslipEntity_.__INSTANCE, 21, 22, double.class, "concession");
    public static final Property<StaffPayslipEntity> paidAmount = new Property<>(StaffPayslipEntity_.__INSTANCE, 22, 23, double.class, "paidAmount");
    /**
     * paymentMode sits between paidAmount and paymentDate in ordinal order, yet the cursor sends
     * it with the early Strings; slot order need not follow ordinal order because each value is
     * tagged with its id.
     */
    public static final Property<StaffPayslipEntity> paymentMode = new Property<>(StaffPayslipEntity_.__INSTANCE, 23, 24, String.class, "paymentMode");
    /**
     * paymentDate, createdAt and updatedAt are long and travel in the cursor's long slots.
     */
    public static final Property<StaffPayslipEntity> paymentDate = new Property<>(StaffPayslipEntity_.__INSTANCE, 24, 25, long.class, "paymentDate");
    public static final Property<StaffPayslipEntity> notes = new Property<>(StaffPayslipEntity_.__INSTANCE, 25, 26, String.class, "notes");
    public static final Property<StaffPayslipEntity> payslipNo = new Property<>(StaffPayslipEntity_.__INSTANCE, 26, 27, String.class, "payslipNo");
    public static final Property<StaffPayslipEntity> createdAt = new Property<>(StaffPayslipEntity_.__INSTANCE, 27, 28, long.class, "createdAt");
    public static final Property<StaffPayslipEntity> updatedAt = new Property<>(StaffPayslipEntity_.__INSTANCE, 28, 29, long.class, "updatedAt");

    /**
     * Listed in ordinal order, so each property sits at the index equal to its ordinal;
     * getAllProperties returns this same array object.
     */
    public static final Property<StaffPayslipEntity>[] __ALL_PROPERTIES = new Property[] {
        id, schoolId, staffId, payslipId, staffName, designation, mobile, month,
        workingDays, paidDays, basic, hra, transport, otherAllowance, pf, esi, tax,
        otherDeduction, bonus, advance, fine, concession, paidAmount, paymentMode,
        paymentDate, notes, payslipNo, createdAt, updatedAt };

    public static final Property<StaffPayslipEntity> __ID_PROPERTY = id;
    public static final String __ENTITY_NAME = "StaffPayslipEntity";
    /**
     * Holds the same value as the literal returned by getEntityId, and the two must stay equal.
     */
    public static final int __ENTITY_ID = 10;
    public static final Class<StaffPayslipEntity> __ENTITY_CLASS = StaffPayslipEntity.class;
    public static final String __DB_NAME = "StaffPayslipEntity";
    /**
     * Created at class load; links this metadata to StaffPayslipEntityCursor.Factory so the store
     * can open cursors for the entity.
     */
    public static final CursorFactory<StaffPayslipEntity> __CURSOR_FACTORY = new StaffPayslipEntityCursor.Factory();
    @Internal static final StaffPayslipEntityIdGetter __ID_GETTER = new StaffPayslipEntityIdGetter();

    /**
     * Reads the id through the object's own getter, so it returns whatever the cursor last stored
     * with setId.
     */
    @Internal static final class StaffPayslipEntityIdGetter implements IdGetter<StaffPayslipEntity> {
        @Override public long getId(StaffPayslipEntity object) { return object.getId(); }
    }

    /**
     * These getters repeat the static constants as literals rather than reading them, so renaming
     * the entity or changing its id means editing both places.
     */
    @Override public String getEntityName() { return "StaffPayslipEntity"; }
    @Override public int getEntityId() { return 10; }
    @Override public Class<StaffPayslipEntity> getEntityClass() { return StaffPayslipEntity.class; }
    @Override public String getDbName() { return "StaffPayslipEntity"; }
    @Override public Property<StaffPayslipEntity>[] getAllProperties() { return __ALL_PROPERTIES; }
    @Override public Property<StaffPayslipEntity> getIdProperty() { return __ID_PROPERTY; }
    @Override public IdGetter<StaffPayslipEntity> getIdGetter() { return __ID_GETTER; }
    @Override public CursorFactory<StaffPayslipEntity> getCursorFactory() { return __CURSOR_FACTORY; }
}
