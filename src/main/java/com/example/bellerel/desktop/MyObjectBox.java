/*
 * Assembles the ObjectBox schema for eight stored entity types and hands it, together with each
 * type's EntityInfo instance, to a BoxStoreBuilder. builder() calls getModel, which creates one
 * ModelBuilder, records the highest entity and index ids, then calls one buildEntity method per
 * type. Each of those opens an entity, adds its properties with type codes, model ids, flags and
 * index ids, and closes it with entityDone. The ids written here must agree with those the
 * matching underscore classes declare, as MessageReportEntity_ does for entity 5.
 */
package com.example.bellerel.desktop;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

/**
 * Returns an unbuilt BoxStoreBuilder so callers can still set store options before building. The
 * model bytes and the eight registered EntityInfo instances describe the same types, so adding an
 * entity means updating both this list and getModel.
 */
public static BoxStoreBuilder builder() {
    BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
    builder.entity(FeeRecordEntity_.__INSTANCE);
    builder.entity(FeeTemplateEntity_.__INSTANCE);
    builder.entity(MessageReportEntity_.__INSTANCE);
    builder.entity(StaffPayslipEntity_.__INSTANCE);
    builder.entity(StaffSalaryStructureEntity_.__INSTANCE);
    builder.entity(StudentEntity_.__INSTANCE);
    builder.entity(StudentRecordEntity_.__INSTANCE);
    builder.entity(SyncMetadata_.__INSTANCE);
    return builder;
}

/**
 * Each buildEntity method closes its entity with entityDone before the next one opens, and build
 * runs only after all eight have been added.
 */
private static byte[] getModel() {
    ModelBuilder modelBuilder = new ModelBuilder();
    // The pair is the highest entity id and its unique id: 11 with the same long as
    // StaffSalaryStructureEntity below, the largest of the entity ids 4 to 11 used here.
    modelBuilder.lastEntityId(11, 3268816585534647140L);
    // Likewise, 26 and its long match the staffId index of StaffSalaryStructureEntity, the highest
    // of the index ids 5 to 26 assigned in this file.
    modelBuilder.lastIndexId(26, 1524906270073229158L);
    // No entity below declares a relation, so the last relation id stays 0.
    modelBuilder.lastRelationId(0, 0L);
    buildEntityFeeRecordEntity(modelBuilder);
    buildEntityFeeTemplateEntity(modelBuilder);
    buildEntityMessageReportEntity(modelBuilder);
    buildEntityStaffPayslipEntity(modelBuilder);
    buildEntityStaffSalaryStructureEntity(modelBuilder);
    buildEntityStudentEntity(modelBuilder);
    buildEntityStudentRecordEntity(modelBuilder);
    buildEntitySyncMetadata(modelBuilder);
    return modelBuilder.build();
}

private static void buildEntityFeeRecordEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FeeRecordEntity");
    // lastPropertyId is 18 because paymentDate has id 18, not because it is the 18th property. Ids
    // are fixed per property, so receiptNo through paymentDate carry 15 to 18 while createdAt and
    // updatedAt keep 13 and 14 despite appearing after them.
    entityBuilder.id(8, 3830402482711906083L).lastPropertyId(18, 4655279869816529104L);
    // Every id property in this file gets type code 6 and flags(1). MessageReportEntity_ declares
    // its id as long.class, and that entity's other long field, timestamp, also gets code 6.
    entityBuilder.property("id", 6).id(1, 1762385153276712836L).flags(1);
    // Each property given an indexId here also gets flags(2048). Index ids are numbered across all
    // entities, so schoolId's index is 13 here but 18 in FeeTemplateEntity.
    entityBuilder.property("schoolId", 9).id(2, 4407113324868672093L).flags(2048)
            .indexId(13, 2006776447056260384L);
    entityBuilder.property("className", 9).id(3, 4158634885661922668L).flags(2048)
            .indexId(14, 4965853169494958429L);
    entityBuilder.property("section", 9).id(4, 8834417309940812644L).flags(2048)
            .indexId(15, 6618161480286914096L);
    entityBuilder.property("srNo", 9).id(5, 1558943864004212535L).flags(2048)
            .indexId(16, 7172961464459724206L);
    entityBuilder.property("feeId", 9).id(6, 4451425393701271070L).flags(2048)
            .indexId(17, 3611724265722455628L);
    // Properties without an indexId get no flags call at all, unlike the indexed ones above.
    entityBuilder.property("installmentName", 9).id(7, 61977663043740612L);
    entityBuilder.property("totalAmount", 8).id(8, 5107350202011020025L);
    entityBuilder.property("paidAmount", 8).id(9, 1867646679609268958L);
    entityBuilder.property("dueDate", 9).id(10, 1298972513202808722L);
    entityBuilder.property("paymentMode", 9).id(11, 5232656748844653182L);
    entityBuilder.property("notes", 9).id(12, 4018868526423268877L);
    entityBuilder.property("receiptNo", 9).id(15, 1508051798072028613L);
    entityBuilder.property("concessionAmount", 8).id(16, 5538721830010103488L);
    entityBuilder.property("fineAmount", 8).id(17, 3931342063037356772L);
    entityBuilder.property("paymentDate", 6).id(18, 4655279869816529104L);
    entityBuilder.property("createdAt", 6).id(13, 695755890204761009L);
    entityBuilder.property("updatedAt", 6).id(14, 1435268655258230562L);
    entityBuilder.entityDone();
}

private static void buildEntityFeeTemplateEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("FeeTemplateEntity");
    // lastPropertyId 14 matches lateFinePerDay. category and lateFinePerDay hold 13 and 14 while
    // createdAt and updatedAt keep 11 and 12, since each line passes its id explicitly rather than
    // relying on position.
    entityBuilder.id(9, 182811516677622773L).lastPropertyId(14, 3885794968038261136L);
    entityBuilder.property("id", 6).id(1, 2505378071244512928L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 8547517487683837485L).flags(2048)
            .indexId(18, 1203062580131415763L);
    entityBuilder.property("className", 9).id(3, 8686670533995171208L).flags(2048)
            .indexId(19, 7417576861333706112L);
    entityBuilder.property("section", 9).id(4, 1155300287384553925L).flags(2048)
            .indexId(20, 3692975876143360315L);
    entityBuilder.property("templateId", 9).id(5, 1899827321991391657L).flags(2048)
            .indexId(21, 7972745075278355526L);
    entityBuilder.property("feeName", 9).id(6, 1589862117631261385L);
    entityBuilder.property("amount", 8).id(7, 1788973236003522732L);
    entityBuilder.property("dueDate", 9).id(8, 3451115811957800896L);
    entityBuilder.property("paymentMode", 9).id(9, 8974548633177214556L);
    entityBuilder.property("notes", 9).id(10, 3493632456710995768L);
    entityBuilder.property("category", 9).id(13, 6365542307432567578L);
    entityBuilder.property("lateFinePerDay", 8).id(14, 3885794968038261136L);
    entityBuilder.property("createdAt", 6).id(11, 8981446543587211349L);
    entityBuilder.property("updatedAt", 6).id(12, 8672097308908757364L);
    entityBuilder.entityDone();
}

private static void buildEntityMessageReportEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MessageReportEntity");
    // Entity id 5 and property ids 1 to 14 are the same numbers MessageReportEntity_ uses as its
    // __ENTITY_ID and as the second argument of each Property. A mismatch between the two files
    // would describe different schemas.
    entityBuilder.id(5, 7485600208275803557L).lastPropertyId(14, 2604442938226658461L);
    entityBuilder.property("id", 6).id(1, 6797034222435989534L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 2534361356340216999L).flags(2048)
            .indexId(9, 2741874486053670774L);
    entityBuilder.property("timestamp", 6).id(3, 5583120704441407065L);
    entityBuilder.property("type", 9).id(4, 2738083930888775441L);
    entityBuilder.property("className", 9).id(5, 7161673905024500008L);
    entityBuilder.property("section", 9).id(6, 1542874522735758009L);
    // Code 5 goes with the fields MessageReportEntity_ declares as int.class (successCount,
    // failCount, targetCount), and code 9 with its String.class fields.
    entityBuilder.property("successCount", 5).id(7, 707668430680318590L);
    entityBuilder.property("failCount", 5).id(8, 942494438345876378L);
    entityBuilder.property("failedNumbers", 9).id(9, 3539462504613543279L);
    entityBuilder.property("nonWhatsappNumbers", 9).id(10, 5404095623823819313L);
    entityBuilder.property("whatsappFailedRetryNumbers", 9).id(11, 2536191023829619823L);
    entityBuilder.property("messageContent", 9).id(12, 6104869081726135082L);
    entityBuilder.property("sendingMethod", 9).id(13, 1583964952188696326L);
    entityBuilder.property("targetCount", 5).id(14, 2604442938226658461L);
    entityBuilder.entityDone();
}

private static void buildEntityStaffPayslipEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StaffPayslipEntity");
    // The largest entity has 29 properties with ids 1 to 29 in declaration order, so
    // lastPropertyId is simply the final one, updatedAt.
    entityBuilder.id(10, 4608037735700475615L).lastPropertyId(29, 6198281296430908328L);
    entityBuilder.property("id", 6).id(1, 5360440201352484447L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 3487031104116625699L).flags(2048)
            .indexId(22, 8866241317072755005L);
    entityBuilder.property("staffId", 9).id(3, 5125085876440132257L).flags(2048)
            .indexId(23, 7828704610948235925L);
    entityBuilder.property("payslipId", 9).id(4, 8014766946953756306L).flags(2048)
            .indexId(24, 6771199861151013409L);
    entityBuilder.property("staffName", 9).id(5, 8123549311010092339L);
    entityBuilder.property("designation", 9).id(6, 9023479322255938534L);
    entityBuilder.property("mobile", 9).id(7, 7412543882359402549L);
    entityBuilder.property("month", 9).id(8, 4611032263008490378L);
    entityBuilder.property("workingDays", 5).id(9, 3643644415402376527L);
    entityBuilder.property("paidDays", 5).id(10, 2314152332033658845L);
    entityBuilder.property("basic", 8).id(11, 1731590470551403057L);
    entityBuilder.property("hra", 8).id(12, 8735577799962743840L);
    entityBuilder.property("transport", 8).id(13, 9034398117250494212L);
    entityBuilder.property("otherAllowance", 8).id(14, 6325713634298092975L);
    entityBuilder.property("pf", 8).id(15, 474813703280979316L);
    entityBuilder.property("esi", 8).id(16, 6549335651367344354L);
    entityBuilder.property("tax", 8).id(17, 5052981979559613711L);
    entityBuilder.property("otherDeduction", 8).id(18, 6717225210183456137L);
    entityBuilder.property("bonus", 8).id(19, 1114130540646892164L);
    entityBuilder.property("advance", 8).id(20, 2720889522809028451L);
    entityBuilder.property("fine", 8).id(21, 8244137449998098676L);
    entityBuilder.property("concession", 8).id(22, 2644141854909329096L);
    entityBuilder.property("paidAmount", 8).id(23, 6437850724057353971L);
    entityBuilder.property("paymentMode", 9).id(24, 4717331761449763116L);
    entityBuilder.property("paymentDate", 6).id(25, 8153410992968795875L);
    entityBuilder.property("notes", 9).id(26, 1909758360454219912L);
    entityBuilder.property("payslipNo", 9).id(27, 5848505860081512449L);
    entityBuilder.property("createdAt", 6).id(28, 3517928272184880217L);
    entityBuilder.property("updatedAt", 6).id(29, 6198281296430908328L);
    entityBuilder.entityDone();
}

private static void buildEntityStaffSalaryStructureEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StaffSalaryStructureEntity");
    // Entity id 11 and its uid are the values getModel records as lastEntityId. Keeping that pair
    // equal to the highest entity means a new entity above 11 must also update that call.
    entityBuilder.id(11, 3268816585534647140L).lastPropertyId(15, 5983957533529199253L);
    entityBuilder.property("id", 6).id(1, 3928079414690700891L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 8581753733614956707L).flags(2048)
            .indexId(25, 3343647093234596012L);
    // Index id 26 and its long are the pair recorded by lastIndexId in getModel.
    entityBuilder.property("staffId", 9).id(3, 5992681786978447967L).flags(2048)
            .indexId(26, 1524906270073229158L);
    entityBuilder.property("basic", 8).id(4, 7251942157320896103L);
    entityBuilder.property("hra", 8).id(5, 3233667532935943639L);
    entityBuilder.property("transport", 8).id(6, 3306596052695768758L);
    entityBuilder.property("otherAllowance", 8).id(7, 2148984161817940989L);
    entityBuilder.property("pf", 8).id(8, 1005578417652065678L);
    entityBuilder.property("esi", 8).id(9, 3355228494141170062L);
    entityBuilder.property("tax", 8).id(10, 7468243884678100439L);
    entityBuilder.property("otherDeduction", 8).id(11, 8254949479485745097L);
    entityBuilder.property("effectiveFrom", 9).id(12, 4255081554504273211L);
    entityBuilder.property("notes", 9).id(13, 489281146995817769L);
    entityBuilder.property("createdAt", 6).id(14, 4661660186711295170L);
    entityBuilder.property("updatedAt", 6).id(15, 5983957533529199253L);
    entityBuilder.entityDone();
}

