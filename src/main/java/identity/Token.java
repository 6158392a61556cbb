package identity;

/**
 * The caller of a data-layer call: the account it acts for and the application it comes from.
 * The application is the range key of every per-application row.
 */
public class Token {

    /**
     * Set only by the constructor, since the class has no setters.
     */
    private String accountId;
    private String sourceApplication;

    public Token(String accountId, String sourceApplication) {
        this.accountId = accountId;
        this.sourceApplication = sourceApplication;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSourceApplication() {
        return sourceApplication;
    }

    /**
     * The token of writes that no caller asks for, such as marking an invite.
     */
    public static Token backGroundAccessToke() {
        // Each call builds a new token, and every such token carries background as both the
        // account and the application.
        return new Token("background", "background");
    }
}
