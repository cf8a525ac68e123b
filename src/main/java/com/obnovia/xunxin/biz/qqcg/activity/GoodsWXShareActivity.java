/*
 * Edits the share text and the share photo list of a Goods2 handed over by start(), writing every
 * change straight into that shared object. Each text change is copied into wxShareText. The photo
 * grid shows getShareFigureUrls(): its last position opens the image picker and any other position
 * opens a photo viewer. Picker results come back through onActivityResult with request code 0 and
 * are appended without duplicates, and deletes come from the adapter callback. After each change
 * to the list, the code calls setPhotos, then updateGridHeight, then notifyDataSetChanged.
 * onDestroy clears config only when the screen is finishing.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import app.model2.Goods2;
import app.util.DeviceUtils;
import app.util.ImageCompressor;

import com.obnovia.lib.view.dragsortgrid.DynamicGridView;
import com.obnovia.lib.view.dragsortgrid.SortableGridAdapter;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.adapter.PhotoGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecGridAdapter;
import com.obnovia.xunxin.biz.qqcg.adapter.SpecItemGridAdapter;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.util.ArrayList;

/**
 * 商品微信分享描述
 */
public class GoodsWXShareActivity extends BaseActivity2 {
    /**
     * Set by start() and shared with the caller, so description and photo edits go straight into
     * it. It is null once an instance has finished.
     */
    private static Goods2 config;
    private Context context;
    /**
     * Static because the static updateGridHeight reads it; it is set in onCreate, and before any
     * onCreate it is 0, which makes every gap term 0.
     */
    private static float density; // 屏幕密度

    private PhotoGridAdapter imageAdapter;
    private DynamicGridView photoGrid;
    private EditText descriptionEdit; // 描述输入框

    public static void start(Context context, Goods2 config) {
        Intent intent = new Intent(context, GoodsWXShareActivity.class);
        GoodsWXShareActivity.config = config;
        context.startActivity(intent);
    }

    // 按每行三项重新计算网格高度
    public static void updateGridHeight(DynamicGridView gridView) {
        final SortableGridAdapter adapter = (SortableGridAdapter) gridView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Measures the first item of each row of three (i steps by 3), adds a gap that depends on
        // the adapter type, then adds a fixed margin. Example: 7 photos at density 2 give rows at
        // 0, 3 and 6, so the height is 3h + 3×16 + 24.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i += 3) {
            View listItem = adapter.getView(i, null, gridView);
            // A spec of 0 is UNSPECIFIED with size 0, so each item is measured at its natural
            // size.
            listItem.measure(0, 0);
            if (adapter instanceof SpecGridAdapter) {
                totalHeight += listItem.getMeasuredHeight() + (int) (density * 10 + 0.5f);
            } else if (adapter instanceof SpecItemGridAdapter) {
                totalHeight += listItem.getMeasuredHeight() + (int) (density * 1 + 0.5f);
            } else {
                totalHeight += listItem.getMeasuredHeight() + (int) (density * 8 + 0.5f);
            }
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        if (adapter instanceof SpecGridAdapter) {
            params.height = totalHeight + (int) (density * 20 + 0.5f);
        } else if (adapter instanceof SpecItemGridAdapter) {
            params.height = totalHeight + (int) (density * 30 + 0.5f);
        } else {
            params.height = totalHeight + (int) (density * 12 + 0.5f);
        }
        gridView.setLayoutParams(params);
    }

