/*
 * Drives user and role management in two ways: through a program's console RPCs, where the licence
 * checks refuse changes, and through the services called as the system, where the changes pass.
 * Each test makes its own users and roles, named with a base-36 nanoTime tag. Sign-ins go through
 * fresh InsideConsole sessions. The two-factor test reads the secret from the QR image that the
 * first sign-in step returns and computes the codes itself. find pulls single values out of raw
 * JSON bodies.
 */
package com.company.product.services.security.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.userrole.role.dto.RoleBasicInfoDto;
import com.company.product.api.services.userrole.user.dto.UserDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.authentication.core.utils.TwofaUtils;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.security.InsideConsole;
import com.company.product.services.security.role.core.RoleService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.security.user.core.UsersService;
import com.company.product.services.security.user.core.call.EnableTwoFaRequest;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

/**
 * Users and roles from the console (listed; changes need the users-and-roles licences, switching
 * two-factor sign-in on the two-factor licence; users of built-in roles are disabled and enabled), behind those checks made, edited and removed through the services the
 * facades call; a user with two-factor sign-in signs in with the code of the QR code shown at the first step.
 */
class UsersRolesTest {

    @Test
    void consoleListsAndRefusesChangesWithoutLicence() throws Exception {
        RunningProgram p = RunningProgram.shared();
        String users = p.rpc("UserManagement", "getUsers");
        assertTrue(users.contains("\"login\":\"" + RunningProgram.USER + "\""), users);
        assertTrue(p.rpc("RoleManagement", "getRoles").contains("\"name\":\"Backup operator\""));
        // Takes the first id in the user list, whichever user it belongs to; the refused calls
        // below never change that user.
        String id = find(users, "\"id\":(\\d+)");
        // Role 4 is read by id, and its permissions include full backup access.
        assertTrue(p.rpc("RoleManagement", "getRolePermissions", "4").contains("PERMISSION_JOB_BACKUP__FULL_ACCESS"));
        // Each row is action, method, then the JSON arguments; every one of these changes must
        // come back refused by the licence check.
        for (String[] call : new String[][] {{"UserManagement", "saveUser", "{\"login\":\"u-refused\",\"roleId\":2}"},
                {"UserManagement", "removeUsers", "[" + id + "]"}, {"UserManagement", "enableTwoFa", "true", "[" + id + "]"},
                {"RoleManagement", "saveRole", "{\"name\":\"r-refused\"}", "[]"}, {"RoleManagement", "removeRoles", "[4]"}}) {
            String r = p.rpc(call[0], call[1], java.util.Arrays.copyOfRange(call, 2, call.length));
            assertTrue(r.contains("\"where\":\"AccessDeniedException\""), call[1] + ": " + r);
        }
        // Switching two-factor sign-in off is not refused, and it answers with a null result.
        assertTrue(p.rpc("UserManagement", "enableTwoFa", "false", "[" + id + "]").contains("\"result\":null"));
    }

    @Test
    void makesEditsAndRemovesUsersAndRoles() throws Exception {
        RoleService roles = ProgramInside.bean(RoleService.class);
        UsersService users = ProgramInside.bean(UsersService.class);
        // Base-36 of nanoTime, so names made here differ between runs.
        String tag = Long.toString(System.nanoTime(), 36);
        // Saving without an id creates the role. The second save with that id renames it and
        // replaces its permissions, which are kept in the given order.
        Long roleId = ProgramInside.system(() -> roles.saveRole(new RoleBasicInfoDto().setName("r-" + tag),
                List.of("PERMISSION_MONITORING__VIEW_ONLY"), "0")).getId();
        Role saved = ProgramInside.system(() -> roles.saveRole(new RoleBasicInfoDto().setId(roleId).setName("r2-" + tag),
                List.of("PERMISSION_MONITORING__FULL_ACCESS", "PERMISSION_CONF__VIEW_ONLY"), "0"));
        assertEquals(List.of("PERMISSION_MONITORING__FULL_ACCESS", "PERMISSION_CONF__VIEW_ONLY"), saved.getPermissions());
        // An unknown permission name is refused, and so is changing role 4.
        assertThrows(GenericServiceException.class, () -> roles.saveRole(new RoleBasicInfoDto().setName("x"), List.of("NO_SUCH"), "0"));
        assertThrows(GenericServiceException.class, () -> roles.saveRole(new RoleBasicInfoDto().setId(4L).setName("x"), List.of(), "0"));

        User user = ProgramInside.system(() -> users.saveUser(new UserDto().setLogin("u-" + tag).setEmail(tag + "@example.com")
                .setPassword("User-Pass-123").setRoleId(saved.getId()), "0"));
        // Both saves are refused. They differ from the saved user only in the letter case of the
        // login or the email, and neither has a password.
        assertThrows(GenericServiceException.class, () -> users.saveUser(new UserDto().setLogin("U-" + tag), "0"));
        assertThrows(GenericServiceException.class, () -> users.saveUser(new UserDto().setLogin("v-" + tag).setEmail(tag + "@EXAMPLE.com"), "0"));
        // The edit sends no password, and the check below shows the old password still works.
        ProgramInside.system(() -> users.saveUser(new UserDto().setId(user.getId()).setLogin("u-" + tag).setFullName("Renamed")
                .setEmail(tag + "@example.com").setRoleId(saved.getId()).setDisabled(true), "0"));
        User edited = ProgramInside.system(() -> users.getUsers("0")).stream().filter(u -> u.getId().equals(user.getId())).findFirst().get();
        assertTrue(edited.isDisabled() && "Renamed".equals(edited.getFullName()) && edited.isCorrectPassword("User-Pass-123"));

        // A role still held by a user can't be removed, nor can role 4; once the user is removed,
        // its role can be.
        assertThrows(GenericServiceException.class, () -> roles.removeRoles(saved.getId()));
        assertThrows(GenericServiceException.class, () -> roles.removeRoles(4L));
        ProgramInside.system(() -> { users.removeUsers(user.getId()); return null; });
        assertFalse(ProgramInside.system(() -> users.getUsers("0")).stream().anyMatch(u -> u.getId().equals(user.getId())));
        ProgramInside.system(() -> { roles.removeRoles(saved.getId()); return null; });
        assertFalse(ProgramInside.system(() -> roles.getRoles("0")).stream().anyMatch(r -> r.getId().equals(saved.getId())));
    }

