/*
 * Converts restorable items from file-level recovery, Exchange, group and Teams content, OneDrive,
 * SharePoint, Active Directory, MS SQL and virtual mounts into the DTOs sent to the client side.
 * Every DTO gets a numeric float type code from FlrConstants. The two create methods handle list
 * entries, and createExtendedInfo turns an item's detailed information into its own DTO family.
 * Each public method picks a private mapper by runtime type, and those mappers copy fields and
 * translate source enums into DTO enums or type codes. Disks and partitions get their display
 * names from the FilesystemObjectNameResolver passed in, and no state is kept between calls.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.CalendarExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.ContactExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.ContactProperty;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItem;
import com.company.product.api.plugin.features.olr.exchange.model.DefaultItemInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.EmailAttachment;
import com.company.product.api.plugin.features.olr.exchange.model.EmailExtendedInfo;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.exchange.model.RecipientInfo;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.plugin.features.olr.msad.model.ItemExtendedInfo;
import com.company.product.api.plugin.features.olr.msad.model.MsAdItem;
import com.company.product.api.plugin.features.olr.msad.model.Property;
import com.company.product.api.plugin.features.olr.mssql.model.RecordExtendedInfo;
import com.company.product.api.plugin.features.olr.mssql.model.Table;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.api.plugin.features.olr.sharepoint.SharePointItem;
import com.company.product.api.plugin.features.olr.sharepoint.model.SharePointItemExtendedInfo;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.RecoverableItemImplDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarDto;
import com.company.product.api.services.recovery.dto.exchange.CalendarExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactDto;
import com.company.product.api.services.recovery.dto.exchange.ContactExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.ContactPropertyDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultDto;
import com.company.product.api.services.recovery.dto.exchange.DefaultExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.EmailAttachmentDto;
import com.company.product.api.services.recovery.dto.exchange.EmailDto;
import com.company.product.api.services.recovery.dto.exchange.EmailExtendedInfoDto;
import com.company.product.api.services.recovery.dto.exchange.FolderDto;
import com.company.product.api.services.recovery.dto.exchange.RecipientInfoDto;
import com.company.product.api.services.recovery.dto.msad.ItemExtendedInfoDto;
import com.company.product.api.services.recovery.dto.msad.MsAdItemDto;
import com.company.product.api.services.recovery.dto.msad.PropertyDto;
import com.company.product.api.services.recovery.dto.mssql.DatabaseDto;
import com.company.product.api.services.recovery.dto.mssql.RecordDto;
import com.company.product.api.services.recovery.dto.mssql.RecordExtendedInfoDto;
import com.company.product.api.services.recovery.dto.mssql.TableDto;
import com.company.product.api.services.recovery.dto.o365group.BaseDto;
import com.company.product.api.services.recovery.dto.o365team.ChannelTabDto;
import com.company.product.api.services.recovery.dto.o365team.ChatMessageDto;
import com.company.product.api.services.recovery.dto.o365team.TeamDto;
import com.company.product.api.services.recovery.dto.onedrive.DriveDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointExtendedInfoDto;
import com.company.product.api.services.recovery.dto.sharepoint.SharePointItemDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.integration.ExchangeRecoveryIntegration;
import com.company.product.utils.EncodingUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The class has no fields, so each call's result depends only on its arguments and the resolver it
 * is given.
 */
@Service
public class ItemDtoFactory {

