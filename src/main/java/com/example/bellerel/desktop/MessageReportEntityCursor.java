/*
 * Writes MessageReportEntity objects into an ObjectBox store. Unlike the fee cursors, put fits
 * every field into three native calls: the first two carry eight strings, and the third, flagged
 * PUT_FLAG_COMPLETE, adds the last string and the numeric fields, then returns the stored id.
 * Property ids come from MessageReportEntity_, which also supplies the id getter. The nested
 * Factory builds these cursors on demand.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class MessageReportEntityCursor extends Cursor<MessageReportEntity> {
    private final static MessageReportEntity_.MessageReportEntityIdGetter ID_GETTER = MessageReportEntity_.__ID_GETTER;

    /**
     * These property ids tag the values passed to the collect calls in put.
     */
    private final static int __ID_schoolId = MessageReportEntity_.schoolId.id;
    private final static int __ID_timestamp = MessageReportEntity_.timestamp.id;
    private final static int __ID_type = MessageReportEntity_.type.id;
    private final static int __ID_className = MessageReportEntity_.className.id;
    private final static int __ID_section = MessageReportEntity_.section.id;
    private final static int __ID_successCount = MessageReportEntity_.successCount.id;
    private final static int __ID_failCount = MessageReportEntity_.failCount.id;
    private final static int __ID_failedNumbers = MessageReportEntity_.failedNumbers.id;
    private final static int __ID_nonWhatsappNumbers = MessageReportEntity_.nonWhatsappNumbers.id;
    private final static int __ID_whatsappFailedRetryNumbers = MessageReportEntity_.whatsappFailedRetryNumbers.id;
    private final static int __ID_messageContent = MessageReportEntity_.messageContent.id;
    private final static int __ID_sendingMethod = MessageReportEntity_.sendingMethod.id;
    private final static int __ID_targetCount = MessageReportEntity_.targetCount.id;

    public MessageReportEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MessageReportEntity_.__INSTANCE, boxStore);
    }

    @Override
    public long getId(MessageReportEntity entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public long put(MessageReportEntity entity) {
        String schoolId = entity.getSchoolId();
        // A null string gets id 0, so that slot is skipped and the property stays unset. A report
        // with no className, for example, is stored without it.
        int __id2 = schoolId != null ? __ID_schoolId : 0;
        String type = entity.getType();
        int __id3 = type != null ? __ID_type : 0;
        String className = entity.getClassName();
        int __id4 = className != null ? __ID_className : 0;
        String section = entity.getSection();
        int __id5 = section != null ? __ID_section : 0;
        // PUT_FLAG_FIRST starts a fresh record buffer. The next call appends with flag 0, and the
        // third call commits.
        collect400000(cursor, 0, PUT_FLAG_FIRST, __id2, schoolId, __id3, type,
                __id4, className, __id5, section);

        String failedNumbers = entity.getFailedNumbers();
        int __id6 = failedNumbers != null ? __ID_failedNumbers : 0;
        String nonWhatsappNumbers = entity.getNonWhatsappNumbers();
        int __id7 = nonWhatsappNumbers != null ? __ID_nonWhatsappNumbers : 0;
        String whatsappFailedRetryNumbers = entity.getWhatsappFailedRetryNumbers();
        int __id8 = whatsappFailedRetryNumbers != null ? __ID_whatsappFailedRetryNumbers : 0;
        String messageContent = entity.getMessageContent();
        int __id9 = messageContent != null ? __ID_messageContent : 0;
        // The second batch fills all four string slots with failedNumbers, nonWhatsappNumbers,
        // whatsappFailedRetryNumbers and messageContent.
        collect400000(cursor, 0, 0, __id6, failedNumbers, __id7, nonWhatsappNumbers,
                __id8, whatsappFailedRetryNumbers, __id9, messageContent);

        String sendingMethod = entity.getSendingMethod();
        int __id10 = sendingMethod != null ? __ID_sendingMethod : 0;
        // sendingMethod takes the first string slot, and timestamp, successCount and failCount
        // take the three long slots. targetCount takes the first int slot, and the remaining int,
        // float and double slots are zeroed. PUT_FLAG_COMPLETE writes the record under
        // entity.getId() and returns its id, which is new when the id is 0.
        long __assignedId = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE,
                __id10, sendingMethod, 0, null,
                0, null, 0, null,
                __ID_timestamp, entity.getTimestamp(), __ID_successCount, entity.getSuccessCount(), __ID_failCount,
                entity.getFailCount(), __ID_targetCount, entity.getTargetCount(), 0, 0, 0, 0, 0, 0,
                0, 0);
        // Writing the returned id back means a later put of this object updates the stored report
        // instead of adding another.
        entity.setId(__assignedId);

        return __assignedId;
    }

    @Internal
    static final class Factory implements CursorFactory<MessageReportEntity> {
        @Override
        public Cursor<MessageReportEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MessageReportEntityCursor(tx, cursor, boxStore);
        }
    }
}
