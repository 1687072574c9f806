/*
 * Keeps fee templates in step between a remote JSON tree reached over HTTP and a local ObjectBox
 * cache. Reads fetch the remote node and fall back to cached rows whenever the request or parsing
 * throws. The class/section read also rewrites the cache before returning. Writes and deletes go
 * to the remote first. Only after a success status do they change the local row and stamp a
 * last-update time, so the cache never holds an edit the server refused.
 */
package com.example.bellerel.desktop

import com.example.eschoolrpg.shared.FeeTemplate

import io.ktor.client.call.body
import io.ktor.client.request.prepareDelete
import io.ktor.client.request.prepareGet
import io.ktor.client.request.preparePut
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.objectbox.query.QueryBuilder.StringOrder.CASE_SENSITIVE

import kotlinx.serialization.json.JsonObject

import java.util.UUID

object FeeTemplateDataSync {
    suspend fun getTemplates(
        schoolId: String,
        className: String,
        section: String,
        authToken: String
    ): List<FeeTemplate> {
        // Blank keys return an empty list at once, with no request and no cache read.
        if (schoolId.isBlank() || className.isBlank() || section.isBlank()) return emptyList()

        return try {
            val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/fees_setup/$className/$section.json?auth=$authToken"
            val response = httpClient.prepareGet { url(url) }.execute()
            // A JSON null body, meaning nothing stored at this path, becomes an empty object.
            // replaceLocalTemplates then clears the cached rows for this class and section instead
            // of keeping stale ones.
            val node = response.body<JsonObject?>() ?: JsonObject(emptyMap())
            // Replacing first and then reading back means the caller gets the stored rows, sorted
            // newest first, in the same shape as the offline fallback.
            replaceLocalTemplates(schoolId, className, section, node)
            loadLocalTemplates(schoolId, className, section)
        } catch (e: Exception) {
            // Any failure here, whether network, status body or decoding, serves whatever the
            // cache already holds.
            loadLocalTemplates(schoolId, className, section)
        }
    }

    suspend fun getAllTemplates(
        schoolId: String,
        authToken: String
    ): List<FeeTemplate> {
        if (schoolId.isBlank()) return emptyList()

        // The cache is read before the request so that both the null-body path and the exception
        // path can return it.
        val local = loadAllLocalTemplates(schoolId)
        return try {
            val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/fees_setup.json?auth=$authToken"
            val response = httpClient.prepareGet { url(url) }.execute()
            // Unlike getTemplates, this path never writes the remote result into the cache.
            val root = response.body<JsonObject?>() ?: return local
            val templates = mutableListOf<FeeTemplate>()

            // Remote layout: class -> section -> templateId -> template
            root.forEach { (classNameKey, classNode) ->
                val classObj = classNode as? JsonObject ?: return@forEach
                classObj.forEach { (sectionKey, sectionNode) ->
                    val sectionObj = sectionNode as? JsonObject ?: return@forEach
                    sectionObj.forEach { (_, templateNode) ->
                        val templateObj = templateNode as? JsonObject ?: return@forEach
                        // An entry that fails to decode is dropped on its own, so one bad template
                        // does not empty the whole list.
                        val decoded = runCatching {
                            jsonConfig.decodeFromJsonElement(FeeTemplate.serializer(), templateObj)
                        }.getOrNull()

                        // Blank identity fields are taken from the tree keys. A template stored
                        // under class "5", section "A" with empty className and section comes back
                        // as class "5", section "A".
                        if (decoded != null) {
                            templates.add(
                                decoded.copy(
                                    schoolId = decoded.schoolId.ifBlank { schoolId },
                                    className = decoded.className.ifBlank { classNameKey },
                                    section = decoded.section.ifBlank { sectionKey }
                                )
                            )
                        }
                    }
                }
            }
            // The remote list is returned in tree order, unsorted and uncached.
            templates
        } catch (e: Exception) {
            local
        }
    }

