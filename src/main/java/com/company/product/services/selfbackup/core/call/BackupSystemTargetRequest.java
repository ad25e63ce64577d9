/*
 * Request describing one system backup into a given repository, built from a repository, an export
 * bundle file and a progress listener. The encryption details (flag, salt, iv, hash, protection
 * password id) are set afterwards through chained setters. It extends AsyncSupportedRequest, and
 * that parent's toString output is appended to this one's.
 */
package com.company.product.services.selfbackup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.i18n.RenderingUtils;

import java.io.File;

public class BackupSystemTargetRequest extends AsyncSupportedRequest {

    /**
     * Only field marked final, but exportBundleFile and progressListener have no setters either,
     * so all three keep their constructor values.
     */
    private final BackupRepository backupRepository;
    private File exportBundleFile;
    private ProgressListener progressListener;
    private boolean encrypted;
    private String salt;
    private String iv;
    private String hash;
    private Long protectionPasswordId;

    public BackupSystemTargetRequest(final BackupRepository backupRepository, final File exportBundleFile, final ProgressListener progressListener) {
        this.backupRepository = backupRepository;
        this.exportBundleFile = exportBundleFile;
        this.progressListener = progressListener;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public File getExportBundleFile() {
        return exportBundleFile;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Setters return this so encryption details can follow the constructor in one expression, e.g.
     * new BackupSystemTargetRequest(repo, file, listener).setEncrypted(true).setSalt(s).setIv(v).
     */
    public BackupSystemTargetRequest setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }

    public String getSalt() {
        return salt;
    }

    public BackupSystemTargetRequest setSalt(String salt) {
        this.salt = salt;
        return this;
    }

    public String getIv() {
        return iv;
    }

    public BackupSystemTargetRequest setIv(String iv) {
        this.iv = iv;
        return this;
    }

    public String getHash() {
        return hash;
    }

    public BackupSystemTargetRequest setHash(String hash) {
        this.hash = hash;
        return this;
    }

    public Long getProtectionPasswordId() {
        return protectionPasswordId;
    }

    public BackupSystemTargetRequest setProtectionPasswordId(Long protectionPasswordId) {
        this.protectionPasswordId = protectionPasswordId;
        return this;
    }

    @Override
    public String toString() {
        return "BackupSystemTargetRequest{" +
                "\nbackupRepository=" + backupRepository +
                ",\n exportBundleFile=" + exportBundleFile +
                ",\n progressListener=" + progressListener +
                ",\n encrypted=" + encrypted +
                ",\n salt=" + RenderingUtils.obfuscatePassword(salt) +
                ",\n iv=" + RenderingUtils.obfuscatePassword(iv) +
                "} " + super.toString();
    }
}
