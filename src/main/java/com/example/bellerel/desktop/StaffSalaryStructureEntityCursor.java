/*
 * Writes StaffSalaryStructureEntity objects into the ObjectBox store and reads back their ids. put
 * sends the four Strings, two long timestamps and eight double amounts to the native cursor in
 * four collect calls. The first call is flagged PUT_FLAG_FIRST, and the last carries the entity id
 * and PUT_FLAG_COMPLETE. put then stores the returned id back on the object. Property ids come
 * from StaffSalaryStructureEntity_, whose factory builds this cursor.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

/**
 * Cursor for StaffSalaryStructureEntity.
 */
public final class StaffSalaryStructureEntityCursor extends Cursor<StaffSalaryStructureEntity> {

    private static final StaffSalaryStructureEntity_.StaffSalaryStructureEntityIdGetter ID_GETTER =
            StaffSalaryStructureEntity_.__ID_GETTER;

    /**
     * Ids are read once from the metadata class; put only writes properties that have a constant
     * here.
     */
    private static final int __ID_schoolId   = StaffSalaryStructureEntity_.schoolId.id;
    private static final int __ID_staffId    = StaffSalaryStructureEntity_.staffId.id;
    private static final int __ID_basic      = StaffSalaryStructureEntity_.basic.id;
    private static final int __ID_hra        = StaffSalaryStructureEntity_.hra.id;
    private static final int __ID_transport  = StaffSalaryStructureEntity_.transport.id;
    private static final int __ID_otherAllowance = StaffSalaryStructureEntity_.otherAllowance.id;
    private static final int __ID_pf         = StaffSalaryStructureEntity_.pf.id;
    private static final int __ID_esi        = StaffSalaryStructureEntity_.esi.id;
    private static final int __ID_tax        = StaffSalaryStructureEntity_.tax.id;
    private static final int __ID_otherDeduction = StaffSalaryStructureEntity_.otherDeduction.id;
    private static final int __ID_effectiveFrom  = StaffSalaryStructureEntity_.effectiveFrom.id;
    private static final int __ID_notes      = StaffSalaryStructureEntity_.notes.id;
    private static final int __ID_createdAt  = StaffSalaryStructureEntity_.createdAt.id;
    private static final int __ID_updatedAt  = StaffSalaryStructureEntity_.updatedAt.id;

    public StaffSalaryStructureEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, StaffSalaryStructureEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(StaffSalaryStructureEntity entity) { return ID_GETTER.getId(entity); }

    @Override
    public long put(StaffSalaryStructureEntity entity) {
        // A null String gets property id 0, so its slot is skipped; effectiveFrom is held as a
        // String, so a null value is simply left unwritten.
        String pString1 = entity.getSchoolId();      int id1 = pString1 != null ? __ID_schoolId : 0;
        String pString2 = entity.getStaffId();       int id2 = pString2 != null ? __ID_staffId : 0;
        String pString11 = entity.getEffectiveFrom(); int id11 = pString11 != null ? __ID_effectiveFrom : 0;
        String pString12 = entity.getNotes();        int id12 = pString12 != null ? __ID_notes : 0;
        collect400000(cursor, 0, PUT_FLAG_FIRST, id1, pString1, id2, pString2, id11, pString11, id12, pString12);
        // This call puts both timestamps in its long slots, leaves the three float slots empty,
        // and writes basic, hra and transport as its three doubles.
        collect002033(cursor, 0, 0,
                __ID_createdAt, entity.getCreatedAt(), __ID_updatedAt, entity.getUpdatedAt(), 0, 0, 0, 0, 0, 0,
                __ID_basic, entity.getBasic(), __ID_hra, entity.getHra(), __ID_transport, entity.getTransport());
        collect002033(cursor, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                __ID_otherAllowance, entity.getOtherAllowance(), __ID_pf, entity.getPf(), __ID_esi, entity.getEsi());
        // Only two doubles remain, so the third double slot is passed as id 0 with 0.0 and
        // ignored; the returned id is the stored one, newly assigned when the entity's id was 0.
        long __assignedId = collect002033(cursor, entity.getId(), PUT_FLAG_COMPLETE, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                __ID_tax, entity.getTax(), __ID_otherDeduction, entity.getOtherDeduction(), 0, 0.0);
        // Keeping the assigned id on the object makes the next put of it an update rather than an
        // insert.
        entity.setId(__assignedId);
        return __assignedId;
    }

    /**
     * Reached through StaffSalaryStructureEntity_.__CURSOR_FACTORY when the store needs a cursor
     * for this entity.
     */
    @Internal static final class Factory implements CursorFactory<StaffSalaryStructureEntity> {
        @Override public Cursor<StaffSalaryStructureEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new StaffSalaryStructureEntityCursor(tx, cursor, boxStore);
        }
    }
}
