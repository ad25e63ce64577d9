package com.company.product.hypervisors.vcloud.savepoint;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.DefaultSavepointProcessingIntegration;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Savepoint processing of Cloud Director backups: as the default one, and a vApp's savepoint names its VMs' backups.
 */
@Component
public class VcloudSavepointProcessingIntegration extends DefaultSavepointProcessingIntegration {

    @Autowired
    private GenericResolver gr;

    /**
     * For a vApp's savepoint, recorded in the caller's write transaction: the VM backups of the vApp backup's repository
     * and job whose savepoints carry this vApp (their metadata's vappUuid is the vApp the savepoint holds, their jobUuid
     * the savepoint's), each recorded as a child backup.
     */
    @Override
    public List<String> getChildBackupObjectUuidsFromPluginSavepoint(AbstractPluginSavepoint savepoint) {
        List<String> children = new ArrayList<>();
        Savepoint sp = savepoint instanceof VcloudPluginSavepoint ? gr.getSingleByAttribute(Savepoint.class, null, Savepoint.FIELD_UUID, savepoint.getUuid()) : null;
        BackupObject vapp = sp == null || sp.getBackupObjectSavepointId() == null ? null : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
        if (vapp == null || vapp.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
            return children;
        }
        String vappUuid = ((VcloudPluginSavepoint) savepoint).getSourceIdentifier();
        String jobUuid = value(sp.getMetadata(), "jobUuid");
        for (BackupObject vm : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, vapp.getRepository(),
                BackupObject.FIELD_SOURCE_TYPE, BackupObject.SOURCE_TYPE.VCLOUD_VM, BackupObject.FIELD_JOB_UUID, vapp.getJobUuid())) {
            if (vm.getSavepoints().stream().anyMatch(vmPoint -> Objects.equals(vappUuid, value(vmPoint.getMetadata(), "vappUuid"))
                    && Objects.equals(jobUuid, value(vmPoint.getMetadata(), "jobUuid")))) {
                children.add(vm.getUuid());
                gr.save(vm.setIsChild(true));
            }
        }
        return children;
    }

    private static String value(String metadata, String key) {
        try {
            JsonElement value = JsonParser.parseString(metadata).getAsJsonObject().get(key);
            return value == null || value.isJsonNull() ? null : value.getAsString();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
