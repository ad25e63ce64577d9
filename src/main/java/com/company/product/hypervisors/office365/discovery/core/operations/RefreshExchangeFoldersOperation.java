/*
 * Syncs the stored folders of one mailbox with the folder list Graph returns. run first reads the
 * list through a Graph service that is closed before any database work. Then, in one write, it
 * matches listed folders to stored ones by folder id, creates the missing ones, updates all listed
 * ones and links each to its parent. Stored folders left unmatched are marked NOT_FOUND.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.microsoft.graph.models.MailFolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Records the mail folders of a user mailbox as Graph lists them (name, folder id, counts, parent
 * folder); a stored folder Graph no longer lists is marked NOT_FOUND.
 */
@Component("Office365RefreshExchangeFoldersOperation")
public class RefreshExchangeFoldersOperation extends AbstractOffice365DiscoveryOperation {

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;

    @Autowired
    private ExchangeFolderService exchangeFolderService;

    public void run(final ExchangeMailbox exchangeMailbox) throws Office365DiscoveryServiceException {
        try {
            ExchangeMailbox mb = gr.reattach(exchangeMailbox);
            // Sends Graph service logging to the discovery and dump loggers, with debug output
            // following the global debug setting.
            LoggerInfo loggerInfo = new LoggerInfo(alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
                    GlobalSettingsService.isDebugMode());
            List<MailFolder> listed;
            try (ExchangeGraphService exchangeGraphService = Office365Utils.createExchangeService(gr, mb, loggerInfo)) {
                listed = exchangeGraphService.getMailFolders(mb.getGuid());
            }
            // Taken after the Graph read, so every folder touched in this run gets the same added
            // and updated time.
            DateTime timestamp = DatetimeUtils.getCurrentDatetime();
            gr.write(() -> {
                ExchangeMailbox mailbox = gr.reattach(mb);
                // Keyed by Graph folder id. Matched folders are removed as the list is walked, so
                // whatever is left at the end is what Graph no longer lists.
                Map<String, ExchangeFolder> stored = new HashMap<>();
                for (ExchangeFolder folder : exchangeFolderService.getByMailbox(mailbox, true)) {
                    stored.put(folder.getFolderId(), folder);
                }
                // Saved folders keyed by Graph id, used to find each listed folder's parent. A
                // parent id that is not in this map, such as the root's, leaves the parent null.
                Map<String, ExchangeFolder> found = new HashMap<>();
                // every folder comes after its parent, so the parent is already recorded
                for (MailFolder mailFolder : listed) {
                    ExchangeFolder folder = stored.remove(mailFolder.id);
                    if (folder == null) {
                        // New folders start with size 0 and the run timestamp as added; existing
                        // ones keep their stored size and added time.
                        folder = new ExchangeFolder().setMailbox(mailbox).setFolderId(mailFolder.id).setSize(0L).setAdded(timestamp);
                    }
                    // Null counts from Graph are stored as 0. The condition goes back to NORMAL,
                    // so a folder marked NOT_FOUND earlier that is listed again is restored.
                    folder.setName(mailFolder.displayName)
                            .setFolder(found.get(mailFolder.parentFolderId))
                            .setChildFolderCount(mailFolder.childFolderCount == null ? 0 : mailFolder.childFolderCount)
                            .setUnreadItemCount(mailFolder.unreadItemCount == null ? 0 : mailFolder.unreadItemCount)
                            .setTotalItemCount(mailFolder.totalItemCount == null ? 0 : mailFolder.totalItemCount)
                            .setUpdated(timestamp)
                            .setCondition(CONDITION.NORMAL);
                    found.put(mailFolder.id, gr.save(folder));
                }
                for (ExchangeFolder gone : stored.values()) {
                    exchangeFolderService.setCondition(gone, CONDITION.NOT_FOUND);
                }
            });
        } catch (Office365DiscoveryServiceException e) {
            // Already the operation's own exception type, so it passes through unwrapped; anything
            // else is wrapped below.
            throw e;
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
