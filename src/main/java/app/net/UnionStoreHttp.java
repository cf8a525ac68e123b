package app.net;

import android.content.Context;
import android.os.Handler;

/** Store alliances: the allied stores, looking a store up by its number, applying to ally, leaving. */
public class UnionStoreHttp extends ForwardingClient {

    public UnionStoreHttp(Context context, Handler handler, int what) {
        super(context, handler, what);
    }

    public void syncUnionStore() {
        send("act=unionstore&op=sync");
    }

    public void getUnionStoreInfo(String storeNum) {
        send("act=unionstore&op=getstore", "store_num", storeNum);
    }

    public void applyUnionStore(String storeNum) {
        send("act=unionstore&op=apply", "store_num", storeNum);
    }

    public void deleteUnionStore(String storeId) {
        send("act=unionstore&op=delete", "union_store_id", storeId);
    }
}