private static void buildEntityStudentEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StudentEntity");
    // Property ids here run 1 to 12 in declaration order, so lastPropertyId is lastUpdated's id.
    entityBuilder.id(6, 1880422279349669386L).lastPropertyId(12, 4588299554883251302L);
    entityBuilder.property("id", 6).id(1, 3016077037771860635L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 3573286857429671553L).flags(2048)
            .indexId(10, 262747519326775241L);
    entityBuilder.property("srNo", 9).id(3, 3001609641434363242L).flags(2048)
            .indexId(11, 3698581204124753920L);
    entityBuilder.property("studentName", 9).id(4, 5127842123958258061L);
    entityBuilder.property("fatherName", 9).id(5, 182262141832795923L);
    entityBuilder.property("mobileNo", 9).id(6, 6772791125470195446L);
    entityBuilder.property("classes", 9).id(7, 2132475578812328190L);
    entityBuilder.property("section", 9).id(8, 2748519748599748243L);
    entityBuilder.property("rollNo", 9).id(9, 7043024783143097982L);
    // faceEmbedding is the only property in this file with type code 28; StudentRecordEntity
    // stores only faceEmbeddingEncrypted, as a code 9 field.
    entityBuilder.property("faceEmbedding", 28).id(10, 5069091724915203774L);
    entityBuilder.property("faceEmbeddingEncrypted", 9).id(11, 2636747233834730554L);
    entityBuilder.property("lastUpdated", 6).id(12, 4588299554883251302L);
    entityBuilder.entityDone();
}

private static void buildEntityStudentRecordEntity(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("StudentRecordEntity");
    // lastPropertyId is 17 for bloodGroup, which sits among earlier ids; the other properties keep
    // 1 to 16 in their own order.
    entityBuilder.id(4, 4152988965918366560L).lastPropertyId(17, 3127386968911710430L);
    entityBuilder.property("id", 6).id(1, 2286393986365322683L).flags(1);
    entityBuilder.property("schoolId", 9).id(2, 7181382122199453661L).flags(2048)
            .indexId(5, 235135771340924248L);
    entityBuilder.property("classes", 9).id(3, 3662112925095962403L).flags(2048)
            .indexId(6, 4266827019612584497L);
    entityBuilder.property("section", 9).id(4, 2645235583835856255L).flags(2048)
            .indexId(7, 7623599284180465738L);
    entityBuilder.property("srNo", 9).id(5, 5768910183683228886L).flags(2048)
            .indexId(8, 2388585513575783364L);
    entityBuilder.property("studentName", 9).id(6, 9170317807349943535L);
    entityBuilder.property("fatherName", 9).id(7, 5036262927745622307L);
    entityBuilder.property("motherName", 9).id(8, 5801467181270330660L);
    entityBuilder.property("dateOfBirth", 9).id(9, 3644233845289412688L);
    entityBuilder.property("mobileNo", 9).id(10, 2807907301837711804L);
    entityBuilder.property("rollNo", 9).id(11, 9151710111702640926L);
    entityBuilder.property("bloodGroup", 9).id(17, 3127386968911710430L);
    entityBuilder.property("addressPta", 9).id(12, 5686991369765318910L);
    entityBuilder.property("profileImageId", 9).id(13, 712200836374706936L);
    entityBuilder.property("uid", 9).id(14, 2384481627653644888L);
    entityBuilder.property("faceEmbeddingEncrypted", 9).id(15, 5006781746105473953L);
    entityBuilder.property("updatedAt", 6).id(16, 1509523428386332494L);
    entityBuilder.entityDone();
}

private static void buildEntitySyncMetadata(ModelBuilder modelBuilder) {
    ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SyncMetadata");
    // The smallest entity holds an id, an indexed key with code 9 like the other String fields,
    // and lastSyncTime with code 6 like the other long fields, using property ids 1 to 3.
    entityBuilder.id(7, 8691757523458591286L).lastPropertyId(3, 3536771919856597905L);
    entityBuilder.property("id", 6).id(1, 8865267853275515408L).flags(1);
    entityBuilder.property("key", 9).id(2, 2445146313314565720L).flags(2048)
            .indexId(12, 6394572283973696510L);
    entityBuilder.property("lastSyncTime", 6).id(3, 3536771919856597905L);
    // Closing this last entity lets getModel proceed to build.
    entityBuilder.entityDone();
}

}
