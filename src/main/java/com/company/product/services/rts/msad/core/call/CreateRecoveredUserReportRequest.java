package com.company.product.services.rts.msad.core.call;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTimeZone;

/**
 * Report of the users an Active Directory recovery changed the passwords of: the session they were
 * recovered in (closed once the report is made), the recovered users (the MsAdUserInfo[] the
 * recovery operation left as its result) and the client's time zone for the report's timestamps.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CreateRecoveredUserReportRequest {

    private String sessionUuid;
    @ToString.Exclude
    private Object recoveredUsers;
    private DateTimeZone clientZone;
}
