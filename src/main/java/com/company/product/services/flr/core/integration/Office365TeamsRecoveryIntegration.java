/*
 * Describes Teams backups to the generic item-level recovery layer and orders listed Teams items
 * for display. Item types map to Teams, OneDrive and Exchange model classes, with some types
 * sharing one class, and four classes count as containers. sortListResult sorts the given array in
 * place, first by the rank from kindRank and then by a rule chosen per kind. Search attributes are
 * looked up among the Exchange ones. No database extensions or download options are offered, and
 * the list filter is not supported.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

/**
 * Office365 Teams application recovery integration.
 */
@Service
public class Office365TeamsRecoveryIntegration implements RecoveryIntegration {
    @Override
    public List<String> getSupportedAppDbExtensions() {
        return Collections.emptyList();
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Eight type constants map onto six classes: OneDrive folders and files share DriveItem,
        // and channels and channel folders share the Exchange Folder class.
        return CollectionUtils.map(
                FlrConstants.TYPE_TEAM, TeamItem.class,
                FlrConstants.TYPE_ONE_DRIVE_DRIVE, Drive.class,
                FlrConstants.TYPE_ONE_DRIVE_FOLDER, DriveItem.class,
                FlrConstants.TYPE_ONE_DRIVE_FILE, DriveItem.class,
                FlrConstants.TYPE_TEAM_CHANNEL, Folder.class,
                FlrConstants.TYPE_TEAM_CHANNEL_FOLDER, Folder.class,
                FlrConstants.TYPE_TEAM_CHANNEL_TAB, TeamChannelTabItem.class,
                FlrConstants.TYPE_TEAM_CHANNEL_MESSAGE, TeamChatMessageItem.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        // DriveItem counts as a container even though OneDrive files also map to it. Tabs and chat
        // messages are the only mapped classes left out.
        return CollectionUtils.arl(
                Folder.class,
                TeamItem.class,
                Drive.class,
                DriveItem.class
        );
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.O365_TEAMS;
    }

    @Override
    public void sortListResult(ApplicationItem[] items) {
        if (items == null || items.length == 0) return;

        // Only items of the same kind are ordered against each other. Items of different kinds
        // are grouped by kind.
        Arrays.sort(items, (f1, f2) -> {
            // Rank is compared first, so a tab (rank 1) sorts before a drive item (rank 3)
            // whatever their names.
            int kindOrder = Integer.compare(kindRank(f1), kindRank(f2));
            if (kindOrder != 0) return kindOrder;
            if (f1 instanceof TeamItem && f2 instanceof TeamItem) {
                // ObjectUtils.compare accepts null names and orders them before non-null ones.
                return ObjectUtils.compare(f1.getName(), f2.getName());
            } else if (f1 instanceof TeamChannelTabItem && f2 instanceof TeamChannelTabItem) {
                // Case is ignored here, so "alpha" sorts before "Beta".
                return f1.getName().compareToIgnoreCase(f2.getName());
            } else if (f1 instanceof TeamChatMessageItem && f2 instanceof TeamChatMessageItem) {
                TeamChatMessageItem f1Item = (TeamChatMessageItem) f1;
                TeamChatMessageItem f2Item = (TeamChatMessageItem) f2;
                // The arguments are swapped, so newer messages come first: a message modified
                // later sorts ahead of an older one.
                return ObjectUtils.compare(f2Item.getModified(), f1Item.getModified());
            } else if (f1 instanceof DriveItem && f2 instanceof DriveItem) {
                boolean f1Folder = ((DriveItem) f1).getType() == DriveItem.TYPE.FOLDER;
                boolean f2Folder = ((DriveItem) f2).getType() == DriveItem.TYPE.FOLDER;
                // When both items are folders or both are files, names compare ignoring case.
                // Otherwise the folder wins, so folder "zeta" sorts before file "alpha".
                return f1Folder == f2Folder ? (f1.getName().compareToIgnoreCase(f2.getName()))
                        : (f1Folder ? -1 : 1); // Show folders in first
            } else {
                // Only items of rank 4 reach this branch, and they compare equal. Arrays.sort on
                // objects is stable, so these items stay at the end in their input order.
                return 0;
            }
        });
    }

    /**
     * The tests run in order, so an item matching more than one gets the first rank. Anything that
     * matches none gets 4 and sorts last.
     */
    private static int kindRank(ApplicationItem item) {
        if (item instanceof TeamItem) return 0;
        if (item instanceof TeamChannelTabItem) return 1;
        if (item instanceof TeamChatMessageItem) return 2;
        if (item instanceof DriveItem) return 3;
        return 4;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(final String name) {
        // Teams reuses the Exchange search attribute set, so the name must match one of its
        // constants.
        return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.office365.teams.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        // The list filter is not supported for Teams, and this call always throws.
        throw new FeatureNotSupportedException();
    }
}