    @Test
    void signsInWithTheCodeOfTheQrCode() throws Exception {
        UsersService users = ProgramInside.bean(UsersService.class);
        String login = "twofa-" + Long.toString(System.nanoTime(), 36);
        // A user with role 1; two-factor sign-in is switched on through the service before any
        // sign-in.
        User user = ProgramInside.system(() -> users.saveUser(new UserDto().setLogin(login).setPassword("User-Pass-123").setRoleId(1L), "0"));
        ProgramInside.system(() -> { users.enableTwoFa(new EnableTwoFaRequest(new Long[] {user.getId()}, true)); return null; });

        InsideConsole console = new InsideConsole();
        // The first step accepts the password but leaves the session pending, and returns the QR
        // code as Base64 PNG text.
        String first = console.rpc("AuthenticationManagement", "login", "\"" + login + "\"", "\"User-Pass-123\"");
        assertTrue(first.contains("\"twoFaPending\":true"), first);
        String png = find(first, "\"qrCode\":\"([^\"]+)\"");
        // ZXing reads the image back to its text, a URL that carries the shared secret as a Base32
        // parameter.
        String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
                ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(png))))))).getText();
        String secret = find(url, "secret=([A-Z2-7]+)");
        String code = TwofaUtils.getTotpCode(secret);
        // One above the right code, wrapped and zero-padded to six digits: 123456 gives 123457,
        // and 999999 gives 000000.
        String wrong = String.format("%06d", (Integer.parseInt(code) + 1) % 1_000_000);
        // Same console, so its cookies carry the pending sign-in. The wrong code is refused, and
        // the same session still accepts the right code next.
        assertTrue(console.rpc("AuthenticationManagement", "loginWithTwoFa", "\"" + wrong + "\"", "false").contains("\"success\":false"));
        // The code is computed again in case the time step changed since the first one.
        String second = console.rpc("AuthenticationManagement", "loginWithTwoFa", "\"" + TwofaUtils.getTotpCode(secret) + "\"", "false");
        assertTrue(second.contains("\"success\":true") && second.contains("\"twoFaPending\":false"), second);
    }

    /**
     * The administrator disables a user (of a built-in role) from the console, who is then refused at sign-in,
     * and enables it again; a user whose role lacks the user-management permission is refused the call.
     */
    @Test
    void disablesAndEnablesUsers() throws Exception {
        RunningProgram admin = RunningProgram.inside();
        String tag = Long.toString(System.nanoTime(), 36);
        UsersService users = ProgramInside.bean(UsersService.class);
        // A custom role with only inventory and transporter permissions and no user-management
        // permission.
        Long roleId = ProgramInside.system(() -> ProgramInside.bean(RoleService.class).saveRole(new RoleBasicInfoDto().setName("r-" + tag),
                List.of("PERMISSION_CONF_INVENTORY__FULL_ACCESS", "PERMISSION_CONF_TRANSPORTER__FULL_ACCESS"), "0")).getId();
        // A user with role 6, a built-in role; this is the user that gets disabled and enabled.
        User user = ProgramInside.system(() -> users.saveUser(new UserDto().setLogin("en-" + tag).setPassword("User-Pass-123").setRoleId(6L), "0"));
        ProgramInside.system(() -> users.saveUser(new UserDto().setLogin("op-" + tag).setPassword("User-Pass-123").setRoleId(roleId), "0"));
        String id = "[" + user.getId() + "]";
        // The admin disables the user through the console; a null result means the call went
        // through.
        assertTrue(admin.rpc("UserManagement", "enableUsers", "false", id).contains("\"result\":null"));
        String refused = new InsideConsole().rpc("AuthenticationManagement", "login", "\"en-" + tag + "\"", "\"User-Pass-123\"");
        assertTrue(refused.contains("\"success\":false"), refused);
        assertTrue(admin.rpc("UserManagement", "enableUsers", "true", id).contains("\"result\":null"));
        assertTrue(new InsideConsole().rpc("AuthenticationManagement", "login", "\"en-" + tag + "\"", "\"User-Pass-123\"").contains("\"success\":true"));
        // The operator signs in on its own session and is then refused the same call with Access
        // Denied.
        InsideConsole operator = new InsideConsole();
        assertTrue(operator.rpc("AuthenticationManagement", "login", "\"op-" + tag + "\"", "\"User-Pass-123\"").contains("\"success\":true"));
        String denied = operator.rpc("UserManagement", "enableUsers", "false", id);
        assertTrue(denied.contains("\"message\":\"Access Denied\""), denied);
    }

    private static String find(String text, String regex) {
        // Returns group 1 of the first match; a text with no match fails the test, with the whole
        // text as the message.
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }
}
