/*
 * Writes FeeTemplateEntity objects into an ObjectBox store. put collects every field in four
 * native calls, the first flagged PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE, and writes the
 * returned id back to the entity. Property ids come from FeeTemplateEntity_, which also supplies
 * the id getter used by getId. The nested Factory builds these cursors for ObjectBox.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class FeeTemplateEntityCursor extends Cursor<FeeTemplateEntity> {
    private final static FeeTemplateEntity_.FeeTemplateEntityIdGetter ID_GETTER = FeeTemplateEntity_.__ID_GETTER;

    /**
     * Cached property ids tag each value in put. Because they are ids and not ordinals, category
     * is tagged 13 even though it is the eleventh property.
     */
    private final static int __ID_schoolId = FeeTemplateEntity_.schoolId.id;
    private final static int __ID_className = FeeTemplateEntity_.className.id;
    private final static int __ID_section = FeeTemplateEntity_.section.id;
    private final static int __ID_templateId = FeeTemplateEntity_.templateId.id;
    private final static int __ID_feeName = FeeTemplateEntity_.feeName.id;
    private final static int __ID_amount = FeeTemplateEntity_.amount.id;
    private final static int __ID_dueDate = FeeTemplateEntity_.dueDate.id;
    private final static int __ID_paymentMode = FeeTemplateEntity_.paymentMode.id;
    private final static int __ID_notes = FeeTemplateEntity_.notes.id;
    private final static int __ID_category = FeeTemplateEntity_.category.id;
    private final static int __ID_lateFinePerDay = FeeTemplateEntity_.lateFinePerDay.id;
    private final static int __ID_createdAt = FeeTemplateEntity_.createdAt.id;
    private final static int __ID_updatedAt = FeeTemplateEntity_.updatedAt.id;

    public FeeTemplateEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FeeTemplateEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(FeeTemplateEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(FeeTemplateEntity entity) {
        String schoolId = entity.getSchoolId();
        // A null string gets id 0 so the native side skips it. A template with no section, for
        // example, is stored with that property unset.
        int __id2 = schoolId != null ? __ID_schoolId : 0;
        String className = entity.getClassName();
        int __id3 = className != null ? __ID_className : 0;
        String section = entity.getSection();
        int __id4 = section != null ? __ID_section : 0;
        String templateId = entity.getTemplateId();
        int __id5 = templateId != null ? __ID_templateId : 0;
        // PUT_FLAG_FIRST starts the record buffer. The next two calls append with flag 0, and only
        // the final call commits the record.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id2, schoolId, __id3, className,
                __id4, section, __id5, templateId);

        String feeName = entity.getFeeName();
        int __id6 = feeName != null ? __ID_feeName : 0;
        String dueDate = entity.getDueDate();
        int __id7 = dueDate != null ? __ID_dueDate : 0;
        String paymentMode = entity.getPaymentMode();
        int __id8 = paymentMode != null ? __ID_paymentMode : 0;
        String notes = entity.getNotes();
        int __id9 = notes != null ? __ID_notes : 0;
        // The second batch uses all four string slots: feeName, dueDate, paymentMode and notes.
        collect400000(cursor, 0, 0, __id6, feeName, __id7, dueDate,
                __id8, paymentMode, __id9, notes);

        String category = entity.getCategory();
        int __id10 = category != null ? __ID_category : 0;
        // category takes the first string slot, and createdAt and updatedAt take two long slots.
        // amount goes in the double slot, and all other slots are zeroed.
        collect313311(cursor, 0, 0, __id10, category, 0, null,
                0, null, 0, null,
                __ID_createdAt, entity.getCreatedAt(), __ID_updatedAt, entity.getUpdatedAt(), 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                __ID_amount, entity.getAmount());

        // The final call uses collect313311 only for its double slot, which carries
        // lateFinePerDay. PUT_FLAG_COMPLETE then writes the record under entity.getId() and
        // returns the stored id, which is newly assigned when the id is 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, null, 0, null,
                0, null, 0, null,
                0, 0,
                0, 0,
                0, 0,
                0, 0, 0, 0, 0, 0, 0, 0,
                __ID_lateFinePerDay, entity.getLateFinePerDay());
        // Storing the returned id on the entity makes a repeated put update the same record.
        entity.setId(__assignedId);

        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<FeeTemplateEntity> {
        @Override
        public Cursor<FeeTemplateEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FeeTemplateEntityCursor(tx, cursor, boxStore);
        }
    }
}
