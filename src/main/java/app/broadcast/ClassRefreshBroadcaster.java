/*
 * Keeps one shared instance that sends app-wide broadcasts when goods categories, goods or zones
 * change, and can also look up goods through a GoodsDao. setContext must be called before any send
 * method, because each send method calls sendBroadcast on the stored context without a null check.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

import app.db.dao.GoodsDao;
import app.model2.Goods2;

import java.util.List;

/**
 * 关于商品类别发生增删改时，通知各个模块，需要初始化值
 */
public class ClassRefreshBroadcaster {
    private GoodsDao repository = null;
    private Context context = null;
    private static ClassRefreshBroadcaster instance;

    public static ClassRefreshBroadcaster getInstance() {
        if (instance == null) {
            instance = new ClassRefreshBroadcaster();
        }
        return instance;
    }

    public ClassRefreshBroadcaster() {
        repository = new GoodsDao();
    }

    /**
     * Returns whatever searchGoods gives for spId. The constructor always creates a GoodsDao, so
     * the fallback to GoodsDao.getInstance() runs only when repository is null.
     */
    public List<Goods2> queryClasses(String spId) {
        if (repository == null) {
            repository = GoodsDao.getInstance();
        }
        return repository.searchGoods(spId);
    }

    public void sendRefreshClass() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshClass");
        context.sendBroadcast(intent);
    }


    public void setContext(Context cx) {
        context = cx;
    }


    /**
     * Sends two broadcasts in a row, refreshGoods first and then refreshDownShelf, so receivers of
     * either action learn of the same goods change.
     */
    public void sendRefreshGoods() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshGoods");
        context.sendBroadcast(intent);
        Intent intent2 = new Intent();
        intent2.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshDownShelf");
        context.sendBroadcast(intent2);
    }


    public void sendRefreshZhuanqu() {
        Intent intent = new Intent();
        intent.setAction("com.obnovia.xunxin.biz.qqcg.intent.action.refreshZhuanqu");
        context.sendBroadcast(intent);
    }


}