    /**
     * Create a representation of object matching the specification expected by a client side.
     *
     * @param object                      Object to represent
     * @param resolver                    A filesystem object name resolver
     * @param includePartitionsIntoDisk   Whether to include partition into disk or not
     * @param addFullPath                 Whether to add full path of object into the representation or not
     * @param dbName                      Database name used for MS SQL tables
     * @return Representation
     */
    public RecoverableItemDto create(RestorableItem object, FilesystemObjectNameResolver resolver, boolean includePartitionsIntoDisk, boolean addFullPath, String dbName) {

        // Stays null when no branch below matches. That includes a null object, because instanceof
        // is false for null, so callers must be ready to receive null.
        RecoverableItemDto result = null;

        // The chain stops at the first matching type, so if one model type extends another, the
        // narrower check must stay above the broader one. Folders share the file mapping, and
        // createFile picks the folder or file type code from the runtime class.
        if ((object instanceof FlrFolder) || (object instanceof FlrFile)) {
            result = createFile((FlrFile) object);
        } else
        if (object instanceof FlrPartition) {
            // Partitions get their display name from the resolver rather than from the model
            // object.
            result = createPartition((FlrPartition) object, resolver);
        } else
        if (object instanceof FlrDisk) {
            // includePartitionsIntoDisk decides whether the disk DTO also carries its partitions
            // as children.
            result = createHardDrive((FlrDisk) object, includePartitionsIntoDisk, resolver);
        } else
        if (object instanceof Email) {
            result = createExchangeEmail((Email) object);
        } else
        if (object instanceof Folder) {
            result = createExchangeFolder((Folder) object);
        } else
        if (object instanceof Calendar) {
            result = createExchangeCalendar((Calendar) object);
        } else
        if (object instanceof Contact) {
            result = createExchangeContact((Contact) object);
        } else
        if (object instanceof DefaultItem) {
            result = createExchangeDefault((DefaultItem) object);
        } else
        if (object instanceof BaseItem) {
            // BaseItem is tested only after all the Exchange types, so an Exchange model that is
            // also a BaseItem still takes its Exchange mapping.
            result = createGroup((BaseItem)object);
        } else
        if (object instanceof TeamItem) {
            result = createTeam((TeamItem) object);
        } else
        if (object instanceof TeamChannelTabItem) {
            result = createChannelTab((TeamChannelTabItem) object);
        } else
        if (object instanceof TeamChatMessageItem) {
            result = createChatMessage((TeamChatMessageItem) object);
        } else
        if (object instanceof Drive) {
            result = createDrive((Drive) object);
        } else
        if ((object instanceof DriveItem)) {
            result = createDriveItem((DriveItem) object);
        } else
        if (object instanceof SharePointItem) {
            result = createSharePointItemDto((SharePointItem) object);
        } else
        if (object instanceof MsAdItem) {
            result = createMsAdItemDto((MsAdItem) object);
        } else
        if(object instanceof com.company.product.api.plugin.features.olr.mssql.model.Folder) {
            // Fully qualified because the simple name Folder is already imported for the Exchange
            // model.
            result = createMsSqlFolder((com.company.product.api.plugin.features.olr.mssql.model.Folder) object);
        } else
        if(object instanceof Table) {
            // dbName is used only by this branch; every other mapper ignores it.
            result = createMsSqlTable((Table) object, dbName);
        } else
        if(object instanceof com.company.product.api.plugin.features.olr.mssql.model.Record) {
            result = createMsSqlRecord((com.company.product.api.plugin.features.olr.mssql.model.Record) object);
        } else
        if (object instanceof VirtualMountFile) {
            // A VirtualMountFolder also reaches this branch if it is a VirtualMountFile, and the
            // file mapper then gives it the folder type code.
            result = createFile((VirtualMountFile) object);
        } else
        if (object instanceof VirtualMountDatabase) {
            result = createMsSqlDatabase((VirtualMountDatabase) object);
        } else
        if (object instanceof VirtualMountDisk) {
            result = createHardDrive((VirtualMountDisk) object, includePartitionsIntoDisk, resolver);
        } else
        if (object instanceof VirtualMountPartition) {
            result = createPartition((VirtualMountPartition) object, resolver);
        }


        // The parent path is filled only when a DTO was built and the caller asked for full paths.
        // Exchange and OneDrive mappers set a parent path themselves, whatever addFullPath says.
        if (result != null && (object instanceof FlrFsObject) && addFullPath) {

            FlrFsObject fileSystemObject = (FlrFsObject) object;
            result.setParentPath(fileSystemObject.getPath());
        }

        // Same step for virtual-mount objects. If an object were both kinds of filesystem object,
        // this assignment would overwrite the previous one.
        if (result != null && (object instanceof VirtualMountFsObject) && addFullPath) {

            VirtualMountFsObject fileSystemObject = (VirtualMountFsObject) object;
            result.setParentPath(fileSystemObject.getPath());
        }

        return result;
    }

    /**
     * Maps group content to a type code. OneNote items are further split by flag bits, and
     * anything that is not a folder, OneNote item or task falls back to the generic group type.
     */
    private RecoverableItemDto createGroup(BaseItem item) {
        float type;
        switch (item.getType()) {
            case FOLDER:
                type = FlrConstants.TYPE_GROUP_FOLDER;
                break;
            case ONE_NOTE:
                // Bits are tested in the order notebook, section, page, so the first set bit wins.
                // For example, flags 0x3000 give a notebook, 0x2000 alone gives a section, and
                // 0x8000 with none of the three bits throws UnsupportedOperationException.
                if ((item.getFlags() & 0x1000) != 0)
                    type = FlrConstants.TYPE_ONE_NOTE_NOTEBOOK;
                else if ((item.getFlags() & 0x2000) != 0)
                    type = FlrConstants.TYPE_ONE_NOTE_SECTION;
                else if ((item.getFlags() & 0x4000) != 0)
                    type = FlrConstants.TYPE_ONE_NOTE_PAGE;
                else
                    throw new UnsupportedOperationException(String.format("OneNote type is not supported %s", item.getFlags()));
                break;
            case TASK:
                type = FlrConstants.TYPE_GROUP_TASK;
                break;
            // Covers any item type not listed above, so new group item kinds show up as plain
            // groups instead of failing.
            default:
                type = FlrConstants.TYPE_GROUP;
        }

        return new BaseDto()
                .setUuid(item.getIdentifier())
                .setFlags(item.getFlags())
                .setName(item.getName())
                .setType(type);
    }

