package com.company.product.libs.office365.services;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Microsoft Graph application permissions (app roles) each kind of Microsoft 365 data needs, and
 * the endpoints the library talks to.
 */
public final class Office365LibraryConstants {

    private Office365LibraryConstants() {
    }

    /** Microsoft Graph root; the system property "office365.graph.endpoint" replaces it. */
    public static final String DEFAULT_GRAPH_ENDPOINT = "https://graph.microsoft.com";

    /** Microsoft identity platform root; the system property "office365.login.endpoint" replaces it. */
    public static final String DEFAULT_LOGIN_ENDPOINT = "https://login.microsoftonline.com/";

    public static final String GRAPH_API_VERSION = "v1.0";

    public static final List<String> USER_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "User.Read.All",
            "Mail.ReadWrite"));

    public static final List<String> GROUP_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Group.Read.All",
            "Mail.ReadWrite"));

    /** Needed for mailbox types and calendars, not for the mail itself. */
    public static final List<String> OPTIONAL_MAILBOX_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "MailboxSettings.Read",
            "Calendars.ReadWrite",
            "Contacts.ReadWrite"));

    public static final List<String> ONE_DRIVE_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "User.Read.All",
            "Files.ReadWrite.All"));

    public static final List<String> SHARE_POINT_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Sites.ReadWrite.All",
            "Group.Read.All"));

    public static final List<String> TEAM_PERMISSIONS = Collections.unmodifiableList(Arrays.asList(
            "Team.ReadBasic.All",
            "Channel.ReadBasic.All",
            "TeamMember.Read.All",
            "Group.Read.All"));
}
