package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;

import java.io.File;
import java.util.List;

/**
 * Microsoft Exchange item recovery on an agent session whose machine has the backup's disks
 * mounted: databases, mailboxes, folders and items of a database file, attachment download,
 * extended info and recovery.
 */
public interface ExchangeService {

    List<Folder> getDatabases(AgentSessionContext context);

    List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition);

    /**
     * The mailboxes of the live Exchange server items can be recovered to.
     */
    List<Folder> getTargetMailboxes(AgentSessionContext context, String path);

    ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto criteria);

    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext, String path,
                                                                     Integer start, Integer limit, String searchCondition);

    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto criteria);

    File download(DownloadRequest request) throws ItemRecoveryManagementException;

    /**
     * Best effort: removes what recoveries of the session left on the machine.
     */
    void clearTempRecoveringData(String sid);

    /**
     * Starts the recovery; returns the id of its operation.
     */
    String recover(ExchangeRecoveryRequest request);

    /**
     * Starts the listing of the item at the path; returns the id of its operation.
     */
    String getExtendedInfo(String sid, String path);
}
