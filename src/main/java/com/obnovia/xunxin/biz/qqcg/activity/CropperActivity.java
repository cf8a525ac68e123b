/*
 * Lets the user crop and rotate an image file and writes the result as a JPEG. onCreate reads the
 * source path, output path, aspect ratio and crop mode from the intent extras and finishes at once
 * when the extras or the source path are missing. Otherwise it loads the source into the crop
 * view. The "完成" button saves the crop to the output path and returns that path under "output"
 * with RESULT_OK. Leaving through the title back button or the back key deletes both the source
 * and output files.
 */
package com.obnovia.xunxin.biz.qqcg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.util.ImageCompressor;
import app.util.MediaUtils;

import com.obnovia.lib.cropper.CropImageView;
import com.obnovia.xunxin.biz.qqcg.R;
import com.obnovia.xunxin.biz.qqcg.view.BaseActivity2;
import com.obnovia.xunxin.biz.qqcg.view.TitleBar2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropperActivity extends BaseActivity2 {
    private CropImageView cropView;
    private Bitmap croppedBitmap;
    private LinearLayout freeRatioLayout,fixedRatioLayout,rotateLayout;
    /**
     * -1 means no ratio was supplied; the requested ratio is used only when both are set.
     */
    private int aspectX=-1,aspectY=-1;
    private String outputPath="",sourcePath ="";
    /**
     * Whether the crop frame keeps a fixed aspect ratio when the screen opens.
     */
    private boolean isCrop=true;

    private void setupTitleBar(String title){
        TitleBar2 titleBar = getTitleBar();
        titleBar.setTitle(title, Color.rgb(255, 255, 255));
        titleBar.setLeftButton(R.drawable.back_btn, new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling deletes both files, so the caller's source image is removed as well.
                ImageCompressor.deleteFile(sourcePath);
                ImageCompressor.deleteFile(outputPath);
                finish();
            }
        });
        titleBar.setRightButton("完成", new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    croppedBitmap = cropView.getCroppedImage();
                    // A null crop ends the screen without setting a result, so the caller receives
                    // it as cancelled.
                    if (croppedBitmap == null) {
                        Toast.makeText(getApplicationContext(), "截图失败，请重新操作！", Toast.LENGTH_SHORT).show();
                    } else {
                        saveBitmap(croppedBitmap, outputPath);
                        Intent intent = new Intent();
                        intent.putExtra("output", outputPath);
                        setResult(RESULT_OK,intent);
                    }
                    finish();
                } catch(Exception e) {
                    Toast.makeText(getApplicationContext(), "截图失败，请重新操作！", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Writes at JPEG quality 100 and replaces any earlier file content. An IOException is logged
     * and rethrown unchecked so that the "完成" handler can report it.
     */
    public void saveBitmap(Bitmap bmp, String file){
        File bitmapFile = new File(file);
        FileOutputStream fos = null;
        try {
            bitmapFile.createNewFile();
            fos = new FileOutputStream(bitmapFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closes the stream when the try block failed before reaching its own close.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = this.getIntent().getExtras();
        if(extras == null){
            finish();
            return;
        }
        setContentView(R.layout.cropper_activity);
        // The title is the "title" extra, default "图片", followed by "裁剪".
        setupTitleBar(extras.getString("title", "图片") + "裁剪");
        sourcePath = extras.getString("path", "");
        if(TextUtils.isEmpty(sourcePath)){
            finish();
            return;
        }
        outputPath = extras.getString("output", "");
        if(TextUtils.isEmpty(outputPath)){
            // Without an "output" extra, the result goes to a new photo file from
            // MediaUtils.createPhotoFile.
            outputPath = MediaUtils.createPhotoFile("qqcg").getAbsolutePath();
        }
        aspectX = extras.getInt("aspectX", -1);
        aspectY = extras.getInt("aspectY", -1);
        // Any "crop" value other than the string "true" turns the fixed ratio off.
        isCrop = extras.getString("crop", "true").equals("true");
        cropView = (CropImageView) findViewById(R.id.CropImageView);
        freeRatioLayout = (LinearLayout) findViewById(R.id.ll1);
        fixedRatioLayout = (LinearLayout) findViewById(R.id.ll2);
        rotateLayout = (LinearLayout) findViewById(R.id.ll3);

        try {
            // An unreadable file makes decodeFile return null rather than throw; the catch
            // finishes the screen only when an exception is raised.
            Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
            cropView.setImageBitmap(bitmap);
        } catch(Exception e) {
            finish();
            e.printStackTrace();
        }

        // With both values set, e.g. 16 and 9, the frame uses 16:9 and the "crop" extra decides
        // whether it stays fixed. If either is missing, the ratio falls back to 1:1 and is left
        // free.
        if(aspectX != -1 && aspectY != -1){
            cropView.setAspectRatio(aspectX, aspectY);
        }else{
            isCrop = false;
            cropView.setAspectRatio(1, 1);
        }
        cropView.setFixedAspectRatio(isCrop);

        rotateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Each tap turns the image a further 90 degrees.
                    cropView.rotateImage(90);
                }catch(Exception e){
                    Toast.makeText(CropperActivity.this, "该图片无法旋转", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });

        freeRatioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cropView.setFixedAspectRatio(false);
            }
        });

        fixedRatioLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	cropView.setFixedAspectRatio(true);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ImageCompressor.deleteFile(sourcePath);
            ImageCompressor.deleteFile(outputPath);
        }
        // Returns the default handling after the deletion, so the key still closes the screen as
        // usual.
        return super.onKeyDown(keyCode, event);
    }
}
