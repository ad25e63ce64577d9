/*
 * Checks, through the shared running program's RPC entry, how the two recovery facades answer
 * calls they cannot serve. Each call names a facade and a method and passes its arguments as JSON
 * literals. Each assertion looks only for a marker substring in the reply text. The Exchange calls
 * use a session id that no test opened. The Microsoft 365 calls meet the licence check first and
 * then the session lookup.
 */
package com.company.product.services.rts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * The Exchange and Microsoft 365 item recovery facades as the program answers them here: Exchange
 * refuses calls on a session that does not exist; Microsoft 365
 * sessions are refused for want of a licence and its session calls refuse a session that was not opened.
 */
class ItemRecoveryFacadesTest {

    /**
     * Facade names go as the first argument of rpc and pick which recovery facade answers.
     */
    private static final String EXCHANGE = "ExchangeRecoveryManagement";
    private static final String M365 = "Office365RecoveryManagement";

    @Test
    void exchangeRefusesUnknownSessions() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // The id is quoted because every argument is a JSON literal, and the nanoTime suffix keeps
        // it apart from any session opened earlier on the shared program.
        String sid = "\"no-session-" + System.nanoTime() + "\"";
        String gone = "does not exist or has expired";
        assertTrue(p.rpc(EXCHANGE, "getOperationStatus", sid, "\"op\"").contains(gone));
        assertTrue(p.rpc(EXCHANGE, "getExtendedInfoResult", sid, "\"op\"").contains("\"type\":\"exception\""));
        assertTrue(p.rpc(EXCHANGE, "getExtendedInfo", sid, "\"/Inbox\"").contains(gone));
        assertTrue(p.rpc(EXCHANGE, "remove", sid, "\"op\"").contains(gone));
        // An empty path gives the named no-session error, while a database path (next line) only
        // shows the generic exception marker.
        assertTrue(p.rpc(EXCHANGE, "list", sid, "\"\"").contains("Flr error no session created"));
        assertTrue(p.rpc(EXCHANGE, "list", sid, "\"db1.edb\"").contains("\"type\":\"exception\""));
        // recover takes a single JSON object carrying the session id rather than positional
        // arguments.
        assertTrue(p.rpc(EXCHANGE, "recover", "{\"sid\":" + sid + "}").contains("\"type\":\"exception\""));
        // An empty session id also ends in an exception reply rather than an empty result.
        assertTrue(p.rpc(EXCHANGE, "getOperationStatus", "\"\"", "\"op\"").contains("\"type\":\"exception\""));
    }

    @Test
    void microsoft365SessionsNeedALicenceAndAnOpenSession() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // Session listing and creation stop at the licence check, which the reply reports as
        // AccessDeniedException in its where field.
        assertTrue(p.rpc(M365, "listSessions").contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc(M365, "createSession", "{}").contains("\"where\":\"AccessDeniedException\""));
        String sid = "\"m365-" + System.nanoTime() + "\"";
        // The marker stops at the id prefix, so it matches whatever nanoTime suffix the id
        // carries.
        String gone = "no Microsoft 365 recovery session m365-";
        assertTrue(p.rpc(M365, "getState", sid).contains(gone));
        // The session lookup fails here whatever path, range and null arguments follow the id.
        assertTrue(p.rpc(M365, "list", sid, "\"/\"", "0", "10", "null", "null").contains(gone));
        assertTrue(p.rpc(M365, "closeSession", sid, "true").contains(gone));
    }
}
