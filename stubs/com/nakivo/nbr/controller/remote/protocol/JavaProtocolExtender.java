// Stand-in for the maker's controller protocol library (JavaProtocolExtender), which no registry
// serves. Only the member the project calls is here: the kinds of Microsoft 365 entries that the
// transporter protocol tells apart, each with its numeric id on the wire.
package com.nakivo.nbr.controller.remote.protocol;

public final class JavaProtocolExtender {

    private JavaProtocolExtender() {
    }

    public enum EntryType {
        MAILBOX(1),
        GROUP_MAILBOX(2),
        ONE_DRIVE(3),
        GROUP_ONE_DRIVE(4),
        SHARE_POINT(5),
        TEAM(6);

        private final Integer id;

        EntryType(int id) {
            this.id = id;
        }

        public Integer getId() {
            return id;
        }
    }
}
