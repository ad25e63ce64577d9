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
     * whose savepoints carry this vApp (their metadata's vappUuid is the vApp the savepoint holds), each recorded as a
     * child backup.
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
        for (BackupObject vm : gr.getMultipleByAttribute(BackupObject.class, null, BackupObject.FIELD_REPOSITORY, vapp.getRepository(),
                BackupObject.FIELD_SOURCE_TYPE, BackupObject.SOURCE_TYPE.VCLOUD_VM)) {
            if (vm.getSavepoints().stream().anyMatch(vmPoint -> carries(vmPoint, vappUuid))) {
                children.add(vm.getUuid());
                gr.save(vm.setIsChild(true));
            }
        }
        return children;
    }

    private static boolean carries(Savepoint vmPoint, String vappUuid) {
        try {
            JsonElement value = JsonParser.parseString(vmPoint.getMetadata()).getAsJsonObject().get("vappUuid");
            return value != null && !value.isJsonNull() && value.getAsString().equals(vappUuid);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
