/*
 * Carries one directory user account: login and display names, mail, group memberships, enabled
 * flag, SID, primary group SID and distinguished name. It also holds a lowercase set of group
 * names filled through addNestedOnlyGroup. Either constructor fills the fields, and afterwards
 * only the distinguished name and that set can change.
 */
package com.company.product.services.authentication.core.ldap.dto;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LdapUserAccount {
    private String loginName;
    private String displayName;
    private String email;
    private List<String> memberOf;
    private Boolean isEnabled;
    private String sid;
    private String primaryGroupSid;
    private String distinguishedName;
    private final Set<String> nestedOnlyGroups = new HashSet<>();

    public LdapUserAccount(String loginName, String displayName, String accountMail, List<String> memberOf,
            Boolean isEnabled, String sid, String primaryGroupSid) {
        this.loginName = loginName;
        this.displayName = displayName;
        this.email = accountMail;
        this.memberOf = memberOf;
        this.isEnabled = isEnabled;
        this.sid = sid;
        this.primaryGroupSid = primaryGroupSid;
    }

    /**
     * Leaves display name, email, memberOf, the enabled flag and the primary group SID null, so
     * their getters return null for accounts built this way.
     */
    public LdapUserAccount(String loginName, String sid) {
        this.loginName = loginName;
        this.sid = sid;
    }


    public String getLoginName() {
        return loginName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getMemberOf() {
        return memberOf;
    }

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public String getSid() {
        return sid;
    }

    public String getPrimaryGroupSid() {
        return primaryGroupSid;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }
    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    /**
     * Returns the live set, so entries added through it directly skip the lowercasing and the null
     * check that addNestedOnlyGroup applies.
     */
    public Set<String> getNestedOnlyGroups() {
        return nestedOnlyGroups;
    }

    /**
     * Names are stored lowercased, so "Admins" and "ADMINS" collapse into one entry, and a null
     * name is ignored.
     */
    public void addNestedOnlyGroup(String groupName) {
        if (groupName != null) {
            nestedOnlyGroups.add(groupName.toLowerCase());
        }
    }
    @Override
    public String toString() {
        // The nested-only group set is not part of this text.
        return "LdapUserAccount{" +
            "loginName='" + loginName + '\'' +
            ", displayName='" + displayName + '\'' +
            ", email='" + email + '\'' +
            ", memberOf=" + memberOf +
            ", isEnabled=" + isEnabled +
            ", sid='" + sid + '\'' +
            ", primaryGroupSid='" + primaryGroupSid + '\'' +
            ", distinguishedName='" + distinguishedName + '\'' +
            '}';
    }
}
