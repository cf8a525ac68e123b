package app.model2;

/**
 * Plain settings holder. title and subtitle start empty and sortOrder starts as the string "0";
 * token, secret and avatar stay null until set. Setters store whatever they are given, null
 * included.
 */
public class ConfigBundle {
    private String title = "";
    private String subtitle = "";
    private String sortOrder = "0";
    private String token;
    private String secret;
    private String avatar;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
