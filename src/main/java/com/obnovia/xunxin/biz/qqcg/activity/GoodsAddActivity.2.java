package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.core.common.data.model.AuxiliaryUnit;
import app.model2.GroupItem;
import app.model2.ItemGroup;
import app.model2.Goods;
import app.model2.Goods2;
import app.model2.GoodsCategory;
import app.broadcast.StorePrefs;
import app.util.StringUtils2;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.capture.camera.CaptureActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GoodsAddActivity extends BaseActivity2 implements View.OnClickListener, View.OnFocusChangeListener {
    private Context context = null;
    private SpecGridAdapter goodsInfoHelper;

    private List<Goods> goodsSpecs = new ArrayList<Goods>();
    private List<GoodsCategory> categoryItems;
    private List<ItemGroup> specGroups = new ArrayList<ItemGroup>();

    private Hashtable<String, Goods> optionMap = new Hashtable<String, Goods>();

    private LinearLayout mainLayout;
    private RelativeLayout specDetailLayout;
    private RelativeLayout categoryPickerLayout;
    private RelativeLayout barcodeLayout;
    private RelativeLayout imageLayout;
    private RelativeLayout actionLayout;
    private RelativeLayout optionLayout;
    private RelativeLayout footerLayout = null;
    private LinearLayout singleSpecLayout;
    private LinearLayout primaryImageLayout;
    private LinearLayout detailLayout;
    private LinearLayout extraLayout;
    private View headerView;

    private TextView moreText;
    private TextView tipText;
    private ImageView expandIcon;
    private ImageView arrowIcon;
    private ImageView coverImage;

    private EditText codeEdit;
    private EditText nameEdit;
    private EditText noteEdit;
    private EditText unitEdit;
    private EditText remarkEdit;
    private EditText keywordEdit;

    private Chronometer recordTimer;
    private String recordFilePath = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    private Goods2 goodsModel = null;
    private boolean dirty;

    private int selectedPosition;
    private int currentIndex = 0;
    private boolean flag;

    /**
     * Clears mainLayout and hides the single-spec layout, then adds one row per entry of
     * goodsSpecs to primaryImageLayout and shows that layout.
     */
    private void showSpecOptions() {
        mainLayout.removeAllViews();
        singleSpecLayout.setVisibility(View.GONE);
        primaryImageLayout.removeAllViews();

        int i=0;
        while (i<goodsSpecs.size()) {
            final Goods goods = goodsSpecs.get(i);
            final View itemView = LayoutInflater.from(this).inflate(R.layout.new_spec_option_item, null);

            // The tag carries the spec id as a String. collectSpecData casts a row's tag to String
            // and treats null as the end of the rows.
            itemView.setTag(goods.specs);

            itemView.findViewById(R.id.goods_spec_remove).setVisibility(View.GONE);

            ((TextView)itemView.findViewById(R.id.spec_title_tv)).setText(goods.specsName);
            // Each auxiliary unit row is checked on its own. Up to three units get a row, and
            // units past the third are not shown.
            if(goodsModel.isMoreUnit==1){
                if(goodsModel.getAuxiliaryUnits().size()>0){
                    itemView.findViewById(R.id.unit_name_rl).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.fuzhudanwei_ll1).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv)).setText(goodsModel.baseUnitName);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv1)).setText(((AuxiliaryUnit) goodsModel.getAuxiliaryUnits().get(0)).name);
                }if(goodsModel.getAuxiliaryUnits().size()>1){
                    itemView.findViewById(R.id.fuzhudanwei_ll2).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv2)).setText(((AuxiliaryUnit) goodsModel.getAuxiliaryUnits().get(1)).name);
                }if(goodsModel.getAuxiliaryUnits().size()>2){
                    itemView.findViewById(R.id.fuzhudanwei_ll3).setVisibility(View.VISIBLE);
                    ((TextView)itemView.findViewById(R.id.unit_name_tv3)).setText(((AuxiliaryUnit) goodsModel.getAuxiliaryUnits().get(2)).name);
                }
            }

            // The hz stock row appears only when both conditions hold. getPickupSaleType() must
            // return non-null because equalsIgnoreCase is called on it.
            if(goodsModel.hzSaleCtrl==1 && StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
                itemView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.VISIBLE);
            }else{
                itemView.findViewById(R.id.hz_stock_et_rl).setVisibility(View.GONE);
            }
            // qianggouType must be non-null. "-1" hides all four promote price rows, and any other
            // value shows them.
            if(goodsModel.qianggouType.equalsIgnoreCase("-1")){
                itemView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl1).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl2).setVisibility(View.GONE);
                itemView.findViewById(R.id.goods_promoteprice_rl3).setVisibility(View.GONE);
            }else{
                itemView.findViewById(R.id.goods_promoteprice_rl).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl1).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl2).setVisibility(View.VISIBLE);
                itemView.findViewById(R.id.goods_promoteprice_rl3).setVisibility(View.VISIBLE);
            }

            if (!StringUtils2.isNullOrEmptyOrNull(goods.thumb)) {
                ImageView iv = (ImageView) itemView.findViewById(R.id.thumb);
                iv.setTag(goods.thumb);
                if (goods.thumb.contains("http")) {
                    ImageLoader.getInstance().displayImage(goods.thumb, iv, XunXinBizApplication.getInstance().goodsImageOptions);
                } else {
                    String imageUriValue = ImageDownloader.Scheme.FILE.wrap(goods.thumb);
                    ImageLoader.getInstance().displayImage(imageUriValue, iv, XunXinBizApplication.getInstance().goodsImageOptions);
                }
            }

            ((RelativeLayout)itemView.findViewById(R.id.thumb_bt_rl)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                    intent.putExtra("key_bucket_type", 1);
                    intent.putExtra("key_activity_type", "activity_start_for_result");
                    intent.putExtra("MaxPic", 1);
                    intent.putExtra("title", "规格图片");
                    intent.putExtra("PhotoZoom", true);
                    // The shared field records which row's thumbnail the single picked picture
                    // belongs to before request 9 starts. Only one row can be pending at a time.
                    coverImage=(ImageView)itemView.findViewById(R.id.thumb);
                    ((Activity) context).startActivityForResult(intent, 9);
                }
            });

            final EditText priceE=(EditText)itemView.findViewById(R.id.goods_price_et);
            priceE.setText(goods.price);

            EditText priceE1=(EditText)itemView.findViewById(R.id.goods_price_et1);
            priceE1.setText(goods.price1);

            EditText priceE2=(EditText)itemView.findViewById(R.id.goods_price_et2);
            priceE2.setText(goods.price2);

            EditText priceE3=(EditText)itemView.findViewById(R.id.goods_price_et3);
            priceE3.setText(goods.price3);

            final EditText pvE=(EditText)itemView.findViewById(R.id.cost_or_pv_et);

            final EditText pvE1=(EditText)itemView.findViewById(R.id.cost_or_pv_et1);
            pvE1.setText(goods.cost1);
            final EditText pvE2=(EditText)itemView.findViewById(R.id.cost_or_pv_et2);
            pvE2.setText(goods.cost2);
            final EditText pvE3=(EditText)itemView.findViewById(R.id.cost_or_pv_et3);
            pvE3.setText(goods.cost3);
            String pvHint="选填";
            // The cost hint switches to the "必填" wording only when getCostPms() is above 1.
            if(StorePrefs.getInstance().getCostPms()>1){
                pvHint="必填";
            }
            pvE.setHint(pvHint);
            pvE1.setHint(pvHint);
            pvE2.setHint(pvHint);
            pvE3.setHint(pvHint);


            // With quota left, the cost field is prefilled with price minus pv, and a missing
            // price or pv counts as 0. For example, price "10" and pv "3" give formatMoney(7.0),
            // while price "3" and pv "10" leave the field blank. Non-numeric text throws here
            // because this block has no try.
            if (hasRemainingQuota()) {
                double pv=0.0;
                if( !StringUtils2.isNullOrEmptyOrNull(goods.pv) ){
                    pv=Double.valueOf(goods.pv);
                }
                double price=0.0;
                if( !StringUtils2.isNullOrEmptyOrNull(goods.price) ){
                    price=Double.valueOf(goods.price);
                }
                if(price>pv){
                    if( !StringUtils2.isNullOrEmptyOrNull(goods.price) )
                        pvE.setText(StringUtils2.formatMoney(Double.valueOf(price-pv)));
                }else{
                    pvE.setText("");
                }

                priceE.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }
                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                priceE.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // On leaving the price field, a price below the cost is replaced by the
                        // cost text and a toast is shown. For example, price 5 with cost 8 becomes
                        // "8". An empty cost skips the check.
                        if (!hasFocus) {
                            if(!TextUtils.isEmpty(priceE.getText().toString())){
                                double price= Double.valueOf(priceE.getText().toString());
                                if(!StringUtils2.isNullOrEmptyOrNull(pvE.getText().toString()) && price<Double.valueOf(pvE.getText().toString())){
                                    Toast.makeText(context, "售价不能低于成本", Toast.LENGTH_SHORT).show();
                                    priceE.setText(pvE.getText().toString());
                                }
                            }
                        }
                    }
                });
            }else{
                itemView.findViewById(R.id.cost_or_pv_rl).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl1).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl2).setVisibility(View.GONE);
                itemView.findViewById(R.id.cost_or_pv_rl3).setVisibility(View.GONE);
            }


            EditText promotePriceE=(EditText)itemView.findViewById(R.id.goods_promoteprice_et);
            // Promote prices are shown only when they parse to a value above 0. Zero or negative
            // leaves the field empty, and non-numeric text throws because no try surrounds it.
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice) && Double.valueOf(goods.promotePrice)>0){
                promotePriceE.setText(goods.promotePrice);
            }

            EditText promotePriceE1=(EditText)itemView.findViewById(R.id.goods_promoteprice_et1);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice1) && Double.valueOf(goods.promotePrice1)>0){
                promotePriceE1.setText(goods.promotePrice1);
            }
            EditText promotePriceE2=(EditText)itemView.findViewById(R.id.goods_promoteprice_et2);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice2) && Double.valueOf(goods.promotePrice2)>0){
                promotePriceE2.setText(goods.promotePrice2);
            }
            EditText promotePriceE3=(EditText)itemView.findViewById(R.id.goods_promoteprice_et3);
            if(!StringUtils2.isNullOrEmptyOrNull(goods.promotePrice3) && Double.valueOf(goods.promotePrice3)>0){
                promotePriceE3.setText(goods.promotePrice3);
            }


            EditText stockE=(EditText)itemView.findViewById(R.id.stock_et);
            // Pickup sale type "1" hides the plain stock row, while the hz stock row above may
            // still be shown.
            if(StorePrefs.getInstance().getPickupSaleType().equalsIgnoreCase("1")){
                itemView.findViewById(R.id.stock_et_rl).setVisibility(View.GONE);
            }
            // The three fields share one try. A parse failure on stock therefore also leaves
            // hzStock and salesBase unfilled. Stock and hzStock show from 0 upward, salesBase only
            // above 0, and all three print as doubles, so "5" shows as "5.0".
            try {
                if(!StringUtils2.isNullOrEmptyOrNull(goods.stock)){
                    double stock=Double.valueOf(goods.stock);
                    if(stock>=0) {
                        stockE.setText(stock + "");
                    }
                }
                EditText hzStockE=(EditText)itemView.findViewById(R.id.hz_stock_et);
                if(!StringUtils2.isNullOrEmptyOrNull(goods.hzStock)) {
                    double hzStock = Double.valueOf(goods.hzStock);
                    if(hzStock>=0) {
                        hzStockE.setText(hzStock + "");
                    }
                }
                EditText salesBaseE=(EditText)itemView.findViewById(R.id.sales_base_et);
                if(!StringUtils2.isNullOrEmptyOrNull(goods.salesBase)) {
                    double salesBase = Double.valueOf(goods.salesBase);
                    if (salesBase > 0) {
                        salesBaseE.setText(salesBase + "");
                    }
                }

            }catch (Exception e){

            }
            ((EditText)itemView.findViewById(R.id.goods_number_et)).setText(goods.goodsNumber);
            ((EditText)itemView.findViewById(R.id.goods_number_et1)).setText(goods.goodsNumber1);
            ((EditText)itemView.findViewById(R.id.goods_number_et2)).setText(goods.goodsNumber2);
            ((EditText)itemView.findViewById(R.id.goods_number_et3)).setText(goods.goodsNumber3);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et)).setText(goods.barcode);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et1)).setText(goods.barcode1);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et2)).setText(goods.barcode2);
            ((EditText)itemView.findViewById(R.id.goods_barcode_et3)).setText(goods.barcode3);

            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // codeEdit marks which of the four barcode fields the scan for request 10
                    // targets. The four listeners differ only in that field.
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et1);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et2);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });
            ((RelativeLayout)itemView.findViewById(R.id.barcode_bt_rl3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    codeEdit=(EditText)itemView.findViewById(R.id.goods_barcode_et3);
                    Intent intent = new Intent();
                    intent.setClass(context, CaptureActivity.class);
                    intent.putExtra("type", "add_goods");
                    intent.putExtra("goods_id", goodsModel.goodsId);
                    startActivityForResult(intent, 10);
                }
            });

             primaryImageLayout.addView(itemView);
             i++;
         }
         primaryImageLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Rebuilds goodsSpecs from the rows of mainLayout. Only the first spec group is read, and when
     * there are no groups a group and item both titled "默认" are made first, so specGroups.get(0)
     * below always exists.
     */
    private void collectSpecData() {
        if(specGroups.size()==0){
            ItemGroup group = new ItemGroup("默认");
            GroupItem item = new GroupItem("默认");
            group.items.add(item);
            group.expanded = true;
            specGroups.add(group);
        }
        List<List<GroupItem>> combinations = new ArrayList<List<GroupItem>>();
        List<GroupItem> items = specGroups.get(0).items;
        //第一个规格组
        List<GroupItem> defaultItems = new ArrayList<GroupItem>();

        for (int j = 0; j < mainLayout.getChildCount(); j++) {
            View twoLevelView =  mainLayout.getChildAt(j);

            //每一个规格项
            String id = (String) twoLevelView.getTag();
            // Rows are read in order, and the first row whose tag is null ends the scan, so any
            // rows after it are never collected.
            if (id == null) {
                break;
            }

            Goods modifiedItem = null;
            if (optionMap.containsKey(id)) {
                modifiedItem = optionMap.get(id);
                if (modifiedItem == null) {
                    modifiedItem = new Goods();
                    modifiedItem.specs = id;
                }
            } else {
                modifiedItem = new Goods();
                modifiedItem.specs = id;
            }
            readSpecFromView(modifiedItem, twoLevelView);
            // The entry goes back into optionMap under the spec id whether it was found or newly
            // made. Later lookups of this id in the same pass therefore always succeed.
            optionMap.put(id, modifiedItem);

            //规格名称
            boolean isFound = false;
            for(int i=0; i<items.size(); i++){
                if(items.get(i).id.equals(id)){
                    EditText specNameE=(EditText)twoLevelView.findViewById(R.id.goods_spec_et);
                    // A lone item in a lone row with an empty name keeps the title "默认". In every
                    // other case the typed text becomes the title, even when it is empty.
                    if(items.size()==1 && mainLayout.getChildCount()==1 && TextUtils.isEmpty(specNameE.getText().toString()))
                        items.get(i).title="默认";
                    else
                        items.get(i).title=specNameE.getText().toString();
                    defaultItems.add(items.get(i));
                    isFound = true;
                    break;
                }
            }

            // The row's id matched no item of the first group. Because optionMap was filled above,
            // the new item takes its id and title from that entry, and the title may be null when
            // specsName is.
            if(!isFound){
                GroupItem item = new GroupItem("默认");
                if (optionMap.containsKey(id)) {
                    Goods item2 = optionMap.get(id);
                    if(item2!=null){
                        item.id=item2.specs;
                        item.title=item2.specsName;
                    }
                }
                defaultItems.add(item);
            }
        }
        // This empties the old list object itself, not just the group's reference. defaultItems is
        // a separate list and is not affected by the clear.
        items.clear();
        specGroups.get(0).items = defaultItems;
        combinations.add(defaultItems);

        // goodsSpecs is emptied before the recursion starts at depth 0 with an empty prefix, so it
        // holds only the combinations of this pass.
        goodsSpecs.clear();
        buildCombinations(combinations, 0, new ArrayList<GroupItem>());
    }

    private void startRecording() {
        try {
            recordTimer.setText("00:00");
            // No separator is added before the file name. A directory of "/x/files/Music"
            // therefore gives "/x/files/Musicgoodsstaging.amr".
            recordFilePath = getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath() + "goodsstaging.amr";
            // Any earlier recorder is released before a new one is made, so at most one holds the
            // microphone.
            releaseRecorder();
            recorder = new MediaRecorder();
            // MediaRecorder needs the source set before the format, the format before the encoder,
            // and prepare before start. Only the IOException from prepare is caught here.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordFilePath);
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The player is stopped but neither released nor set to null here.
     */
    private void stopPlayback() {
        if (player != null) {
            player.stop();
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            try{
                // stop() throws when recording produced no valid data, for example right after
                // start. Catching it lets reset, release and the null assignment still run.
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }

}
