/*
 * Loads one store's ad placement settings from Android shared preferences into public string
 * fields. The preference file is named "adpoint" followed by the current store id from StorePrefs,
 * so each store keeps its own settings. The place strings start as "|" and are edited as text by
 * the two place methods.
 */
package app.model2;

import android.content.Context;

import java.io.Serializable;

import app.broadcast.StorePrefs;

public class AdPointPrefs implements Serializable {
    private static final long serialVersionUID = 1;
    
    public AdPointPrefs() {
        super();
    }

    public AdPointPrefs(Context context) {
        if (context == null) return;
        // Each read uses the same file and falls back to the same default as the field
        // initializer, so a missing key gives the same state as the no-argument constructor.
        try {
            int storeId = StorePrefs.getInstance().getStoreId();
            this.myIndustry = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "my_industry", "");
            this.industry = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "industry", "");
            this.hengfuPlace = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "hengfu_place", "|");
            this.zhuanquPlace = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "zhuanqu_place", "|");
            this.showNear = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "show_near", "1");
            this.state = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "state", "-1");
            this.remarks = context.getSharedPreferences("adpoint" + storeId, Context.MODE_PRIVATE).getString(
                    "remarks", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String myIndustry = "";
    public String industry = "";
    public String hengfuPlace = "|";
    public String zhuanquPlace = "|";
    public String showNear = "1";
    public String state = "-1";
    public String remarks = "";

    /**
     * Appends str unchanged to the end of hengfuPlace; zhuanquPlace is not touched.
     */
    public void addPlace(String str) {
        this.hengfuPlace += str;
    }

    public void removePlace(String str) {
        // String.replace swaps every occurrence of str with "|", not just the first one.
        this.hengfuPlace = this.hengfuPlace.replace(str, "|");
    }
}
