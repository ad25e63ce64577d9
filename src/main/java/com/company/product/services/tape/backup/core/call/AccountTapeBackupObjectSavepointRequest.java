/*
 * Carries a tape cartridge, a backup object and a plugin savepoint together as one request that
 * supports asynchronous handling. Each setter returns the same instance, so calls can be chained,
 * and createRequest builds a complete request this way. The fields are plain holders with no
 * checks, so any of them is null if the caller passes null.
 */
package com.company.product.services.tape.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

public class AccountTapeBackupObjectSavepointRequest extends AsyncSupportedRequest {
    private TapeCartridge tapeCartridge;
    private BackupObject bo;
    private AbstractPluginSavepoint sp;

    /**
     * Builds a fresh request in one expression. The order of the setters does not matter because
     * each one writes a separate field.
     */
    public static AccountTapeBackupObjectSavepointRequest createRequest(final TapeCartridge tapeCartridge, final BackupObject bo, final AbstractPluginSavepoint sp) {
        return new AccountTapeBackupObjectSavepointRequest().setTapeCartridge(tapeCartridge).setBo(bo).setSp(sp);
    }

    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    public AccountTapeBackupObjectSavepointRequest setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    public BackupObject getBo() {
        return bo;
    }

    public AccountTapeBackupObjectSavepointRequest setBo(BackupObject bo) {
        this.bo = bo;
        return this;
    }

    public AbstractPluginSavepoint getSp() {
        return sp;
    }

    public AccountTapeBackupObjectSavepointRequest setSp(AbstractPluginSavepoint sp) {
        this.sp = sp;
        return this;
    }
}