    suspend fun upsertTemplate(
        schoolId: String,
        authToken: String,
        template: FeeTemplate
    ): Boolean {
        // Class and section form part of the remote path, so without them there is nowhere to
        // write.
        if (schoolId.isBlank() || template.className.isBlank() || template.section.isBlank()) return false
        return try {
            val now = System.currentTimeMillis()
            // A blank id gets a new random UUID, so the same call both creates and overwrites
            // templates.
            val templateId = template.templateId.ifBlank { UUID.randomUUID().toString() }
            val payload = template.copy(
                templateId = templateId,
                schoolId = schoolId,
                createdAt = template.createdAt.takeIf { it != 0L } ?: now,
                updatedAt = now
            )
            val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/fees_setup/${payload.className}/${payload.section}/$templateId.json?auth=$authToken"
            val response = httpClient.preparePut {
                url(url)
                contentType(ContentType.Application.Json)
                setBody(payload)
            }.execute()

            // A non-2xx status leaves the cache untouched and reports false. Exceptions from the
            // request also end in false.
            if (response.status.isSuccess()) {
                upsertLocalTemplate(payload)
                // Passing the same now makes the version stamp equal the template's updatedAt.
                touchTemplatesVersion(schoolId, authToken, now)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    suspend fun deleteTemplate(
        schoolId: String,
        authToken: String,
        template: FeeTemplate
    ): Boolean {
        if (template.className.isBlank() || template.section.isBlank() || template.templateId.isBlank()) return false
        return try {
            val url = "$FIREBASE_BASE_URL/${schoolSessionBasePath(schoolId)}/fees_setup/${template.className}/${template.section}/${template.templateId}.json?auth=$authToken"
            val response = httpClient.prepareDelete { url(url) }.execute()
            if (response.status.isSuccess()) {
                removeLocalTemplate(schoolId, template.className, template.section, template.templateId)
                // No time is passed, so the stamp is taken at this moment.
                touchTemplatesVersion(schoolId, authToken)
                true
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }

    private suspend fun touchTemplatesVersion(
        schoolId: String,
        authToken: String,
        now: Long = System.currentTimeMillis()
    ) {
        // Failures are swallowed, so a failed stamp never turns a successful upsert or delete into
        // false.
        runCatching {
            // The stamp lives directly under the school id rather than under
            // schoolSessionBasePath.
            val versionUrl = "$FIREBASE_BASE_URL/$schoolId/last_fees_setup_update.json?auth=$authToken"
            httpClient.preparePut {
                url(versionUrl)
                contentType(ContentType.Application.Json)
                // The body is the raw millisecond count serialized as a JSON number.
                setBody(now)
            }.execute()
        }
    }

    /**
     * Deletes every cached row for the school/class/section triple, then inserts what decodes from
     * the remote node. The cache therefore mirrors the server for that triple, minus undecodable
     * entries.
     */
    private fun replaceLocalTemplates(
        schoolId: String,
        className: String,
        section: String,
        root: JsonObject
    ) {
        val box = ObjectBox.store.boxFor(FeeTemplateEntity::class.java)
        val old = box.query()
            .equal(FeeTemplateEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.section, section, CASE_SENSITIVE)
            .build()
            .find()
        if (old.isNotEmpty()) box.remove(old)

        val parsed = root.mapNotNull { (_, templateNode) ->
            val obj = templateNode as? JsonObject ?: return@mapNotNull null
            val template = runCatching {
                jsonConfig.decodeFromJsonElement(FeeTemplate.serializer(), obj)
            }.getOrNull() ?: return@mapNotNull null
            // Blank fields are filled from the path, so the class/section query finds the row.
            template.copy(
                schoolId = template.schoolId.ifBlank { schoolId },
                className = template.className.ifBlank { className },
                section = template.section.ifBlank { section }
            ).toEntity()
        }
        // Skipping put on an empty list leaves the triple simply cleared.
        if (parsed.isNotEmpty()) box.put(parsed)
    }

    private fun upsertLocalTemplate(template: FeeTemplate) {
        val box = ObjectBox.store.boxFor(FeeTemplateEntity::class.java)
        // Matching on all four keys finds the single cached row for this template, if one exists.
        val existing = box.query()
            .equal(FeeTemplateEntity_.schoolId, template.schoolId, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.className, template.className, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.section, template.section, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.templateId, template.templateId, CASE_SENSITIVE)
            .build()
            .findFirst()

        // Reusing the found entity keeps its stored identity, so put updates that row rather than
        // adding a duplicate beside it.
        val entity = existing ?: FeeTemplateEntity()
        entity.schoolId = template.schoolId
        entity.className = template.className
        entity.section = template.section
        entity.templateId = template.templateId
        entity.feeName = template.feeName
        entity.amount = template.amount
        entity.dueDate = template.dueDate
        entity.paymentMode = template.paymentMode
        entity.notes = template.notes
        entity.category = template.category
        entity.lateFinePerDay = template.lateFinePerDay
        entity.createdAt = template.createdAt
        entity.updatedAt = template.updatedAt
        box.put(entity)
    }

    private fun removeLocalTemplate(
        schoolId: String,
        className: String,
        section: String,
        templateId: String
    ) {
        val box = ObjectBox.store.boxFor(FeeTemplateEntity::class.java)
        // A missing row is not an error; the method returns quietly because the remote delete
        // already succeeded.
        val entity = box.query()
            .equal(FeeTemplateEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.section, section, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.templateId, templateId, CASE_SENSITIVE)
            .build()
            .findFirst() ?: return
        box.remove(entity)
    }

    private fun loadLocalTemplates(
        schoolId: String,
        className: String,
        section: String
    ): List<FeeTemplate> {
        val box = ObjectBox.store.boxFor(FeeTemplateEntity::class.java)
        val rows = box.query()
            .equal(FeeTemplateEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.className, className, CASE_SENSITIVE)
            .equal(FeeTemplateEntity_.section, section, CASE_SENSITIVE)
            .build()
            .find()
        // Newest first by updatedAt, so recently edited templates lead the list.
        return rows.map { it.toTemplate() }.sortedByDescending { it.updatedAt }
    }

    private fun loadAllLocalTemplates(schoolId: String): List<FeeTemplate> {
        val box = ObjectBox.store.boxFor(FeeTemplateEntity::class.java)
        val rows = box.query()
            .equal(FeeTemplateEntity_.schoolId, schoolId, CASE_SENSITIVE)
            .build()
            .find()
        // No ordering is applied here; rows come back in query order.
        return rows.map { it.toTemplate() }
    }

    /**
     * Builds a fresh entity from the template's fields. replaceLocalTemplates uses it only after
     * removing the old rows, so no duplicates pile up.
     */
    private fun FeeTemplate.toEntity(): FeeTemplateEntity = FeeTemplateEntity(
        schoolId = schoolId,
        className = className,
        section = section,
        templateId = templateId,
        feeName = feeName,
        amount = amount,
        dueDate = dueDate,
        paymentMode = paymentMode,
        notes = notes,
        category = category,
        lateFinePerDay = lateFinePerDay,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    /**
     * Copies the entity back field for field, the exact inverse of toEntity, so a cache round trip
     * preserves every template value.
     */
    private fun FeeTemplateEntity.toTemplate(): FeeTemplate = FeeTemplate(
        templateId = templateId,
        schoolId = schoolId,
        className = className,
        section = section,
        feeName = feeName,
        amount = amount,
        dueDate = dueDate,
        paymentMode = paymentMode,
        notes = notes,
        category = category,
        lateFinePerDay = lateFinePerDay,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}
