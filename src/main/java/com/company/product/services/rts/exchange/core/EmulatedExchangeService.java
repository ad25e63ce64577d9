package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;

import java.io.File;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * {@link ExchangeService} outside production mode, the counterpart of {@link ExchangeServiceImpl}.
 * There the Exchange scripts run on a Windows agent that has the backup's disks mounted; outside
 * production the disks are mounted by the plugin emulator's virtual mount session on this machine
 * and no agent runs the scripts. The databases are the .edb files the emulated virtual mount found;
 * the emulated database files hold no mailbox store, so mailbox, folder and item calls, download,
 * extended info and recovery answer with {@link FeatureNotSupportedException}.
 */
@Service
@Profile("!production")
public class EmulatedExchangeService implements ExchangeService {

    private static final String DATABASE_EXTENSION = ".edb";
    private static final String NOT_SUPPORTED = "Exchange %s is not supported outside production mode: the emulated Exchange databases hold no mailbox store";

    /**
     * Lazy: RtsItemRecoveryService itself looks up the ExchangeService.
     */
    @Lazy
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Override
    public List<Folder> getDatabases(AgentSessionContext context) {
        try {
            return rtsItemRecoveryService.listDatabases(context, DATABASE_EXTENSION, Folder.class);
        } catch (RtsItemRecoveryServiceException e) {
            throw new CommonException(ExceptionCode.DEFAULT, e.getMessage(), e);
        }
    }

    @Override
    public List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition) {
        throw notSupported("mailbox listing of " + path);
    }

    @Override
    public List<Folder> getTargetMailboxes(AgentSessionContext context, String path) {
        throw notSupported("target mailbox listing of " + path);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        throw notSupported("folder listing");
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext, String path,
                                                                            Integer start, Integer limit, String searchCondition) {
        throw notSupported("item listing of " + path);
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        throw notSupported("item listing");
    }

    @Override
    public File download(DownloadRequest request) throws ItemRecoveryManagementException {
        throw notSupported("attachment download");
    }

    /**
     * Nothing is ever copied to a machine outside production mode (no script runs), so there is
     * nothing to remove.
     */
    @Override
    public void clearTempRecoveringData(String sid) {
    }

    @Override
    public String recover(ExchangeRecoveryRequest request) {
        throw notSupported("item recovery");
    }

    @Override
    public String getExtendedInfo(String sid, String path) {
        throw notSupported("extended info of " + path);
    }

    private static FeatureNotSupportedException notSupported(String call) {
        return new FeatureNotSupportedException(String.format(NOT_SUPPORTED, call));
    }
}