    /**
     * Channels and channel folders get their own codes; every other team item type is shown as a
     * team.
     */
    private RecoverableItemDto createTeam(TeamItem item) {
        float type;
        switch (item.getType()) {
            case CHANNEL:
                type = FlrConstants.TYPE_TEAM_CHANNEL;
                break;
            case FOLDER:
                type = FlrConstants.TYPE_TEAM_CHANNEL_FOLDER;
                break;
            default:
                type = FlrConstants.TYPE_TEAM;
        }

        return new TeamDto()
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(type);
    }

    /**
     * Keeps the tab type and URL so the client can show what the tab points to; the type code is
     * fixed.
     */
    private RecoverableItemDto createChannelTab(TeamChannelTabItem item) {
        return new ChannelTabDto()
                .setTabType(item.getTabType())
                .setUrl(item.getUrl())
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(FlrConstants.TYPE_TEAM_CHANNEL_TAB);
    }

    /**
     * Messages carry author and creation and modification times, and their name comes straight
     * from the item.
     */
    private RecoverableItemDto createChatMessage(TeamChatMessageItem item) {
        return new ChatMessageDto()
                .setAuthor(item.getAuthor())
                .setCreated(item.getCreated())
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setModified(item.getModified())
                .setType(FlrConstants.TYPE_TEAM_CHANNEL_MESSAGE);
    }

    /**
     * Drives map to a single fixed type code with only identifier and name.
     */
    private RecoverableItemDto createDrive(Drive item) {
        return new DriveDto()
                .setUuid(item.getIdentifier())
                .setName(item.getName())
                .setType(FlrConstants.TYPE_ONE_DRIVE_DRIVE);
    }

    /**
     * Create a representation of object matching the specification expected by a client side.
     *
     * @param object   Object to represent
     * @param resolver A filesystem object name resolver
     * @return Representation
     */
    public RecoverableItemDto create(RestorableItem object, FilesystemObjectNameResolver resolver) {

        // This overload recognises only VirtualMountDisk; every other input, including null,
        // returns null.
        RecoverableItemDto result = null;

        if (object instanceof VirtualMountDisk) {
            // Unlike the disk mapping used by the main create, this one keeps the raw disk uuid as
            // the uuid. It never attaches partitions or sets the no-partition flag.
            result = createHardDrive((VirtualMountDisk) object, resolver);
        }

        return result;
    }

    /**
     * The type code is the domain code plus the enum ordinal, so with ordinal 3 the code is
     * TYPE_MS_AD_DOMAIN + 3. Reordering or inserting enum constants changes the codes the client
     * receives.
     */
    private RecoverableItemDto createMsAdItemDto(MsAdItem item) {
        return new MsAdItemDto(item.getName(), item.getDescription(), item.getTypeText())
                .setUuid(item.getIdentifier())
                .setType(FlrConstants.TYPE_MS_AD_DOMAIN + item.getType().ordinal());
    }

    /**
     * Create extended information of the OLR item.
     * @param extendedInfo  Extended information
     * @return Extended information in a format acceptable by a client side
     * @throws ItemRecoveryServiceException if the conversion fails
     */
    public OlrExtendedInfoDto createExtendedInfo(ApplicationItemExtendedInfo extendedInfo) throws ItemRecoveryServiceException {

        // Any Throwable raised while converting, including unchecked exceptions and errors,
        // reaches the caller only as ItemRecoveryServiceException.
        try {
            // Remains null for a null argument or an unrecognised kind of extended info, and that
            // null is returned without an exception.
            OlrExtendedInfoDto result = null;

            // convert the extended info into the DTO matching its kind
            if (extendedInfo instanceof CalendarExtendedInfo) {
                result = createExchangeCalendarInfo(extendedInfo);
            } else
            if (extendedInfo instanceof ContactExtendedInfo) {
                result = createExchangeContactInfo(extendedInfo);
            } else
            if (extendedInfo instanceof EmailExtendedInfo) {
                result = createExchangeEmailInfo(extendedInfo);
            } else
            if (extendedInfo instanceof DefaultItemInfo) {
                result = createExchangeDefaultInfo(extendedInfo);
            } else
            if (extendedInfo instanceof ItemExtendedInfo) {
                result = createMsAdInfo(extendedInfo);
            } else
            if (extendedInfo instanceof RecordExtendedInfo) {
                result = createMsSqlInfo(extendedInfo);
            } else
            if (extendedInfo instanceof SharePointItemExtendedInfo) {
                result = createSharePointInfo(extendedInfo);
            }

            return result;

        } catch (Throwable th) {
            // Wrapping keeps the original throwable as the cause, so the underlying failure stays
            // visible in logs.
            throw new ItemRecoveryServiceException(th);
        }
    }

