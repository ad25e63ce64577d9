/*
 * Describes Exchange to the object-level recovery code. Files with the edb extension are treated
 * as its databases, numeric item type codes map to model classes, and Folder is the only container
 * class. The class also resolves search attribute names to the Exchange enum, orders listings with
 * folders ahead of other items, reports no download options and supplies a localized display name
 * for events. The class holds no instance fields, so every call depends only on its arguments, and
 * asking it for a listing filter always fails.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Microsoft Exchange in object-level recovery: Exchange databases (.edb) in a backup open as
 * application sessions whose mailboxes and folders hold the mail, contacts and calendar items.
 */
@Service
public class ExchangeRecoveryIntegration implements RecoveryIntegration {

    /**
     * The importance of a mail or calendar item as the console shows it.
     */
    public enum IMPORTANCE {
        LOW, NORMAL, HIGH
    }

    /**
     * Type codes of Exchange items as the console knows them: mailboxes (any, user, other), folders,
     * mails, contacts, calendar items, databases and any other item.
     */
    static final float TYPE_EXCHANGE_MAILBOX = FlrConstants.TYPE_EXCHANGE_MAILBOX;
    static final float TYPE_EXCHANGE_USER_MAILBOX = FlrConstants.TYPE_EXCHANGE_USER_MAILBOX;
    static final float TYPE_EXCHANGE_OTHER_MAILBOX = FlrConstants.TYPE_EXCHANGE_OTHER_MAILBOX;
    static final float TYPE_EXCHANGE_FOLDER = FlrConstants.TYPE_EXCHANGE_FOLDER;
    static final float TYPE_EXCHANGE_EMAIL = FlrConstants.TYPE_EXCHANGE_EMAIL;
    static final float TYPE_EXCHANGE_CONTACT = FlrConstants.TYPE_EXCHANGE_CONTACT;
    static final float TYPE_EXCHANGE_CALENDAR = FlrConstants.TYPE_EXCHANGE_CALENDAR;
    static final float TYPE_EXCHANGE_DATABASE = FlrConstants.TYPE_EXCHANGE_DATABASE;
    static final float TYPE_EXCHANGE_DEFAULT = FlrConstants.TYPE_EXCHANGE_ITEM_DEFAULT;

    @Override
    public List<String> getSupportedAppDbExtensions() {
        return CollectionUtils.arl("edb");
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Keys and values alternate in the argument list. The three mailbox codes and the database
        // code all resolve to Folder, so items of those types count as containers under
        // getContainerClasses. Items with the default code become DefaultItem.
        return CollectionUtils.map(
                TYPE_EXCHANGE_MAILBOX, Folder.class,
                TYPE_EXCHANGE_USER_MAILBOX, Folder.class,
                TYPE_EXCHANGE_OTHER_MAILBOX, Folder.class,
                TYPE_EXCHANGE_FOLDER, Folder.class,
                TYPE_EXCHANGE_EMAIL, Email.class,
                TYPE_EXCHANGE_CONTACT, Contact.class,
                TYPE_EXCHANGE_CALENDAR, Calendar.class,
                TYPE_EXCHANGE_DATABASE, Folder.class,
                TYPE_EXCHANGE_DEFAULT, DefaultItem.class);
    }

    @Override
    public List<Class> getContainerClasses() {
        return CollectionUtils.arl(Folder.class);
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.EXCHANGE;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String name) {
        // Enum valueOf needs the exact constant name. An unknown name throws
        // IllegalArgumentException and a null name throws NullPointerException; neither case
        // returns null.
        return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(name);
    }

    /**
     * Folders first, then by name (case-insensitive).
     */
    @Override
    public void sortListResult(ApplicationItem[] items) {
        // Null or empty input returns at once, which keeps Arrays.sort from being handed a null
        // array.
        if (items == null || items.length == 0) {
            return;
        }
        // The first key is whether the item is not a Folder, and false orders before true, so
        // folders come first. Within each group, names compare ignoring case, with a null name
        // taken as empty. For example, a mail named beta, a folder named Zeta and a mail with no
        // name end up as Zeta, then the unnamed mail, then beta.
        Arrays.sort(items, Comparator
                .comparing((ApplicationItem item) -> !(item instanceof Folder))
                .thenComparing(item -> item.getName() == null ? "" : item.getName(), String.CASE_INSENSITIVE_ORDER));
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        // Exchange downloads take no options, so whatever the console's map holds, including null,
        // yields an empty list.
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.exchange.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        // Every call throws FeatureNotSupportedException, so callers must not ask Exchange for a
        // listing filter.
        throw new FeatureNotSupportedException();
    }
}
