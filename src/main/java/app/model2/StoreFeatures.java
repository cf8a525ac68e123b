/*
 * Holds a store's feature quotas, grades and permission flags, read from a JSON object key by key,
 * and serves as the base class that StoreInfo extends. Missing or JSON-null keys keep the declared
 * defaults. Every read sits in one try block, so the first value of the wrong type prints a stack
 * trace and leaves all later fields at their defaults. Several JSON keys differ from the field
 * names, so a renamed field must keep its original key string to stay filled.
 */
package app.model2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreFeatures implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * storeGrade, goodsClass, goodsSale, goodsHot and memberVip default to 1; the other numeric
	 * fields default to 0. A key missing from the JSON keeps that default.
	 */
	public int storeGrade = 1;
    public int memberNum = 0;
    public int goodsNum = 0;
    public int shake = 0;
    public int notice = 0;
    public int advertiseNum = 0;
    public int memberMap = 0;
    public int sellerNum = 0;
    public int zhuanquNum = 0;
    public int goodsCodeNum = 0;
    /**
     * price is the only field kept as text, and it has no initializer, so it stays null when the
     * key is absent or null.
     */
    public String price;
    public int goodsClass = 1;
    public int goodsSale = 1;
    public int goodsHot = 1;
    public int commission = 0;
    public int putAd = 0;
    public int memberVip = 1;
    public int memberGrade = 0;
    public int goodsGrade = 0;
    public int shakeGrade = 0;
    public int advertiseGrade = 0;
    public int noticeGrade = 0;
    public int memberMapGrade = 0;
    public int sellerNumGrade = 0;
    public int zhuanquNumGrade = 0;
    public int goodsCodeGrade = 0;
    public int putAdGrade = 0;
    public int commissionGrade = 0;

    //<!--佣金管理查询权限-->
    public int commissionPermission = 0;

    //<!--是否有配送广告权限(0：没有权限，1：有权限)-->
    public int deliverAdsPermission = 0;

    //<!--是否有到点收款权限(0：没有权限，1：有权限)-->
    public int gatherCodePermission = 0;

    /**
     * Read from partnerStorePms; stays 0 when that key is absent.
     */
    public int partnerStorePermission = 0;

    //<!--是否有供应商查询权限(0：没有权限，1：有权限)-->
    public int supplyStorePermission = 0;

    /**
     * This field and the next four follow the same pattern: each comes from the key formed by its
     * name prefix plus Pms and stays 0 when that key is absent.
     */
    public int storePrivilegePermission = 0;

    public int partnerManagePermission = 0;

    public int pvShowPermission = 0;

    public int memberShipPermission = 0;

    public int levelThreePermission = 0;

    public StoreFeatures() {
    }

    /**
     * The StoreInfo JSON constructor calls this first. Because this constructor has its own try
     * block, a failure here stops only the reads below and not the subclass parsing that follows.
     */
    public StoreFeatures(JSONObject jsonObject) {
        try {
            if (!jsonObject.isNull("store_grade")) {
                storeGrade = jsonObject.getInt("store_grade");
            }
            if (!jsonObject.isNull("member_num")) {
                memberNum = jsonObject.getInt("member_num");
            }
            if (!jsonObject.isNull("goods_num")) {
                goodsNum = jsonObject.getInt("goods_num");
            }
            if (!jsonObject.isNull("shake")) {
                shake = jsonObject.getInt("shake");
            }
            if (!jsonObject.isNull("notice")) {
                notice = jsonObject.getInt("notice");
            }
            if (!jsonObject.isNull("advertise_num")) {
                advertiseNum = jsonObject.getInt("advertise_num");
            }
            if (!jsonObject.isNull("member_map")) {
                memberMap = jsonObject.getInt("member_map");
            }
            if (!jsonObject.isNull("seller_num")) {
                sellerNum = jsonObject.getInt("seller_num");
            }
            if (!jsonObject.isNull("zhuanqu_num")) {
                zhuanquNum = jsonObject.getInt("zhuanqu_num");
            }
            if (!jsonObject.isNull("goodscode_num")) {
                goodsCodeNum = jsonObject.getInt("goodscode_num");
            }
            if (!jsonObject.isNull("price")) {
                price = jsonObject.getString("price");
            }
            // From here the read order departs from the declaration order: put_ad is read before
            // ghot, gsale, commission, gclass and mvip. A failed read skips the fields read after
            // it, not the fields declared after it.
            if (!jsonObject.isNull("put_ad")) {
                putAd = jsonObject.getInt("put_ad");
            }
            // goodsHot, goodsSale, goodsClass and memberVip come from the short keys ghot, gsale,
            // gclass and mvip. When a key is absent the field keeps its default of 1.
            if (!jsonObject.isNull("ghot")) {
                goodsHot = jsonObject.getInt("ghot");
            }
            if (!jsonObject.isNull("gsale")) {
                goodsSale = jsonObject.getInt("gsale");
            }
            if (!jsonObject.isNull("commission")) {
                commission = jsonObject.getInt("commission");
            }
            if (!jsonObject.isNull("gclass")) {
                goodsClass = jsonObject.getInt("gclass");
            }
            if (!jsonObject.isNull("mvip")) {
                memberVip = jsonObject.getInt("mvip");
            }

            // The grade keys drop some underscores that the field names imply, such as
            // membermap_grade and putad_grade; a missing key keeps 0.
            if (!jsonObject.isNull("member_grade")) {
                memberGrade = jsonObject.getInt("member_grade");
            }
            if (!jsonObject.isNull("goods_grade")) {
                goodsGrade = jsonObject.getInt("goods_grade");
            }
            if (!jsonObject.isNull("shake_grade")) {
                shakeGrade = jsonObject.getInt("shake_grade");
            }
            if (!jsonObject.isNull("advertise_grade")) {
                advertiseGrade = jsonObject.getInt("advertise_grade");
            }
            if (!jsonObject.isNull("notice_grade")) {
                noticeGrade = jsonObject.getInt("notice_grade");
            }
            if (!jsonObject.isNull("membermap_grade")) {
                memberMapGrade = jsonObject.getInt("membermap_grade");
            }
            if (!jsonObject.isNull("sellernum_grade")) {
                sellerNumGrade = jsonObject.getInt("sellernum_grade");
            }
            if (!jsonObject.isNull("zhuanqunum_grade")) {
                zhuanquNumGrade = jsonObject.getInt("zhuanqunum_grade");
            }
            if (!jsonObject.isNull("goodscode_grade")) {
                goodsCodeGrade = jsonObject.getInt("goodscode_grade");
            }
            if (!jsonObject.isNull("putad_grade")) {
                putAdGrade = jsonObject.getInt("putad_grade");
            }
            if (!jsonObject.isNull("commission_grade")) {
                commissionGrade = jsonObject.getInt("commission_grade");
            }

            // The permission keys use camel case ending in Pms, unlike the snake_case keys above.
            // A mismatch between a field and its key goes unnoticed, and the field simply stays 0.
            if (!jsonObject.isNull("commissionPms")) {
                commissionPermission = jsonObject.getInt("commissionPms");
            }
            if (!jsonObject.isNull("deliverAdsPms")) {
                deliverAdsPermission = jsonObject.getInt("deliverAdsPms");
            }
            if (!jsonObject.isNull("gatherCodePms")) {
                gatherCodePermission = jsonObject.getInt("gatherCodePms");
            }

            if (!jsonObject.isNull("partnerStorePms")) {
                partnerStorePermission = jsonObject.getInt("partnerStorePms");
            }

            if (!jsonObject.isNull("supplyStorePms")) {
                supplyStorePermission = jsonObject.getInt("supplyStorePms");
            }

            if (!jsonObject.isNull("storePrivilegePms")) {
                storePrivilegePermission = jsonObject.getInt("storePrivilegePms");
            }

            if (!jsonObject.isNull("partnerManagePms")) {
                partnerManagePermission = jsonObject.getInt("partnerManagePms");
            }

            if (!jsonObject.isNull("pvShowPms")) {
                pvShowPermission = jsonObject.getInt("pvShowPms");
            }

            if (!jsonObject.isNull("memberShipPms")) {
                memberShipPermission = jsonObject.getInt("memberShipPms");
            }

            if (!jsonObject.isNull("levelThreePms")) {
                levelThreePermission = jsonObject.getInt("levelThreePms");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
