package app.model2;

/**
 * The order list's filter. endDate and startDate start empty and searchField starts as the
 * string "0"; keyword, deliveryMode and payMode stay null until set. Setters store whatever they
 * are given, null included.
 */
public class ConfigBundle {
    private String endDate = "";
    private String startDate = "";
    private String searchField = "0";
    private String keyword;
    private String deliveryMode;
    private String payMode;

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getSearchField() {
        return searchField;
    }

    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode(String deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    public String getPayMode() {
        return payMode;
    }

    public void setPayMode(String payMode) {
        this.payMode = payMode;
    }
}
