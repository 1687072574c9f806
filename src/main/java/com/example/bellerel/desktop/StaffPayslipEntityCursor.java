/*
 * Writes StaffPayslipEntity objects into the ObjectBox store field by field and reads back their
 * ids. The static __ID_ constants copy the property ids declared in StaffPayslipEntity_. put
 * passes each value, tagged with its property id, to the native cursor handle through a chain of
 * collect calls. That chain must open with PUT_FLAG_FIRST and end with PUT_FLAG_COMPLETE.
 * StaffPayslipEntity_ hands the nested Factory to ObjectBox, and the store uses it to build this
 * cursor inside a Transaction.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for StaffPayslipEntity.
 */
public final class StaffPayslipEntityCursor extends Cursor<StaffPayslipEntity> {

    /**
     * Shared id reader taken from the metadata class, so getId reads the id the same way the
     * metadata does.
     */
    private static final StaffPayslipEntity_.StaffPayslipEntityIdGetter ID_GETTER = StaffPayslipEntity_.__ID_GETTER;

    /**
     * Property ids resolved once at class load from StaffPayslipEntity_; put only writes
     * properties that have a constant here and a slot in one of its collect calls.
     */
    private static final int __ID_schoolId = StaffPayslipEntity_.schoolId.id;   private final static int __ID_staffId = StaffPayslipEntity_.staffId.id;
    private final static int __ID_payslipId = StaffPayslipEntity_.payslipId.id; private final static int __ID_staffName = StaffPayslipEntity_.staffName.id; private final static int __ID_designation = StaffPayslipEntity_.designation.id; private final static int __ID_mobile = StaffPayslipEntity_.mobile.id;
    private final static int __ID_month = StaffPayslipEntity_.month.id;         private final static int __ID_workingDays = StaffPayslipEntity_.workingDays.id; private final static int __ID_paidDays = StaffPayslipEntity_.paidDays.id;
    private final static int __ID_basic = StaffPayslipEntity_.basic.id;         private final static int __ID_hra = StaffPayslipEntity_.hra.id;
    private final static int __ID_transport = StaffPayslipEntity_.transport.id; private final static int __ID_otherAllowance = StaffPayslipEntity_.otherAllowance.id;
    private final static int __ID_pf = StaffPayslipEntity_.pf.id;               private final static int __ID_esi = StaffPayslipEntity_.esi.id; private final static int __ID_tax = StaffPayslipEntity_.tax.id;
    private final static int __ID_otherDeduction = StaffPayslipEntity_.otherDeduction.id;
    private final static int __ID_bonus = StaffPayslipEntity_.bonus.id;         private final static int __ID_advance = StaffPayslipEntity_.advance.id;
    private final static int __ID_fine = StaffPayslipEntity_.fine.id;           private final static int __ID_concession = StaffPayslipEntity_.concession.id; private final static int __ID_paidAmount = StaffPayslipEntity_.paidAmount.id;
    private final static int __ID_paymentMode = StaffPayslipEntity_.paymentMode.id; private final static int __ID_paymentDate = StaffPayslipEntity_.paymentDate.id;
    private final static int __ID_notes = StaffPayslipEntity_.notes.id;         private final static int __ID_payslipNo = StaffPayslipEntity_.payslipNo.id;
    private final static int __ID_createdAt = StaffPayslipEntity_.createdAt.id; private final static int __ID_updatedAt = StaffPayslipEntity_.updatedAt.id;

    /**
     * Passes StaffPayslipEntity_.__INSTANCE so the base Cursor knows this entity's property
     * layout.
     */
    public StaffPayslipEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StaffPayslipEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(StaffPayslipEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(StaffPayslipEntity entity) {
        // A String property gets id 0 when its value is null, which marks its slot as unused so
        // nothing is written for it; for example a null schoolId sends (0, null) instead of
        // (schoolId's id, value).
        String pString = entity.getSchoolId(); int __id1 = pString != null ? __ID_schoolId : 0;
        String pString2 = entity.getStaffId(); int __id2 = pString2 != null ? __ID_staffId : 0;
        String pString3 = entity.getPayslipId(); int __id3 = pString3 != null ? __ID_payslipId : 0;
        String pString4 = entity.getStaffName(); int __id4 = pString4 != null ? __ID_staffName : 0;
        // The first of seven collect calls opens the put with PUT_FLAG_FIRST and key 0; the real
        // key is only supplied on the last call, so the order of these calls must not change.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id1, pString, __id2, pString2, __id3, pString3, __id4, pString4);
        String pString5 = entity.getDesignation(); int __id5 = pString5 != null ? __ID_designation : 0;
        String pString6 = entity.getMobile(); int __id6 = pString6 != null ? __ID_mobile : 0;
        String pString7 = entity.getMonth(); int __id7 = pString7 != null ? __ID_month : 0;
        // paymentMode fills the fourth string slot of this call out of ordinal order, which works
        // because every value carries its own property id; the last two Strings, notes and
        // payslipNo, go into the next call.
        String pString23 = entity.getPaymentMode(); int __id23 = pString23 != null ? __ID_paymentMode : 0;
        collect400000(cursor, 0, 0, __id5, pString5, __id6, pString6, __id7, pString7, __id23, pString23);
        String pString25 = entity.getNotes(); int __id25 = pString25 != null ? __ID_notes : 0;
        String pString26 = entity.getPayslipNo(); int __id26 = pString26 != null ? __ID_payslipNo : 0;
        // Mixed call with two Strings plus two empty string slots and an empty byte-array slot (0,
        // null), the three long timestamps, the two int day counts plus one unused int slot, an
        // unused float slot, and basic as its only double.
        collect313311(cursor, 0, 0,
            __id25, pString25, __id26, pString26, 0, null, 0, null,
            __ID_paymentDate, entity.getPaymentDate(), __ID_createdAt, entity.getCreatedAt(), __ID_updatedAt, entity.getUpdatedAt(),
            __ID_workingDays, entity.getWorkingDays(), __ID_paidDays, entity.getPaidDays(), 0, 0, 0, 0,
            __ID_basic, entity.getBasic());
        // Each of these calls leaves its long and float slots at 0 and carries three doubles, so
        // the twelve amounts after basic need exactly four such calls; doubles are primitives and
        // are always written.
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            __ID_hra, entity.getHra(), __ID_transport, entity.getTransport(), __ID_otherAllowance, entity.getOtherAllowance());
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            __ID_pf, entity.getPf(), __ID_esi, entity.getEsi(), __ID_tax, entity.getTax());
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            __ID_otherDeduction, entity.getOtherDeduction(), __ID_bonus, entity.getBonus(), __ID_advance, entity.getAdvance());
        // The last call sends the entity's current id with PUT_FLAG_COMPLETE and returns the id
        // the store used; in ObjectBox an id of 0 asks for a new id, while a nonzero id overwrites
        // that object.
        long __assignedId = collect002033(cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            __ID_fine, entity.getFine(), __ID_concession, entity.getConcession(), __ID_paidAmount, entity.getPaidAmount());
        // Writing the assigned id back lets a later put of the same object update its record
        // instead of inserting another.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * ObjectBox reaches createCursor through StaffPayslipEntity_.__CURSOR_FACTORY whenever it
     * needs a cursor for this entity within a transaction.
     */
    @Internal static final class Factory implements CursorFactory<StaffPayslipEntity> {
        @Override public Cursor<StaffPayslipEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) { return new StaffPayslipEntityCursor(tx, cursor, boxStore); }
    }
}
