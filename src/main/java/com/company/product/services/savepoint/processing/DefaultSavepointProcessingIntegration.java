/*
 * Turns plugin savepoints into Savepoint rows and reads and rewrites the JSON metadata stored with
 * each savepoint. Every metadata path goes through parse, which turns null, empty, malformed or
 * non-object text into an empty JsonObject, so reads fall back to defaults instead of failing on
 * bad syntax. Edits start from baseMetadata, change only the retention keys, and serialize the
 * whole object back to UTF-8 bytes, so all other keys survive. Removal is delegated to
 * BackupService as a non-async request; tape savepoints are not supported.
 */
package com.company.product.services.savepoint.processing;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PboNic;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.call.EditSavepointMetadataRequest;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nakivo.nbr.controller.PluginInfoService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Savepoint processing for hypervisor types without an integration of their own. A savepoint's
 * metadata is the JSON object the plugin keeps with it; the job and retention fields are read and
 * written under the names of SavepointMetadata ("expired" in epoch milliseconds).
 */
@Component
public class DefaultSavepointProcessingIntegration implements SavepointProcessingIntegration {

    /**
     * Gson instances are thread-safe, so one static instance serializes every edit.
     */
    private static final Gson GSON = new Gson();

    @Autowired
    @Lazy
    private BackupService backupService;

