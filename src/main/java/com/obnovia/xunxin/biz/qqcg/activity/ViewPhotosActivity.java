/*
 * Shows the photo beans passed in the launching Intent as a swipeable full-screen gallery, either
 * to browse and save them or, in edit modes, to replace the current photo or edit its text.
 * onCreate reads the list, picks the mode from the first photo's thumb URL marker, builds the
 * title bar and the pager, and then calls initPager to choose the start page. PhotoPagerAdapter
 * loads each page from a local file when one exists, otherwise from the remote URL, through
 * ImageLoader. The field currentIndex is shared by the page listener, the title bar buttons, the
 * bottom bar and onActivityResult, so replacement (request 0) and text edits (request 1) act on
 * the page being shown. In edit modes, leaving by the back button or the back key returns the
 * whole list with RESULT_OK.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.DeviceUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnovia.lib.view.ConfirmDialog;
import com.obnovia.lib.view.images.PhotoVedioBean;
import com.obnovia.lib.view.images.PhotoView;
import com.obnovia.lib.view.images.PhotoViewAttacher;
import com.obnovia.lib.view.images.ViewPages;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.XunXinBizApplication;
import com.obnovia.xunxin.biz.qqcg.activity.imgmultiselect.MultiBucketChooserActivity;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ViewPhotosActivity extends BaseActivity2
{
    private RelativeLayout viewContainer = null;
    private ViewPages photoPager = null;
    private ArrayList<PhotoVedioBean> photos = null;
    private PhotoPagerAdapter adapter = null;

    private TextView textInfo = null;
    
    /**
     * Holds -1 until initPager sets it from the "photos_select_index" extra, then follows the
     * pager through onPageSelected; every edit and save acts on photos.get(currentIndex).
     */
    private int currentIndex = -1;
    /**
     * Static, so the value is shared by all instances of this activity; it is set from the list
     * size in onCreate and used as the denominator of the page counter.
     */
    private static int photoCount = 0;
    private TitleBar2 titleBar = null;
    private LayoutInflater inflater = null;

    private ConfirmDialog progressDialog = null;
    private RelativeLayout bottomBar;
    private TextView descText;
    private TextView imgText;
    /**
     * Read from the "com" extra in initPager; value 1 changes the description label, and the value
     * is forwarded to the text editor.
     */
    private int mode = 0;
    
    /**
     * Builds one page per photo bean; the page count follows the list size, and 0 is returned
     * while the list is null.
     */
    public class PhotoPagerAdapter extends PagerAdapter
    {
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager treat every existing page as gone after
            // notifyDataSetChanged, so pages are rebuilt and a replaced photo is loaded again.
            return POSITION_NONE;
        }
        
        @Override
        public int getCount()
        {
            if (photos != null)
            {
                return photos.size();
            }
            return 0;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1)
        {
            // The page key is the inflated layout view that instantiateItem returns, so a view
            // matches only itself.
            return ( arg0 == arg1 );
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // A tap or a long press on the photo toggles the title bar between shown and hidden.
            final PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener()
            {
                @Override
                public void onViewTap(View view, float x, float y)
                {
                    if(titleBar.isShowing()){
                        titleBar.hide();
                    }else{
                        titleBar.show();
                    }
                }
            });
            photoView.setOnLongClickListener(new View.OnLongClickListener()
            {
                
                @Override
                public boolean onLongClick(View v)
                {
                    if(titleBar.isShowing()){
                        titleBar.hide();
                    }else{
                        titleBar.show();
                    }
                    // Returning false leaves the long press unconsumed, so other handlers can
                    // still receive it.
                    return false;
                }
            });
            // The page is the downloading layout; the photo view goes in at index 0 of its inner
            // container, so it is drawn beneath that container's other children.
            View fileViewer = inflater.inflate(R.layout.view_photo_downloading,
                    container, false);
            FrameLayout innerContainer = (FrameLayout) fileViewer
                    .findViewById(R.id.container);
            container.addView(fileViewer, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final PhotoVedioBean photo = photos.get(position);
            innerContainer.addView(photoView, 0, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if ( !isFileExisting(photo.getLocalPath()) )
            {
            // 不是本地图片，需要通过网络获取，此处调用imageloader的接口。
                ImageLoader.getInstance().displayImage(photo.getRemoteUrl(),
                        photoView, XunXinBizApplication.getInstance().goodsImageOptions,
                        null);
            }
            else
            {
            // 是本地图片，直接显示。
                // 此处注意，在路径前面加上file:///
                ImageLoader.getInstance().displayImage(
                        "file:///" + photo.getLocalPath(),
                        photoView, XunXinBizApplication.getInstance().goodsImageOptions,
                        null);
            }


            // This view is both the object passed to isViewFromObject and the one removed in
            // destroyItem.
            return fileViewer;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position,
                Object object)
        {
            container.removeView(( View ) object);
        }
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int arg0)
        {

            
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {

            
        }

        @Override
        public void onPageSelected(int index)
        {
            // Reads the index from the pager rather than from the callback argument, then
            // refreshes the counter and the text label for that page.
            currentIndex = photoPager.getCurrentItem();
            
            showFailReason(currentIndex);
        }
        
    };
    
    /**
     * True only when the path is non-empty and a file exists at it; a null or empty path returns
     * false before any File is created.
     */
    private boolean isFileExisting(String filePath)
    {
        if (TextUtils.isEmpty(filePath))
        {
            return false;
        }
        File temp = new File(filePath);
        if ( !temp.exists() )
        {
            return false;
        }
        return true;
    }

    /**
     * The counter is 1-based: index 2 of 5 photos shows "3/5". The label is hidden when the fail
     * reason is exactly one space.
     */
    private void showFailReason(int currentIndex){

        textInfo.setText(currentIndex + 1 + "/" + photoCount);
        
        // A single space is the "no text" value; onActivityResult writes it when a photo is
        // replaced.
        if (photos.get(currentIndex).getFailReason().equalsIgnoreCase(" ")) {
            imgText.setVisibility(View.GONE);          
        } else {
            imgText.setText(photos.get(currentIndex).getFailReason());
            imgText.setVisibility(View.VISIBLE);          
        }
    }
    /**
     * The adapter must be set before setCurrentItem so that the pager has pages to select;
     * currentIndex is taken from the Intent only when it is still -1.
     */
    private void initPager(){
        adapter = new PhotoPagerAdapter();
        photoPager.setOnPageChangeListener(pageListener);
        photoPager.setAdapter(adapter);
        if(currentIndex == -1){
            currentIndex = getIntent().getIntExtra("photos_select_index", 0);
        }
        mode = getIntent().getIntExtra("com", 0);
        if (mode == 1) {
            this.descText.setText("图片描述和商品绑定");
        }
        // setCurrentItem to the start page does not run onPageSelected here, so the counter is
        // filled by the explicit showFailReason call.
        photoPager.setCurrentItem(currentIndex);
        
        showFailReason(currentIndex);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Result of the image chooser: the first path returned in EXTRA_STREAM replaces the
            // current photo. The remote URL is cleared so the adapter loads the new local path,
            // and the text is reset to the single-space value.
            case 0:
                ArrayList<String> selected = data
                        .getStringArrayListExtra(Intent.EXTRA_STREAM);
                if (selected != null && selected.size() > 0) {
                    if (null != photos && photos.size() > currentIndex) {
                        photos.get(currentIndex).setRemoteUrl("");
                        photos.get(currentIndex).setLocalPath(
                                selected.get(0));
                        photos.get(currentIndex).setFailReason(" ");
                        
                        showFailReason(currentIndex);

                        // Because getItemPosition returns POSITION_NONE, this rebuilds the pages
                        // and shows the new image.
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Result of the text editor: an empty text or a single space hides the label, but the
            // text is stored on the photo exactly as returned, together with the goods id.
            case 1:
                String text = data.getStringExtra("result");
                String mgoodsId = data.getStringExtra("mgoods_id");
                if(text.equalsIgnoreCase(" ") || text.equalsIgnoreCase("")){
                    imgText.setVisibility(View.GONE);
                } else {
                    imgText.setText(text);
                    imgText.setVisibility(View.VISIBLE);
                }
                photos.get(currentIndex).setFailReason(text);
                photos.get(currentIndex).setGoodsId(mgoodsId);
                break;
            default:
                break;
            }

        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods_photos_view);
        // The inflater is kept for the adapter, which inflates one layout per page.
        inflater = ( LayoutInflater ) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The list arrives as a Serializable extra under "photos_list"; the same list object is
        // later returned under "result".
        photos = (ArrayList<PhotoVedioBean>)getIntent().getExtras().getSerializable("photos_list");
        
        if(null != photos){
            photoCount = photos.size();
        }
        
        titleBar = getTitleBar();
        // The first photo's thumb URL holds the mode marker. The three edit markers differ only in
        // the chooser extras: the first turns PhotoZoom off, the second turns it on, and the third
        // also sets a 360:193 aspect and a different title.
        if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图文详情"))
          {
              this.titleBar.setTitle("编辑图片", Color.rgb(255, 255, 255));
              this.titleBar.setRightButton("替换", new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                      Intent intent = new Intent(ViewPhotosActivity.this,
                              MultiBucketChooserActivity.class);
                      intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                      intent.putExtra("key_activity_type",
                              "activity_start_for_result");
                      intent.putExtra("MaxPic", 1);
                      intent.putExtra("title", "商品图片");
                      intent.putExtra("PhotoZoom", false);
                      // Request code 0 sends the chooser result to the replacement branch of
                      // onActivityResult; MaxPic 1 matches the use of only the first returned
                      // path.
                      startActivityForResult(intent, 0);
                  }
              });
          }
          else if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图片"))
          {
              this.titleBar.setTitle("编辑图片", Color.rgb(255, 255, 255));
              this.titleBar.setRightButton("替换", new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                      Intent intent = new Intent(ViewPhotosActivity.this,
                              MultiBucketChooserActivity.class);
                      intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                      intent.putExtra("key_activity_type",
                              "activity_start_for_result");
                      intent.putExtra("MaxPic", 1);
                      intent.putExtra("title", "商品图片");
                      intent.putExtra("PhotoZoom", true);
                      startActivityForResult(intent, 0);
                  }
              });
          }
          else if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑广告图片"))
          {
              this.titleBar.setTitle("编辑图片", Color.rgb(255, 255, 255));
              this.titleBar.setRightButton("替换", new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                      Intent intent = new Intent(ViewPhotosActivity.this,
                              MultiBucketChooserActivity.class);
                      intent.putExtra("key_bucket_type", MultiBucketChooserActivity.TYPE_IMAGE);
                      intent.putExtra("key_activity_type",
                              "activity_start_for_result");
                      intent.putExtra("MaxPic", 1);
                      intent.putExtra("title", "广告图片");
                      intent.putExtra("aspectX", 360);
                      intent.putExtra("aspectY", 193);
                      intent.putExtra("PhotoZoom", true);
                      startActivityForResult(intent, 0);
                  }
              });
          }
          else
          {
              this.titleBar.setTitle("浏览图片", Color.rgb(255, 255, 255));
              // With no edit marker the screen only browses, and the right button saves the
              // current photo.
              this.titleBar.setRightButton("保存", new View.OnClickListener()
              {
                  
                  @Override
                  public void onClick(View v)
                  {
                      boolean saveSuccess = true;
                      if ( currentIndex >= 0 && currentIndex < photos.size())
                      {
                          File imgFile = null;
                          PhotoVedioBean photo = photos.get(currentIndex);
                          if ( photo != null )
                          {
                              // Uses the local file when it exists, otherwise the ImageLoader disk
                              // cache file for the remote URL; a null result from the cache leads
                              // to the failure toast.
                              if (isFileExisting(photo.getLocalPath()))
                              {
                                  imgFile = new File(photo.getLocalPath());
                              }
                              else
                              {
                                  imgFile = ImageLoader.getInstance()
                                          .getDiscCache()
                                          .get(photo.getRemoteUrl());
                              }
                              if (imgFile != null)
                              {
                                  // Names come out as year-month-day-hour-minute-second.jpg, so
                                  // two saves within the same second map to the same file name.
                                  SimpleDateFormat sDateFormat = new SimpleDateFormat(
                                          "yyyy-MM-dd-HH-mm-ss");
                                  String date = sDateFormat.format(new Date());
                                  
                                  String filePath = DeviceUtils.getRootDir()
                                          + File.separator + "图库";
                                  File targetFile = new File(filePath
                                          + File.separator + date + ".jpg");
                                  DeviceUtils.copyFile(imgFile, targetFile, true);

                                  // The media scanner broadcast lets gallery apps index the copied
                                  // file.
                                  Intent intent = new Intent(
                                          Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                  Uri uri = Uri.fromFile(targetFile);
                                  intent.setData(uri);
                                  sendBroadcast(intent);
                                  
                                  Toast.makeText(
                                          ViewPhotosActivity.this,
                                          "图片已保存至:" + filePath + " 文件夹",
                                          Toast.LENGTH_LONG).show();
                                  // Returning here skips the failure toast below; every other path
                                  // sets saveSuccess to false.
                                  return;
                              }
                              else
                              {
                                  saveSuccess = false;
                              }
                          }
                          else
                          {
                              saveSuccess = false;
                          }
                      }
                      else
                      {
                          saveSuccess = false;
                      }
                      if (!saveSuccess)
                      {
                          Toast.makeText(ViewPhotosActivity.this,
                                  "图片保存失败，请稍后重试。", Toast.LENGTH_LONG).show();
                                                              
                      }
                  }
              });

          }
          // In the three edit modes, back returns the whole list, including replaced paths and
          // edited texts, under "result" with RESULT_OK before finishing; in browse mode it only
          // finishes.
          this.titleBar.setLeftButton(R.drawable.back_btn,  new View.OnClickListener() {
              
              @Override
              public void onClick(View arg0) {
                  
                  // 编辑模式下返回时回传图片列表
                  if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图文详情")
                          || photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图片")
                          || photos.get(0).getThumbUrl()
                                  .equalsIgnoreCase("编辑广告图片")) {
                      Intent mIntent = new Intent();
                      Bundle mBundle = new Bundle();
                      mBundle.putSerializable("result", photos);
                      mIntent.putExtras(mBundle);
  
                      ViewPhotosActivity.this.setResult(Activity.RESULT_OK,
                              mIntent);
                  }
                  ViewPhotosActivity.this.finish();
              }
          });

        RelativeLayout imageContainer = ( RelativeLayout ) this.findViewById(R.id.image_container);
        viewContainer = ( RelativeLayout ) this.findViewById(R.id.view_container);
        bottomBar = (RelativeLayout) this.findViewById(R.id.bottom_bt);
        // The pager is created in code and added at index 0, so it is drawn below the other
        // children of the image container.
        photoPager = new ViewPages(this);
        imageContainer.addView(photoPager, 0);

        textInfo = (TextView) ViewPhotosActivity.this.findViewById(R.id.text_info);
        imgText = (TextView) ViewPhotosActivity.this.findViewById(R.id.img_text);
        // Keeps the page counter drawn above its sibling views.
        viewContainer.bringChildToFront(textInfo);
        descText = (TextView) this.findViewById(R.id.picture_desc_tv);
        // Opens the text editor with the current photo's text and goods id; request code 1 routes
        // the reply to the text branch of onActivityResult.
        bottomBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("text", photos.get(currentIndex).getFailReason());
                intent.putExtra("mgoods_id", photos.get(currentIndex).getGoodsId());
                intent.setClass(ViewPhotosActivity.this,
                        EditImageTextActivity.class);
                intent.putExtra("com", mode);
                startActivityForResult(intent, 1);
            }
        });
        // Must run after textInfo, imgText and descText are found, because initPager calls
        // showFailReason and may set descText.
        initPager();
        // The bottom text bar is made visible only for the first edit marker; all other modes get
        // a black background instead.
        if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图文详情"))
        {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            viewContainer.setBackgroundColor(Color.BLACK);
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        photoPager.clearAnimation();
        photoPager.destroyDrawingCache();
        // Removes the page views from the pager when the activity is destroyed.
        photoPager.removeAllViews();
        // The dialog is dismissed only when it exists and is showing, and the reference is then
        // cleared.
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 编辑模式下按返回键时回传图片列表
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Only the result is set here; the event is passed to super, which handles the back
            // key.
            if (photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图文详情")
                    || photos.get(0).getThumbUrl().equalsIgnoreCase("编辑图片")
                    || photos.get(0).getThumbUrl().equalsIgnoreCase("编辑广告图片"))
            {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("result", photos);
                intent.putExtras(bundle);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