    private void initTitleBar() {
        TitleBar2 mAppBar = getTitleBar();
        mAppBar.setTitle("分享描述", Color.rgb(0xff, 0xff, 0xff));
        mAppBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoodsWXShareActivity.this.finish();
            }
        });
    }

    private void initViews() {
        getTitleBar();
        photoGrid = (DynamicGridView) findViewById(R.id.img_share_grid);
        descriptionEdit = (EditText) findViewById(R.id.wx_share_et);
        // The watcher is attached after the initial text is set, so loading the text does not fire
        // it.
        descriptionEdit.setText(config.wxShareText);
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The whole text is written back on every edit, so leaving by the back button
                // keeps it without any confirm step.
                config.wxShareText = editable.toString();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) { // 选择图片返回
                ArrayList<String> photoList = data.getStringArrayListExtra(Intent.EXTRA_STREAM);
                if (photoList != null) {
                    for (String item : photoList) {
                        // Empty strings and entries already in the list are skipped, so picking
                        // the same image twice adds it once.
                        if (!TextUtils.isEmpty(item) && !config.containsFigure(item)) { // 非空,不重复
                            config.getShareFigureUrls().add(item);
                        }
                    }
                    // The list was changed in place, so the adapter is refreshed and the grid is
                    // resized to the new row count.
                    imageAdapter.setPhotos(config.getShareFigureUrls());
                    updateGridHeight(photoGrid);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.goods_wxshare_activity);
        context = this;
        // Must be set before the first updateGridHeight call below, or the gaps would be computed
        // with a stale or zero density.
        density = context.getResources().getDisplayMetrics().density;

        initTitleBar();
        initViews();

        imageAdapter = new PhotoGridAdapter(this, config.getShareFigureUrls(), new PhotoGridAdapter.OnPhotoDeleteListener() {
            @Override
            public void onDelete(int position) {
                // Positions past the end of the list are ignored, but the grid is still refreshed
                // below.
                if (config.getShareFigureUrls() != null && config.getShareFigureUrls().size() > position) {
                    // 本地图片同时删除文件
                    if (config.getShareFigureUrls().size() == 1) { // 只有一张图片
                        // An entry whose first character is not h or H is treated as a local file
                        // and deleted from disk; a URL starting with http stays untouched.
                        if (config.getShareFigureUrls().get(position).length() > 0 && config.getShareFigureUrls().get(position).charAt(0) != 'h' && config.getShareFigureUrls().get(position).charAt(0) != 'H') {
                            ImageCompressor.deleteFile(config.getShareFigureUrls().get(position));
                        }
                        // With only one photo left, the whole list is cleared through clearFigures
                        // rather than by removing one index.
                        config.clearFigures(); // 清空图片列表
                    } else {
                        if (config.getShareFigureUrls().get(position).length() > 0 && config.getShareFigureUrls().get(position).charAt(0) != 'h' && config.getShareFigureUrls().get(position).charAt(0) != 'H') {
                            ImageCompressor.deleteFile(config.getShareFigureUrls().get(position));
                        }
                        config.getShareFigureUrls().remove(position); // 从list中删除该索引对应的图片
                    }
                }
                imageAdapter.setPhotos(config.getShareFigureUrls());
                updateGridHeight(photoGrid);
                imageAdapter.notifyDataSetChanged();
            }
        });
        imageAdapter.setPhotos(config.getShareFigureUrls());
        // Each cell is a fifth of the screen width, for example 216 px on a 1080 px wide screen.
        int width = DeviceUtils.getScreenSize(context).x;
        imageAdapter.setImageSize(width / 5);

        photoGrid.setAdapter(imageAdapter);
        updateGridHeight(photoGrid);
        imageAdapter.notifyDataSetChanged();
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every position except the last is a photo. All photos are wrapped as beans, with
                // entries starting with http as remote URLs and the rest as local paths, and the
                // viewer opens at the tapped index.
                if (position < parent.getAdapter().getCount() - 1) { // 编辑图片
                    ArrayList<PhotoVedioBean> listPhotos = new ArrayList<>();
                    if (config.getShareFigureUrls().size() > 0) {
                        for (int i = 0; i < config.getShareFigureUrls().size(); i++) {
                            PhotoVedioBean bean;
                            if (config.getShareFigureUrls().get(i).startsWith("http")) {
                                bean = new PhotoVedioBean();
                                bean.setRemoteUrl(config.getShareFigureUrls().get(i));
                            } else {
                                bean = new PhotoVedioBean();
                                bean.setLocalPath(config.getShareFigureUrls().get(i));
                            }
                            bean.setThumbUrl("编辑图片");
                            listPhotos.add(bean);
                        }

                        // Started with request code 5, which onActivityResult does not act on.
                        Intent intent = new Intent(context, ViewPhotosActivity.class);
                        intent.putExtra("photos_select_index", position);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("photos_list", listPhotos);
                        intent.putExtras(bundle);
                        ((Activity) context).startActivityForResult(intent, 5);
                    }
                } else { // 添加图片
                    // The count includes the add cell, so 21 means 20 photos. MaxPic is the number
                    // of slots left; for example, 5 photos give a count of 6, so the picker may
                    // return up to 15.
                    if (parent.getAdapter().getCount() >= 21) {
                        Toast.makeText(context, "最多只能添加20张图片", Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(context, MultiBucketChooserActivity.class);
                        intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                        intent.putExtra("key_activity_type", "activity_start_for_result");
                        intent.putExtra("MaxPic", 21 - parent.getAdapter().getCount());
                        intent.putExtra("title", "商品图片");
                        intent.putExtra("PhotoZoom", false);
                        ((Activity) context).startActivityForResult(intent, 0);
                    }

                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only while finishing, so a recreated instance still finds config.
        if (isFinishing()) {
            config = null;
        }
    }
}
