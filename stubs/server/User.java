package server;

/** An account: own or temporary device account ({@code [tmp]} login tied to a devId). */
public class User {
    public String login;
    public String email;
    /** md5 hex as the app sends it (compared case-insensitively). */
    public String passwordMd5;
    /** No request sets it: every user is unpaid; only test code may set it. */
    public boolean paid;
    public boolean twoFactor;
    /** The 2FA code waiting to be given, null if none. */
    public String pendingCode;
    /** ANDROID_ID of a temporary device account, else null. */
    public String devId;
    /** AI-bot switches (mobileAppAiSettings). */
    public boolean aiAccess, aiRelativeOnly = true;
    public String aiToken = "";

    public User(String login, String email, String passwordMd5) {
        this.login = login;
        this.email = email;
        this.passwordMd5 = passwordMd5;
    }
}
