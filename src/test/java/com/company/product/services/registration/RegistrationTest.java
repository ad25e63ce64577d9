package com.company.product.services.registration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProgram;

/**
 * Registration on a running install: e-mail checks (public domains refused, fake-address check only in production
 * mode), the AWS instance id off EC2, registration refused once credentials are set, the CRM bundle for the browser.
 */
class RegistrationTest {

    @Test
    void checksAndRefusals() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("RegistrationManagement", "checkUserEmailNonPublic", "\"someone@gmail.com\"").contains("\"result\":false"));
        assertTrue(p.rpc("RegistrationManagement", "checkUserEmailNonPublic", "\"someone@company-example.com\"").contains("\"result\":true"));
        assertTrue(p.rpc("RegistrationManagement", "checkUserEmailNonPublic", "\"not-an-email\"").contains("Error valid value"));
        assertTrue(p.rpc("RegistrationManagement", "checkUserEmailNonFake", "\"someone@company-example.com\"").contains("\"result\":true"));
        assertTrue(p.rpc("RegistrationManagement", "checkAwsInstanceId", "\"i-0123456789abcdef0\"").contains("\"result\":false"));
        assertTrue(p.rpc("RegistrationManagement", "checkAwsInstanceId", "\"\"").contains("Error empty value"));
        assertTrue(p.rpc("RegistrationManagement", "register", "\"Late User\"", "\"late-user\"", "\"late@company-example.com\"",
                "\"Late-Pass-123\"", "null").contains("Auth account setup fail"));
        String bundle = p.rpc("RegistrationManagement", "createEncodedCrmBundle", "false");
        assertTrue(bundle.contains("\"bundleFileContents\":[") && bundle.matches("(?s).*\"key\":\"[A-Za-z0-9+/=]{40,}\".*"), bundle);
    }
}
