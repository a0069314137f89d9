/*
 * Stand-in for the Netscape browser's privilege API, which no registry serves.
 * Outside the browser a program has every privilege, so a request is always granted.
 */
package netscape.security;

public class PrivilegeManager {

    public static void enablePrivilege(String target) {
    }
}
