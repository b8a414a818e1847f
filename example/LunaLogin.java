// Logs a user in through the Luna realm wired in example/shiro.ini, then runs each of its jobs.
// Usage: java -cp <classpath> example/LunaLogin.java username password ipAddress [permission ...]
import com.selmevia.security.CredentialsAuthorizationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.realm.LunaRealm;

import java.util.Arrays;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.env.BasicIniEnvironment;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.subject.Subject;

public class LunaLogin {

    /**
     * Expects at least three arguments, username, password and IP address, followed by any number
     * of permission strings to test.
     */
    public static void main(String[] args) {
        // The INI path is resolved against the working directory. The cast lets getRealms be
        // called, and it fails with ClassCastException if the INI configures a different kind of
        // manager.
        RealmSecurityManager securityManager = (RealmSecurityManager) new BasicIniEnvironment("file:example/shiro.ini").getSecurityManager();
        // Must come before getSubject below, because SecurityUtils has no manager of its own to
        // build a subject from.
        SecurityUtils.setSecurityManager(securityManager);
        // Takes the first configured realm and assumes it is a LunaRealm; with no realms
        // configured, next() throws NoSuchElementException.
        LunaRealm realm = (LunaRealm) securityManager.getRealms().iterator().next();

        IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(args[0], args[1], args[2]);
        Subject subject = SecurityUtils.getSubject();
        try {
            subject.login(token);
        } catch (AuthenticationException e) {
            // Shiro wraps a realm's failure in its own exception, so the cause's message is
            // printed when there is one and the outer message otherwise.
            System.out.println("login refused: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            return;
        }
        System.out.println("logged in: " + subject.getPrincipal());
        // Asks the realm directly rather than going through the subject, because that is the only
        // way to read the credentials id and the raw sets.
        AuthorizationInfo authz = realm.getAuthorizationInfo(subject.getPrincipals());
        System.out.println("credentialsId: " + ((CredentialsAuthorizationInfo) authz).getCredentialsId());
        System.out.println("roles: " + authz.getRoles());
        // Any non-null object permission set is reported as super-admin access.
        System.out.println("permissions: " + authz.getStringPermissions() + (authz.getObjectPermissions() != null ? " and all (super admin)" : ""));
        for (String permission : Arrays.copyOfRange(args, 3, args.length)) {
            System.out.println("permitted " + permission + ": " + subject.isPermitted(permission));
        }

        System.out.println("user " + args[0] + ": credentialsId " + realm.getUser(args[0]).getCredentialsId());
        System.out.println("ssl enabled: " + realm.isSslEnabled());

        // Passes the same token that was used to log in.
        realm.clearAuthorizationCache(token);
        System.out.println("authorization cache purged on the service");
        realm.clearAllAuthorizationCache();
        System.out.println("all authorization caches purged");
        realm.clearAuthenticationCache(subject.getPrincipals());
        System.out.println("authentication cache purged for " + subject.getPrincipal());
    }
}
