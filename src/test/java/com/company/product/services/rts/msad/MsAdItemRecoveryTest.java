/*
 * Drives the Active Directory item recovery service directly as the system user. Each test opens a
 * session on a recovery point whose ntds.dit is given as LDIF text. Every service call returns an
 * operation id, and getOperationResult on that id and the session yields the answer. Directory DNs
 * show up as slash paths: the DC parts join into a domain name such as example.local, and each CN
 * or OU becomes one segment below it, parent first. Listings are compared as sorted name lists
 * built by the list helper.
 */
package com.company.product.services.rts.msad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.rts.ApplicationItemRecoveryTest;
import com.company.product.services.rts.msad.core.MsAdItemRecoveryService;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.ItemInfoRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryRequest;
import com.company.product.services.rts.msad.core.call.MsAdItemRecoveryResult;

/**
 * Active Directory item recovery from its service: the objects of a recovery point mounted on a machine are browsed,
 * one is described and users are recovered with new passwords, which the recovered-users report lists; here, outside
 * production mode, the service answers from the directory the recovery point holds (its ntds.dit, in LDIF on the
 * emulated machines). A path the directory does not hold is refused.
 */
class MsAdItemRecoveryTest {

    @Test
    void browsesDescribesAndRecoversUsersWithNewPasswords() throws Exception {
        MsAdItemRecoveryService service = ProgramInside.bean(MsAdItemRecoveryService.class);
        // open takes a session name, the file's path inside the recovery point and its bytes, and
        // its first element is the session id. LDIF records are split by blank lines, and each DN
        // places one object: CN=alice,CN=Users,DC=example,DC=local becomes
        // /example.local/Users/alice.
        String session = ApplicationItemRecoveryTest.open("msad-" + System.nanoTime(), "Windows/NTDS/ntds.dit", String.join("\n",
                "dn: DC=example,DC=local", "objectClass: domainDNS", "", "dn: CN=Users,DC=example,DC=local", "objectClass: container", "",
                "dn: CN=Computers,DC=example,DC=local", "objectClass: container", "", "dn: OU=Sales,DC=example,DC=local",
                "objectClass: organizationalUnit", "", "dn: CN=alice,CN=Users,DC=example,DC=local", "objectClass: user", "sAMAccountName: alice", "",
                "dn: CN=Domain Admins,CN=Users,DC=example,DC=local", "objectClass: group", "", "dn: CN=carol,OU=Sales,DC=example,DC=local",
                "objectClass: user", "sAMAccountName: carol", "", "dn: CN=Sales Team,OU=Sales,DC=example,DC=local", "objectClass: group")
                .getBytes(StandardCharsets.UTF_8))[0];
        // An empty path lists only the domain roots, one per domainDNS object.
        assertEquals("[example.local]", list(service, session, "", FlrConstants.LIST_FILTER.NORMAL));
        // Users holds one user and one group and no containers, so the non-container filter keeps
        // both.
        assertEquals("[alice, Domain Admins]", list(service, session, "/example.local/Users", FlrConstants.LIST_FILTER.NON_CONTAINERS_ONLY));
        // At domain level the container filter returns the two containers and the organizational
        // unit alike, so an OU counts as a container.
        assertEquals("[Computers, Sales, Users]", list(service, session, "/example.local", FlrConstants.LIST_FILTER.CONTAINERS_ONLY));

        // The path /example.local/Sales/carol resolves back to its full DN, which the extended
        // info result carries.
        String info = ProgramInside.system(() -> service.getExtendedInfo(new ItemInfoRequest(session, "/example.local/Sales/carol")));
        assertTrue(String.valueOf(service.getOperationResult(session, info)).contains("CN=carol,OU=Sales,DC=example,DC=local"));

        // Three items are recovered, but one of them is a group.
        String recovery = ProgramInside.system(() -> service.recover(new MsAdItemRecoveryRequest().setSessionUuid(session)
                .setItems(List.of("/example.local/Users/alice", "/example.local/Sales/carol", "/example.local/Sales/Sales Team"))
                .setUserPassword(MsAdItemRecoveryRequest.USER_PASSWORD.CHANGE)));
        MsAdItemRecoveryResult recovered = (MsAdItemRecoveryResult) service.getOperationResult(session, recovery);
        // Only the two user objects come back as recovered users, so the group in the request adds
        // no user.
        assertEquals("[alice, carol]", Arrays.stream(recovered.getUsers()).map(u -> u.getSamAccountName()).sorted().collect(Collectors.toList()).toString());
        // With USER_PASSWORD.CHANGE every recovered user carries a new 16-character password.
        assertTrue(Arrays.stream(recovered.getUsers()).allMatch(u -> u.getPassword() != null && u.getPassword().length() == 16));
        // The report is built from the recovered users and the UTC zone, and the test checks only
        // that its file exists.
        assertTrue(ProgramInside.system(() -> service.createUserPasswordReport(new CreateRecoveredUserReportRequest()
                .setSessionUuid(session).setRecoveredUsers(recovered.getUsers()).setClientZone(DateTimeZone.UTC))).getFile().isFile());

        // Marketing is not in the directory, so listing it throws, either from list or from
        // fetching the result.
        assertThrows(Exception.class, () -> list(service, session, "/example.local/Marketing", FlrConstants.LIST_FILTER.NORMAL));
    }

    /** A container named in another letter case than the directory holds is listed with its objects. */
    @Test
    void listsAContainerNamedInAnotherCase() throws Exception {
        MsAdItemRecoveryService service = ProgramInside.bean(MsAdItemRecoveryService.class);
        String session = ApplicationItemRecoveryTest.open("msadcase-" + System.nanoTime(), "Windows/NTDS/ntds.dit", String.join("\n",
                "dn: DC=example,DC=local", "objectClass: domainDNS", "", "dn: CN=Users,DC=example,DC=local", "objectClass: container", "",
                "dn: CN=alice,CN=Users,DC=example,DC=local", "objectClass: user", "sAMAccountName: alice").getBytes(StandardCharsets.UTF_8))[0];
        // Both the domain segment and the container segment differ in case from the LDIF, and the
        // path still resolves to CN=Users.
        assertEquals("[alice]", list(service, session, "/Example.local/users", FlrConstants.LIST_FILTER.NORMAL));
    }

    /**
     * Lists up to 100 objects from the start of the listing and turns their names into a sorted
     * string. Sorting ignores case, so alice comes before Domain Admins; natural order would put
     * the uppercase D first.
     */
    private static String list(MsAdItemRecoveryService service, String session, String path, FlrConstants.LIST_FILTER filter) throws Exception {
        String id = ProgramInside.system(() -> service.list(new ListPathRequest().setUuid(session).setPath(path).setListFilter(filter)
                .setListMode(FlrConstants.LIST_MODE.NORMAL).setStart(0).setLimit(100)));
        FlrSessionListResult result = (FlrSessionListResult) service.getOperationResult(session, id);
        return Arrays.stream(result.getObjects()).map(o -> ((NamedRestorableItem) o).getName())
                .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList()).toString();
    }
}
