/*
 * STAND-IN (not the real services): Twitter's and Facebook's sign-in steps, which are not rebuilt.
 * The real ones show their own page where the user signs in and allows the app; this one signs in
 * the user that the run names with setUser (the start command and the tests do) and hands back an
 * access token for that user, or null (sign-in cancelled) while no user is named. The web-service
 * stand-ins (stubs.web.TwitterService, stubs.web.FacebookService) accept exactly these tokens.
 */
package stubs.signin;

public final class SignIn {
    private static volatile String user;

    private SignIn() {
    }

    /** Names the user that the next sign-ins sign in; null makes them cancelled. */
    public static void setUser(String name) {
        user = name;
    }

    /** Twitter's sign-in: the user's access token, or null when cancelled. */
    public static String twitter() {
        return token("twitter");
    }

    /** Facebook's sign-in: the user's access token, or null when cancelled. */
    public static String facebook() {
        return token("facebook");
    }

    private static String token(String service) {
        String name = user;
        // Unlike the real services' opaque tokens, this one is just service + "-token-" + name.
        return name == null ? null : service + "-token-" + name;
    }

    /** The user a token of the service was handed out for, or null when it is not such a token. */
    public static String userOf(String service, String token) {
        String prefix = service + "-token-";
        return token != null && token.startsWith(prefix) ? token.substring(prefix.length()) : null;
    }
}
