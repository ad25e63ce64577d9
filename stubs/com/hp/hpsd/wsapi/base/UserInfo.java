// Stand-in for HPE 3PAR WSAPI client library (com.hp.hpsd.wsapi), which no registry serves.
// A user of the array with its privileges (GET /api/v1/users/{name}).
package com.hp.hpsd.wsapi.base;

import java.util.List;

public class UserInfo {

    public static class Privilege {
        private final String domain;
        private final String role;

        public Privilege(String domain, String role) {
            this.domain = domain;
            this.role = role;
        }

        public String getDomain() {
            return domain;
        }

        public String getRole() {
            return role;
        }
    }

    private final String name;
    private final List<Privilege> privileges;

    public UserInfo(String name, List<Privilege> privileges) {
        this.name = name;
        this.privileges = privileges;
    }

    public String getName() {
        return name;
    }

    public List<Privilege> getPrivileges() {
        return privileges;
    }
}
