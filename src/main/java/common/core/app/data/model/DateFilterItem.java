package common.core.app.data.model;

/**
 * One choice of the order pages' date filter: a label ("今天", "昨天", "近7天", …), the range as
 * "yyyy-MM-dd HH:mm" strings and the order type it selects ("" keeps the page's current type).
 */
public class DateFilterItem {
    private final String label;
    private final String startTime;
    private final String endTime;
    private final String type;

    public DateFilterItem(String label, String startTime, String endTime, String type) {
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getType() {
        return type;
    }
}