    /**
     * A savepoint row from the plugin's savepoint: identity, type, time, size, check state,
     * metadata, disks and NICs.
     */
    @Override
    public Savepoint wrapSavepoint(BackupObject backupObject, final AbstractPluginSavepoint psp) {
        // state drives both check fields: VERIFIED gives CHECK_STATE.VERIFIED with checked set to
        // now, CORRUPTED gives CORRUPTED, and anything else, null included, gives NEUTRAL with
        // checked left null.
        RepositoryConstants.SAVEPOINT_STATE state = psp.getState();
        // Missing plugin fields get defaults: the backup object's name for a null name, the
        // current time for a null creation time, and FULL for any type other than INCREMENTAL.
        Savepoint sp = new Savepoint()
                .setUuid(psp.getUuid())
                .setName(psp.getName() != null ? psp.getName() : backupObject.getName())
                .setType(psp.getType() == RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL ? Savepoint.TYPE.INCREMENTAL : Savepoint.TYPE.FULL)
                .setPreviousUuid(psp.getPreviousSavepointUuid())
                .setInternalSavepointIdentifier(psp.getInternalSavepointIdentifier())
                .setCreated(psp.getCreated() != null ? psp.getCreated() : DatetimeUtils.getCurrentDatetime())
                .setCheckState(state == RepositoryConstants.SAVEPOINT_STATE.VERIFIED ? Savepoint.CHECK_STATE.VERIFIED
                        : state == RepositoryConstants.SAVEPOINT_STATE.CORRUPTED ? Savepoint.CHECK_STATE.CORRUPTED : Savepoint.CHECK_STATE.NEUTRAL)
                .setChecked(state == RepositoryConstants.SAVEPOINT_STATE.VERIFIED ? DatetimeUtils.getCurrentDatetime() : null)
                .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                .setConsumed(psp.getConsumedSize())
                .setMetadata(psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8))
                .setStatistics(getStatisticsFromJson(psp));
        // parse cannot fail on malformed text, but toMetadata can still throw when a present key
        // has the wrong JSON type. Retention fields are copied only when expired or a protected
        // policy is present, so metadata holding only useJobRetention leaves it unset on the row.
        SavepointMetadata metadata = toMetadata(sp.getMetadata());
        if (metadata.getExpired() != null || metadata.getProtectedPolicy() != null) {
            sp.setExpirationDate(metadata.getExpired())
                    .setProtectedPolicy(metadata.getProtectedPolicy())
                    .setUseJobRetention(metadata.getUseJobRetention());
        }
        // Each disk and NIC is linked back to sp; a null list from the plugin adds nothing.
        if (psp.getVirtualDisks() != null) {
            for (PboDisk disk : psp.getVirtualDisks()) {
                sp.getVirtualDisks().add(new Disk().setIdentifier(disk.getIdentifier()).setName(disk.getName())
                        .setCapacityInKb(disk.getCapacityKb()).setIsRoot(disk.getIsRoot())
                        .setControllerType(disk.getControllerType()).setSavepoint(sp));
            }
        }
        if (psp.getVirtualNics() != null) {
            for (PboNic nic : psp.getVirtualNics()) {
                sp.getVirtualNics().add(new Nic().setIdentifier(nic.getIdentifier()).setName(nic.getName()).setSavepoint(sp));
            }
        }
        return sp;
    }

    @Override
    public void updateSavepoint(Savepoint sp, AbstractPluginSavepoint aps) {

    }

    @Override
    public Savepoint wrapTapeSavepoint(TapeCartridge tapeCartridge, AbstractPluginSavepoint psp) {
        // Tape savepoints are not handled by this integration, so every call throws
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    /**
     * The job and retention recorded in the savepoint's metadata.
     */
    @Override
    public SavepointMetadata getSavepointMetadata(Savepoint savepoint) throws SavepointProcessingIntegrationException {
        try {
            // Runtime failures in toMetadata, such as getAsLong on "expired":"soon", become the
            // checked SavepointProcessingIntegrationException that this method declares.
            return toMetadata(savepoint.getMetadata());
        } catch (RuntimeException e) {
            throw new SavepointProcessingIntegrationException(e);
        }
    }

    /**
     * Removes the candidates of a backup object from its repository and from the database; the
     * uuids of the savepoints removed.
     */
    @Override
    public Collection<String> removeSavepoints(Identifiable object, List<Savepoint> candidates, BackupObject.REMOVE_ACTION removeAction) throws SavepointProcessingIntegrationException {
        // Only BackupObject targets are accepted; the pattern binds bo for the request.
        if (!(object instanceof BackupObject bo)) {
            throw new FeatureNotSupportedException("savepoints of " + object);
        }
        // A null or empty candidate list returns an empty collection without calling
        // BackupService.
        if (candidates == null || candidates.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            RemoveSavepointsRequest request = new RemoveSavepointsRequest(removeAction).setBo(bo).setSpList(candidates);
            // The request is marked non-async before it is sent; a null response or a null uuid
            // collection is reported as nothing removed.
            request.setAsync(false);
            RemoveSavepointsResponse response = backupService.removeBackupObjectSavepoints(request);
            return response == null || response.getRemovedUuids() == null ? Collections.emptyList() : response.getRemovedUuids();
        } catch (Exception e) {
            throw new SavepointProcessingIntegrationException(e);
        }
    }

    @Override
    public GetMetadataInfoResponse getMetadataInfo(String metadata, BackupObject.SOURCE_TYPE sourceType) {
        JsonObject object = parse(metadata);
        // No keys means missing or unreadable metadata, answered with the shared EMPTY instance.
        // Otherwise a missing jobName or jobUuid becomes "", a missing isTemplate becomes false,
        // and a missing migration uuid becomes null.
        if (object.size() == 0) {
            return GetMetadataInfoResponse.EMPTY;
        }
        return new GetMetadataInfoResponse(string(object, "jobName", ""), string(object, "jobUuid", ""),
                object.has("isTemplate") && object.get("isTemplate").getAsBoolean(),
                string(object, "migratedByFederatedRepositoryUuid", null));
    }

    /**
     * The metadata with the retention the request sets (protection, expiration, use of the job's
     * retention) and its description kept as it is.
     */
    @Override
    public byte[] editSavepointInfoMetadata(EditSavepointMetadataRequest request, BackupObject.SOURCE_TYPE sourceType) {
        JsonObject object = parse(baseMetadata(request));
        // A null expiration removes the key, which is how it is cleared: base
        // {"jobName":"A","expired":1000} with no expiration becomes {"jobName":"A"}.
        putMillis(object, "expired", request.getExpired());
        // The policy is stored by enum name, the form toMetadata matches when reading it back;
        // null removes it.
        if (request.getProtectedPolicy() == null) {
            object.remove("protectedPolicy");
        } else {
            object.addProperty("protectedPolicy", request.getProtectedPolicy().name());
        }
        // Unlike the two keys above, a null useJobRetention leaves any stored value untouched.
        if (request.getUseJobRetention() != null) {
            object.addProperty("useJobRetention", request.getUseJobRetention());
        }
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The metadata with the expiration the request extends to (or sets).
     */
    @Override
    public byte[] editSavepointExpiredDateMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        JsonObject object = parse(baseMetadata(request));
        // An extended date wins over the plain expiration and is read in UTC; with neither,
        // putMillis removes "expired".
        DateTime expired = request.getExtendedExpiredDate() != null
                ? new DateTime(request.getExtendedExpiredDate(), DateTimeZone.UTC) : request.getExpired();
        putMillis(object, "expired", expired);
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public byte[] editSavepointBackupEncryptionMetadata(EditSavepointMetadataRequest request, CommonConstants.JobType jobType) {
        String metadataString;
        // The source is chosen as in baseMetadata, but here the plugin info service performs the
        // encryption edit and returns the whole JSON text.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            metadataString = request.getOriginalSavepointMetadata();
        } else {
            metadataString = request.getSavepoint().getMetadata();
        }
        String jsonResult = PluginInfoService.getService().updateRecoveryPointBackupEncryptionInfo(metadataString, request.getBackupEncryptionInfo());
        return jsonResult.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Only hypervisors with nested backups (vApps) report children.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        return Collections.emptyList();
    }

    @Override
    public String getSavepointColumnName(String itemVid) {
        // The same column name is returned for every itemVid.
        return "backupObjectSavepointId";
    }

    /**
     * By default no metrics in template
     */
    @Override
    public String getStatisticsFromJson(AbstractPluginSavepoint savepoint) {
        // wrapSavepoint stores this value, so by default a savepoint's statistics are null.
        return null;
    }

    /**
     * @return true if it should use always latest run savepoint name as backup object name, otherwise use first one.
     */
    @Override
    public boolean useLatestSavepointNameAsBackupObjectName() {
        return true;
    }

    private static String baseMetadata(EditSavepointMetadataRequest request) {
        // Original metadata takes precedence when it is non-empty.
        if (!StringUtils.isEmpty(request.getOriginalSavepointMetadata())) {
            return request.getOriginalSavepointMetadata();
        }
        // With no original metadata and no savepoint the result is null, which parse turns into an
        // empty object, so an edit then builds fresh metadata.
        return request.getSavepoint() == null ? null : request.getSavepoint().getMetadata();
    }

    private static SavepointMetadata toMetadata(String metadata) {
        JsonObject object = parse(metadata);
        SavepointMetadata result = new SavepointMetadata()
                .setJobUuid(string(object, "jobUuid", null))
                .setJobName(string(object, "jobName", null))
                .setJobScheduleName(string(object, "jobScheduleName", null));
        // expired holds epoch milliseconds read in UTC, so 86400000 gives 1970-01-02T00:00Z; JSON
        // null counts as absent.
        if (object.has("expired") && !object.get("expired").isJsonNull()) {
            result.setExpired(new DateTime(object.get("expired").getAsLong(), DateTimeZone.UTC));
        }
        if (object.has("useJobRetention") && !object.get("useJobRetention").isJsonNull()) {
            result.setUseJobRetention(object.get("useJobRetention").getAsBoolean());
        }
        // Names are matched exactly against the enum constants, so an unknown or differently cased
        // name leaves the policy null instead of throwing.
        String policy = string(object, "protectedPolicy", null);
        for (Savepoint.PROTECTED_POLICY value : Savepoint.PROTECTED_POLICY.values()) {
            if (value.name().equals(policy)) {
                result.setProtectedPolicy(value);
            }
        }
        return result;
    }

    /**
     * The metadata as a JSON object; empty for no metadata or metadata that is not an object.
     */
    private static JsonObject parse(String metadata) {
        if (StringUtils.isEmpty(metadata)) {
            return new JsonObject();
        }
        try {
            JsonElement parsed = JsonParser.parseString(metadata);
            // Arrays, numbers, strings and JSON null parse but are not objects, so they also give
            // an empty object; syntax errors are runtime exceptions caught below.
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String string(JsonObject object, String name, String defaultValue) {
        // getAsString also returns numbers and booleans as text, so 5 gives "5", but it throws on
        // a nested object or array.
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : defaultValue;
    }

    private static void putMillis(JsonObject object, String name, DateTime value) {
        // A null value removes the key instead of writing JSON null, so readers treat it as unset.
        if (value == null) {
            object.remove(name);
        } else {
            object.addProperty(name, value.getMillis());
        }
    }
}
