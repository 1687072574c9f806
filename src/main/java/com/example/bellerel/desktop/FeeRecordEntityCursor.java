/*
 * Writes FeeRecordEntity objects into an ObjectBox store. put reads every field through the
 * entity's getters and passes the values to the native cursor in four collect calls. The first
 * call is flagged PUT_FLAG_FIRST and the last PUT_FLAG_COMPLETE, which stores the record and
 * returns its id. The property ids used to tag each value are read from FeeRecordEntity_, and
 * getId delegates to the id getter kept there. ObjectBox creates instances through the nested
 * Factory, which FeeRecordEntity_ hands out as its cursor factory.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class FeeRecordEntityCursor extends Cursor<FeeRecordEntity> {
    private final static FeeRecordEntity_.FeeRecordEntityIdGetter ID_GETTER = FeeRecordEntity_.__ID_GETTER;

    /**
     * These hold property ids, not ordinals, because the collect calls tag values by id. For
     * example, createdAt is the seventeenth property but maps to id 13.
     */
    private final static int __ID_schoolId = FeeRecordEntity_.schoolId.id;
    private final static int __ID_className = FeeRecordEntity_.className.id;
    private final static int __ID_section = FeeRecordEntity_.section.id;
    private final static int __ID_srNo = FeeRecordEntity_.srNo.id;
    private final static int __ID_feeId = FeeRecordEntity_.feeId.id;
    private final static int __ID_installmentName = FeeRecordEntity_.installmentName.id;
    private final static int __ID_totalAmount = FeeRecordEntity_.totalAmount.id;
    private final static int __ID_paidAmount = FeeRecordEntity_.paidAmount.id;
    private final static int __ID_dueDate = FeeRecordEntity_.dueDate.id;
    private final static int __ID_paymentMode = FeeRecordEntity_.paymentMode.id;
    private final static int __ID_notes = FeeRecordEntity_.notes.id;
    private final static int __ID_receiptNo = FeeRecordEntity_.receiptNo.id;
    private final static int __ID_concessionAmount = FeeRecordEntity_.concessionAmount.id;
    private final static int __ID_fineAmount = FeeRecordEntity_.fineAmount.id;
    private final static int __ID_paymentDate = FeeRecordEntity_.paymentDate.id;
    private final static int __ID_createdAt = FeeRecordEntity_.createdAt.id;
    private final static int __ID_updatedAt = FeeRecordEntity_.updatedAt.id;

    public FeeRecordEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, FeeRecordEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(FeeRecordEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(FeeRecordEntity entity) {
        String schoolId = entity.getSchoolId();
        // A null string gets id 0, which makes the native side skip that slot, so the property is
        // left unset instead of stored. If section is null, __id4 becomes 0 and no section value
        // is written.
        int __id2 = schoolId != null ? __ID_schoolId : 0;
        String className = entity.getClassName();
        int __id3 = className != null ? __ID_className : 0;
        String section = entity.getSection();
        int __id4 = section != null ? __ID_section : 0;
        String srNo = entity.getSrNo();
        int __id5 = srNo != null ? __ID_srNo : 0;
        // PUT_FLAG_FIRST starts a new record buffer. The calls after it use flag 0 to append to
        // that buffer, and nothing is written until the final PUT_FLAG_COMPLETE call.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id2, schoolId, __id3, className,
                __id4, section, __id5, srNo);

        String feeId = entity.getFeeId();
        int __id6 = feeId != null ? __ID_feeId : 0;
        String installmentName = entity.getInstallmentName();
        int __id7 = installmentName != null ? __ID_installmentName : 0;
        String dueDate = entity.getDueDate();
        int __id9 = dueDate != null ? __ID_dueDate : 0;
        String paymentMode = entity.getPaymentMode();
        int __id10 = paymentMode != null ? __ID_paymentMode : 0;
        collect400000(cursor, 0, 0, __id6, feeId, __id7, installmentName,
                __id9, dueDate, __id10, paymentMode);

        String notes = entity.getNotes();
        int __id11 = notes != null ? __ID_notes : 0;
        String receiptNo = entity.getReceiptNo();
        int __id12 = receiptNo != null ? __ID_receiptNo : 0;
        // The third batch fills two string slots with notes and receiptNo and zeroes the unused
        // third string slot and the byte-array slot. Three long slots take paymentDate, createdAt
        // and updatedAt, the int and float slots stay empty, and the single double slot takes
        // totalAmount. Primitive values always get their real id because they cannot be null.
        collect313311(cursor, 0, 0, __id11, notes, __id12, receiptNo,
                0, null, 0, null,
                __ID_paymentDate, entity.getPaymentDate(), __ID_createdAt, entity.getCreatedAt(), __ID_updatedAt, entity.getUpdatedAt(),
                0, 0, 0, 0, 0, 0, 0, 0,
                __ID_totalAmount, entity.getTotalAmount());

        // PUT_FLAG_COMPLETE makes the native side write the record under entity.getId() and return
        // the stored id, with ObjectBox assigning a new one when the id is 0. The leading zero
        // pairs fill unused long and float slots, and the three double slots carry paidAmount,
        // concessionAmount and fineAmount.
        long __assignedId = collect002033(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                0, 0, 0, 0,
                0, 0, 0, 0,
                0, 0,
                __ID_paidAmount, entity.getPaidAmount(), __ID_concessionAmount, entity.getConcessionAmount(),
                __ID_fineAmount, entity.getFineAmount());
        // Writing the id back means a later put of the same object updates this record instead of
        // inserting another.
        entity.setId(__assignedId);

        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<FeeRecordEntity> {
        @Override
        public Cursor<FeeRecordEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new FeeRecordEntityCursor(tx, cursor, boxStore);
        }
    }
}
