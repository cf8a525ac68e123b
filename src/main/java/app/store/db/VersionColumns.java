package app.store.db;

import android.provider.BaseColumns;

/** Columns of the single-row xxversion table: the last sync version of each kind of data. */
public final class VersionColumns implements BaseColumns {
    public static final String[] columns = new String[]{
            _ID, "mid", "goods", "goodsexp", "goodshouse", "memberver", "smemberver", "cmemberver",
            "xxorder", "notice", "sales", "credits", "creditstype", "advertise", "present", "area",
            "exchange", "membercoupons", "adflow", "adpoint", "business", "balance", "facepay", "unionorder",
    };
}
