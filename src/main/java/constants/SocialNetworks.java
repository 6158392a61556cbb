package constants;

/**
 * The social networks an account can attach. Names are stored with name() and read back with
 * valueOf, so they must not change.
 */
public enum SocialNetworks {

    Facebook("fb_"),
    Vkontakte("vk_");

    /**
     * Each network needs its own prefix, and changing one leaves the friend ids already stored
     * under the old prefix behind.
     */
    private final String tableIdPrefix;

    SocialNetworks(String tableIdPrefix) {
        this.tableIdPrefix = tableIdPrefix;
    }

    /**
     * The start of this network's friend ids in social.friends.
     */
    public String getTableIdPrefix() {
        return tableIdPrefix;
    }
}