    /**
     * Builds the email detail DTO: attachments, recipients, body format, decoded bodies and copy
     * lists.
     */
    private EmailExtendedInfoDto createExchangeEmailInfo(ApplicationItemExtendedInfo extendedInfo) {

        EmailExtendedInfoDto result;

        EmailExtendedInfo info = (EmailExtendedInfo) extendedInfo;

        EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments());

        RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());

        EmailExtendedInfoDto.TYPE type;
        // PLAIN and TEXT both become PLAIN in the DTO, and any format not listed becomes OTHER.
        switch (info.getType()) {
        case PLAIN:
        case TEXT:
            type = EmailExtendedInfoDto.TYPE.PLAIN;
            break;
        case RTF:
            type = EmailExtendedInfoDto.TYPE.RTF;
            break;
        case HTML:
            type = EmailExtendedInfoDto.TYPE.HTML;
            break;
        default:
            type = EmailExtendedInfoDto.TYPE.OTHER;
        }

        // Body bytes are first decoded as UTF-8; a null body stays null instead of becoming an
        // empty string.
        String body = info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8);
        if (type == EmailExtendedInfoDto.TYPE.HTML) {
            // The match is case-sensitive and needs the closing quote right after the charset
            // name. A body declaring charset=KOI8-R in upper case, or without quotes, keeps the
            // plain UTF-8 decoding.
            if (body != null && body.contains("charset=koi8-r\"")) {
                // HTML bodies declared as KOI8-R are decoded accordingly
                body = EncodingUtils.decodeKoi8r(body);
            }
        }

        // Only the main body gets the KOI8-R handling; the alternative body is always decoded as
        // UTF-8.
        result = new EmailExtendedInfoDto(
                info.getName(),
                attachmentDtos,
                type,
                body,
                info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
                info.getCc(),
                info.getBcc(),
                recipientDtos);

        return result;
    }

    /**
     * Same pattern as the email detail but without recipients, and with notes added.
     */
    private DefaultExtendedInfoDto createExchangeDefaultInfo(ApplicationItemExtendedInfo extendedInfo) {

        DefaultExtendedInfoDto result;

        DefaultItemInfo info = (DefaultItemInfo) extendedInfo;

        EmailAttachmentDto[] attachmentDtos =  createAttachmentDtos(info.getAttachments());

        DefaultExtendedInfoDto.TYPE type;
        // Body formats other than PLAIN, RTF and HTML become OTHER.
        switch (info.getType()) {
        case PLAIN:
            type = DefaultExtendedInfoDto.TYPE.PLAIN;
            break;
        case RTF:
            type = DefaultExtendedInfoDto.TYPE.RTF;
            break;
        case HTML:
            type = DefaultExtendedInfoDto.TYPE.HTML;
            break;
        default:
            type = DefaultExtendedInfoDto.TYPE.OTHER;
        }

        result = new DefaultExtendedInfoDto(
                attachmentDtos,
                type,
                info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8),
                info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
                info.getNotes()
                );

        return result;
    }

    /**
     * The three list-valued fields go through createContactPropertyDtos, so they are never null in
     * the DTO even when the source lists are.
     */
    private ContactExtendedInfoDto createExchangeContactInfo(ApplicationItemExtendedInfo extendedInfo) {

        ContactExtendedInfoDto result;
        ContactExtendedInfo info = (ContactExtendedInfo) extendedInfo;

        result = new ContactExtendedInfoDto(
                info.getPosition(),
                info.getCompany(),
                info.getWebsite(),
                info.getIm(),
                info.getHomePhone(),
                info.getBusinessAddress(),
                info.getNotes(),
                info.getPhoto()
                )
                .setName(info.getName())
                .setPhones(createContactPropertyDtos(info.getPhones()))
                .setWebSites(createContactPropertyDtos(info.getWebSites()))
                .setAddresses(createContactPropertyDtos(info.getAddresses()))
                .setSignificantOther(info.getSignificantOther())
                .setYomiCompany(info.getYomiCompany())
                .setYomiName(info.getYomiName())
                .setNickname(info.getNickname())
                .setOther(info.getOther())
                .setBirthday(info.getBirthday())
                .setAnniversary(info.getAnniversary())
                .setFirstName(info.getFirstName())
                .setLastName(info.getLastName())
                .setMiddleName(info.getMiddleName())
                .setSuffix(info.getSuffix())
                .setTitle(info.getTitle())
                .setManager(info.getManager())
                .setAssistant(info.getAssistant())
                .setDescription(info.getDescription());

        return result;
    }

    /**
     * A null list yields an empty array rather than null, and each property keeps its type and
     * value in source order.
     */
    private ContactPropertyDto[] createContactPropertyDtos(List<ContactProperty> properties) {
        if (Objects.isNull(properties))
            properties = Collections.emptyList();

        return properties.stream()
                .map(r -> new ContactPropertyDto(r.getType(), r.getValue()))
                .toArray(ContactPropertyDto[]::new);
    }

    /**
     * Calendar detail follows the email pattern and adds start, end, location, attendees,
     * categories, reminder and calendar fields.
     */
    private CalendarExtendedInfoDto createExchangeCalendarInfo(ApplicationItemExtendedInfo extendedInfo) {

        CalendarExtendedInfoDto result;

        CalendarExtendedInfo info = (CalendarExtendedInfo) extendedInfo;

        EmailAttachmentDto[] attachmentDtos = createAttachmentDtos(info.getAttachments());

        RecipientInfoDto[] recipientDtos = createRecipientDtos(info.getRecipients());

        CalendarExtendedInfoDto.TYPE type;
        // Only PLAIN, RTF and HTML are mapped directly; every other format becomes OTHER.
        switch (info.getType()) {
        case PLAIN:
            type = CalendarExtendedInfoDto.TYPE.PLAIN;
            break;
        case RTF:
            type = CalendarExtendedInfoDto.TYPE.RTF;
            break;
        case HTML:
            type = CalendarExtendedInfoDto.TYPE.HTML;
            break;
        default:
            type = CalendarExtendedInfoDto.TYPE.OTHER;
        }

        // Categories arrive as a list and are turned into an array; a null list stays null here,
        // unlike recipients.
        result = new CalendarExtendedInfoDto(
                info.getStart(),
                info.getEnd(),
                info.getLocation(),
                info.getAttendees(),
                attachmentDtos,
                type,
                info.getBody() == null ? null : new String(info.getBody(), StandardCharsets.UTF_8),
                info.getBodyAlternative() == null ? null : new String(info.getBodyAlternative(), StandardCharsets.UTF_8),
                recipientDtos,
                info.getCategories() == null ? null : info.getCategories().toArray(new String[0]),
                info.getRemindMe(),
                info.getCalendar()
                );

        return result;
    }

    /**
     * A null recipient list gives an empty array, so the DTO always has a recipient array, even if
     * it has no entries.
     */
    private RecipientInfoDto[] createRecipientDtos(List<RecipientInfo> recipients) {
        if (Objects.isNull(recipients))
            recipients = Collections.emptyList();

        return recipients.stream()
                .map(r -> new RecipientInfoDto(r.getName(), r.getAddress(), r.getType()))
                .toArray(RecipientInfoDto[]::new);
    }

    /**
     * Copies each directory property's name and value into a new DTO list, keeping source order.
     */
    private ItemExtendedInfoDto createMsAdInfo(ApplicationItemExtendedInfo extendedInfo) {
        ItemExtendedInfo info = (ItemExtendedInfo) extendedInfo;
        List<Property> properties = info.getProperties();

        // A null property list raises NullPointerException, which reaches callers as
        // ItemRecoveryServiceException via the catch in createExtendedInfo.
        List<PropertyDto> dtoList = properties.stream()
                .map(v -> new PropertyDto(v.getName(), v.getValue()))
                .collect(Collectors.toList());

        return new ItemExtendedInfoDto(dtoList);
    }

    /**
     * Column names and values are handed over unchanged, so how a value lines up with its column
     * is whatever the source arrays define.
     */
    private RecordExtendedInfoDto createMsSqlInfo(ApplicationItemExtendedInfo extendedInfo) {
        RecordExtendedInfo info = (RecordExtendedInfo) extendedInfo;
        return new RecordExtendedInfoDto(
                info.getColumnNames(),
                info.getValues()
        );
    }

    /**
     * Copies SharePoint item details; the item type is sent as the enum constant's name string.
     */
    private SharePointExtendedInfoDto createSharePointInfo(ApplicationItemExtendedInfo extendedInfo) {
        SharePointItemExtendedInfo sharePointItemExtendedInfo = (SharePointItemExtendedInfo) extendedInfo;

        return new SharePointExtendedInfoDto(
                sharePointItemExtendedInfo.getId(),
                sharePointItemExtendedInfo.getName(),
                sharePointItemExtendedInfo.getPath(),
                sharePointItemExtendedInfo.getSize(),
                sharePointItemExtendedInfo.getFields(),
                sharePointItemExtendedInfo.getType().name(),
                sharePointItemExtendedInfo.isAttachments()
        );
    }

    /**
     * Unlike the recipient and contact helpers, a null or empty input gives null, not an empty
     * array. Zero attachments and a missing array therefore look the same to the client.
     */
    private EmailAttachmentDto[] createAttachmentDtos(EmailAttachment[] attachments) {
        EmailAttachmentDto[] attachmentDtos = null;
        if (attachments != null && attachments.length != 0) {
            attachmentDtos = new EmailAttachmentDto[attachments.length];
            // Each DTO lands at the same index as its source attachment, so attachment order is
            // kept.
            for (int i = 0; i < attachments.length; ++i) {
                attachmentDtos[i] = new EmailAttachmentDto(
                        attachments[i].getUuid(),
                        attachments[i].getName(),
                        attachments[i].getSize(),
                        attachments[i].isInline(),
                        attachments[i].getContentId(),
                        attachments[i].getContentType(),
                        attachments[i].getContent()
                        );
            }
        }
        return attachmentDtos;
    }

    /**
     * Contacts keep their parent folder path and whether the client may select them.
     */
    private RecoverableItemDto createExchangeContact(Contact object) {
        return new ContactDto(
                object.getEmailAddress(),
                object.getBusinessPhone(),
                object.getCellPhone()
                )
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setType(FlrConstants.TYPE_EXCHANGE_CONTACT)
                .setParentPath(object.getParentFolderPath())
                .setDisabledSelection(object.isDisabledSelection())
                ;
    }

    /**
     * Importance is converted straight into the DTO's own enum by DtoHelperService.convertTo, with
     * no intermediate mapping step.
     */
    private RecoverableItemDto createExchangeDefault(DefaultItem object) {
        return new DefaultDto(
                object.getSubject(),
                object.isAttachments(),
                object.isOutgoing(),
                DtoHelperService.convertTo(DefaultDto.IMPORTANCE.class, object.getImportance()),
                object.getTimestamp()
                )
                .setSize(object.getSize())
                .setUuid(object.getIdentifier())
                .setType(FlrConstants.TYPE_EXCHANGE_ITEM_DEFAULT)
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Calendar items first map importance onto the integration's three levels, then convert that
     * into the DTO enum.
     */
    private RecoverableItemDto createExchangeCalendar(Calendar object) {
        ExchangeRecoveryIntegration.IMPORTANCE importance;
        // LOW and HIGH map across, and any other value becomes NORMAL. A null importance throws
        // NullPointerException, because switching on a null enum does so.
        switch (object.getImportance()) {
        case LOW:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
            break;
        case HIGH:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
            break;
        default:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
        }

        // The DTO name is the item's subject, since calendar items are listed by subject.
        return new CalendarDto(
                object.getOrganizer(),
                object.getTimestamp(),
                object.isAttachments(),
                DtoHelperService.convertTo(CalendarDto.IMPORTANCE.class, importance),
                object.isFlagged(),
                object.isReminder(),
                object.getStart(),
                object.getEnd(),
                object.getLocation(),
                object.getAttendees(),
                object.getCategories()
                        )
                .setName(object.getSubject())
                .setUuid(object.getIdentifier())
                .setType(FlrConstants.TYPE_EXCHANGE_CALENDAR)
                .setSize(object.getSize())
                .setFlags(object.getFlags())
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Same importance reduction as calendar items: LOW and HIGH kept, anything else NORMAL.
     */
    private RecoverableItemDto createExchangeEmail(Email object) {
        ExchangeRecoveryIntegration.IMPORTANCE importance;
        switch (object.getImportance()) {
        case LOW:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.LOW;
            break;
        case HIGH:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.HIGH;
            break;
        default:
            importance = ExchangeRecoveryIntegration.IMPORTANCE.NORMAL;
        }

        // Emails are listed by subject, which becomes the DTO name. Size and parent folder path
        // are copied as they are.
        return new EmailDto(
                object.isRead(),
                object.isAttachments(),
                object.isOutgoing(),
                DtoHelperService.convertTo(EmailDto.IMPORTANCE.class, importance),
                object.getTimestamp(),
                object.getTo(),
                object.getFrom(),
                object.isFlagged()
                    )
                .setName(object.getSubject())
                .setUuid(object.getIdentifier())
                .setType(FlrConstants.TYPE_EXCHANGE_EMAIL)
                .setSize(object.getSize())
                .setParentPath(object.getParentFolderPath());
    }

    /**
     * Folder kinds decide the type code, and the well-known name is passed on so the client can
     * recognise standard folders.
     */
    private RecoverableItemDto createExchangeFolder(Folder object) {
        float type;
        switch (object.getType()) {
        case USER_MAILBOX:
            type = FlrConstants.TYPE_EXCHANGE_USER_MAILBOX;
            break;
        case OTHER_MAILBOX:
            type = FlrConstants.TYPE_EXCHANGE_OTHER_MAILBOX;
            break;
        case FOLDER:
            type = FlrConstants.TYPE_EXCHANGE_FOLDER;
            break;
        case DATABASE:
            type = FlrConstants.TYPE_EXCHANGE_DATABASE;
            break;
        // Any folder type not listed is shown as a generic mailbox.
        default:
            type = FlrConstants.TYPE_EXCHANGE_MAILBOX;
        }

        return new FolderDto()
                .setWellKnownName(object.getWellKnownName())
                .setName(object.getName())
                .setFlags(object.getFlags())
                .setUuid(object.getIdentifier())
                .setType(type);

    }

    /**
     * Builds a disk entry. Name and uuid both come from the resolver, and the disk's partitions
     * are included as children when asked.
     */
    private RecoverableItemDto createHardDrive(FlrDisk object, boolean includePartitionsIntoDisk, FilesystemObjectNameResolver resolver) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();

        // The resolved name serves as both name and uuid, so the client identifies disks by
        // display name here.
        String name = resolver.diskToName(object.getUuid());

        result
                .setName(name)
                .setUuid(name)
                .setType(FlrConstants.TYPE_DISK)
                .setSize(object.getSize());

        // A null or empty partition array sets flags to 1.0; disks that have partitions keep the
        // DTO's default flags.
        if (object.getPartitions() == null || object.getPartitions().length <= 0) {
            result.setFlags(1.0F);
        }

        // Children are attached only on request. When requested, a disk with a null partition
        // array gets an empty list instead of no list.
        if (includePartitionsIntoDisk) {

            FlrPartition[] partitions = object.getPartitions();

            List<RecoverableItemDto> children;
            if (partitions != null) {
                // Each partition goes through createPartition, so children carry the same names
                // and support flags as stand-alone partition entries, in source order.
                children = new ArrayList<>(partitions.length);
                for (FlrPartition partition: partitions) {
                    RecoverableItemDto im = createPartition(partition, resolver);
                    children.add(im);
                }
            } else {
                // Collections.emptyList is immutable, so code that later adds children to this DTO
                // would get UnsupportedOperationException.
                children = Collections.emptyList();
            }

            result.setChildren(children);
        }

        return result;
    }

    /**
     * Virtual-mount counterpart of the disk mapping above, with the same naming, flag and children
     * rules.
     */
    private RecoverableItemDto createHardDrive(VirtualMountDisk object, boolean includePartitionsIntoDisk, FilesystemObjectNameResolver resolver) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();

        String name = resolver.diskToName(object.getUuid());

        result
                .setName(name)
                .setUuid(name)
                .setType(FlrConstants.TYPE_DISK)
                .setSize(object.getSize());

        if (object.getPartitions() == null || object.getPartitions().length <= 0) {
            result.setFlags(1.0F);
        }

        if (includePartitionsIntoDisk) {

            VirtualMountPartition[] partitions = object.getPartitions();

            List<RecoverableItemDto> children;
            if (partitions != null) {
                children = new ArrayList<>(partitions.length);
                for (VirtualMountPartition partition: partitions) {
                    RecoverableItemDto im = createPartition(partition, resolver);
                    children.add(im);
                }
            } else {
                children = Collections.emptyList();
            }

            result.setChildren(children);
        }

        return result;
    }

    /**
     * Used only by the two-argument create. The raw uuid is kept while the resolver supplies the
     * display name.
     */
    private RecoverableItemDto createHardDrive(VirtualMountDisk object, FilesystemObjectNameResolver resolver) {

        RecoverableItemImplDto result = new RecoverableItemImplDto();

        String uuid = object.getUuid();
        String name = resolver.diskToName(uuid);

        result
                .setName(name)
                .setUuid(uuid)
                .setType(FlrConstants.TYPE_DISK)
                .setSize(object.getSize());

        return result;
    }

    /**
     * The resolved name is also the uuid, and the mount error is sent as the reason text.
     */
    private RecoverableItemDto createPartition(FlrPartition object, FilesystemObjectNameResolver resolver) {
        String name = resolver.partitionToName(object.getUuid());

        // Supported partitions get flags 0.0; unsupported ones get FlrConstants.NOT_SUPPORTED so
        // the client can mark them.
        return new RecoverableItemImplDto()
                .setName(name)
                .setUuid(name)
                .setType(FlrConstants.TYPE_PART)
                .setpType(object.getType())
                .setReason(object.getMountError())
                .setSize(object.getSize())
                .setFlags(object.isSupported() ? 0.0F : FlrConstants.NOT_SUPPORTED);
    }

    /**
     * Virtual-mount partitions carry no mount-error reason, unlike the file-level ones.
     */
    private RecoverableItemDto createPartition(VirtualMountPartition object, FilesystemObjectNameResolver resolver) {
        String name = resolver.partitionToName(object.getUuid());

        // When the resolver returns null, the display name falls back to the partition's own name.
        // The uuid still takes the resolver result, so it is null in that case.
        return new RecoverableItemImplDto()
                .setName(name != null ? name : object.getName())
                .setUuid(name)
                .setType(FlrConstants.TYPE_PART)
                .setpType(object.getType())
                .setSize(object.getSize())
                .setFlags(object.isSupported() ? 0.0F : FlrConstants.NOT_SUPPORTED);
    }

    /**
     * One mapper serves files and folders; only the type code differs.
     */
    private RecoverableItemDto createFile(FlrFile object) {

        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setSize(object.getSize())
                .setType(object instanceof FlrFolder ? FlrConstants.TYPE_FOLDER : FlrConstants.TYPE_FILE);
    }

    /**
     * Virtual-mount version of the file mapping; VirtualMountFolder instances get the folder code.
     */
    private RecoverableItemDto createFile(VirtualMountFile object) {

        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setSize(object.getSize())
                .setType(object instanceof VirtualMountFolder ? FlrConstants.TYPE_FOLDER : FlrConstants.TYPE_FILE);
    }

    /**
     * Only TYPE.FILE gives the file code; any other value, including null, gives the folder code.
     * The parent path is always set from the item's path, whatever addFullPath says.
     */
    private RecoverableItemDto createDriveItem(DriveItem object) {
        return new RecoverableItemImplDto()
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setModified(object.getModified())
                .setParentPath(object.getPath())
                .setSize(object.getSize())
                .setType(object.getType() == DriveItem.TYPE.FILE ? FlrConstants.TYPE_ONE_DRIVE_FILE : FlrConstants.TYPE_ONE_DRIVE_FOLDER)
                ;

    }

    /**
     * Starts from the generic file code, so any SharePoint type not listed in the switch is shown
     * as a file.
     */
    private SharePointItemDto createSharePointItemDto(SharePointItem object) {
        float type = FlrConstants.TYPE_FILE;
        // Only list items pass their attachment flag on; every other SharePoint type reports no
        // attachments.
        boolean isAttachments = false;

        // A null type throws NullPointerException, because this is a switch on an enum.
        switch (object.getType()) {
            case SITE:
                type = FlrConstants.TYPE_SHARE_POINT_SITE;
                break;
            case GROUP_SITE:
                type = FlrConstants.TYPE_SHARE_POINT_GROUP_SITE;
                break;
            case PERSONAL_SITE:
                type = FlrConstants.TYPE_SHARE_POINT_PERSONAL_SITE;
                break;
            case SUBSITE:
                type = FlrConstants.TYPE_SHARE_POINT_SUBSITE;
                break;
            case DOCUMENT_LIBRARY:
                type = FlrConstants.TYPE_SHARE_POINT_DOCUMENT_LIBRARY;
                break;
            case LIST:
                type = FlrConstants.TYPE_SHARE_POINT_LIST;
                break;
            case LIST_ITEM:
                type = FlrConstants.TYPE_SHARE_POINT_LIST_ITEM;
                isAttachments = object.isAttachments();
                break;
        }
        return (SharePointItemDto) new SharePointItemDto(
                object.getFields(),
                isAttachments
        )
                .setName(object.getName())
                .setUuid(object.getIdentifier())
                .setSize(object.getSize())
                .setType(type);
    }

    /**
     * Databases always report size 0, since no size is read from the mounted database.
     */
    private RecoverableItemDto createMsSqlDatabase(VirtualMountDatabase file) {
        return new DatabaseDto()
                .setName(file.getName())
                .setUuid(file.getIdentifier())
                .setType(FlrConstants.TYPE_MS_SQL_DATABASE)
                .setSize(0L);
    }

    /**
     * The uuid comes from getUuid here, while file and Exchange mappers use getIdentifier.
     */
    private RecoverableItemDto createMsSqlFolder(com.company.product.api.plugin.features.olr.mssql.model.Folder folder) {
        return new com.company.product.api.services.recovery.dto.mssql.FolderDto()
                        .setName(folder.getName())
                        .setUuid(folder.getUuid())
                        .setType(FlrConstants.TYPE_MS_SQL_FOLDER)
                        .setSize(0L);
    }

    /**
     * A missing database name is sent as an empty string rather than null.
     */
    private RecoverableItemDto createMsSqlTable(Table table, String dbName) {
        return new TableDto()
                .setDbName(dbName == null ? "" : dbName)
                .setName(table.getName())
                .setUuid(table.getUuid())
                .setType(FlrConstants.TYPE_MS_SQL_TABLE)
                .setSize(0L);
    }

    private RecoverableItemDto createMsSqlRecord(com.company.product.api.plugin.features.olr.mssql.model.Record record) {
        // The record is named by its first value, so values ["42", "Bob"] give the name "42". A
        // null or empty value array gives an empty name.
        String firstValue = (record.getValues() != null && record.getValues().length > 0)
                ? record.getValues()[0] : "";

        // The full value array is passed on as is, including when it is null.
        return new RecordDto(record.getValues())
                .setUuid(record.getUuid())
                .setName(firstValue)
                .setType(FlrConstants.TYPE_MS_SQL_RECORD)
                .setSize(0L);
    }
}
