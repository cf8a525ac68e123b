/*
 * Scales and recompresses a list of local images to JPEG files in the pictures path's
 * qqcg/compressimage directory, on an AsyncTask thread. Each image is decoded once for its size,
 * then again with a sample size that brings it near 720x1280. JPEG quality is then lowered until
 * the data fits 100 KB or quality reaches 10. Output paths are collected in input order and passed
 * to the listener. Inputs starting with http, undecodable images and failed writes are left out,
 * so the list can be shorter than the input.
 */
package com.obnovia.xunxin.biz.qqcg.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.util.DeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageCompressTask extends AsyncTask<List<String>, String, List<String>> {

    private CompressListener listener = null;

    /**
     * The context is not kept.
     */
    public ImageCompressTask(Context context) {

    }

    @Override
    protected List<String> doInBackground(List<String>... arg) {
        List<String> outList = new ArrayList<String>();

        String fileDir = DeviceUtils.getPicturesPath() + File.separator + "qqcg" + File.separator + "compressimage" + File.separator;

        File rootDir = new File(fileDir);
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }

        int imgHMax = 1280; //图片最大高度
        int imgWMax = 720; //图片最大宽度
        int image100Max = 100; //质量压缩的目标大小(KB)


        // Only the first list passed to execute is read.
        for (int i = 0; i < arg[0].size(); i++) {

            //http开头的路径不处理
            if (arg[0].get(i).indexOf("http") == 0) {
                continue;
            }

            String outPic;

            BitmapFactory.Options newOpts = new BitmapFactory.Options(); //相当于一个bitmap的管理对象

            //只对图片进行解析，而并不会返回真正的Bitmap对象
            newOpts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the returned bitmap is null and only outWidth and
            // outHeight are filled.
            Bitmap bitmap = BitmapFactory.decodeFile(arg[0].get(i), newOpts);

            newOpts.inJustDecodeBounds = false; //取得图片
            int w = newOpts.outWidth;
            int h = newOpts.outHeight;

            float hh = imgHMax;
            float ww = imgWMax;

            float scale = 1;

            // An image within both limits keeps scale 1 and is decoded at full size.
            if (w > imgWMax || h > imgHMax) {            //缩放


                // Equal ratios take the height branch. For example, 1440x2560 gives 2 and 2, so
                // the scale is 2.
                if (w / ww > h / hh) {                    //按照宽度缩放
                    scale = w / ww;
                } else {            //按照高度缩放
                    scale = h / hh; //高不一定能保证在规定范围内
                }
            }

            // The scale is rounded up to an int. 3000x2000 gives 4.17 against 1.56, so the sample
            // size is 5. 1000x1000 gives 1.39, so the sample size is 2.
            newOpts.inSampleSize = (int) Math.ceil(scale); //来对图片进行缩小

            bitmap = BitmapFactory.decodeFile(arg[0].get(i), newOpts); //bitmap已经是缩放过的图了
            if (bitmap == null) {
                continue;
            }

            //输出路径
            String[] fileName = arg[0].get(i).split("/");
            // The output name is cps plus the last segment after '/', so a/b/c.jpg becomes
            // cpsc.jpg in fileDir.
            outPic = fileDir + "cps" + fileName[fileName.length - 1];

            //压缩好比例大小后再进行质量压缩，进行质量压缩的原因：如果我们因为上面的比例压缩后还是很大，那么质量压缩就可以压缩图片，可以压缩100K左右
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

            int baosi = 100; //JPEG,100%“品质”保存；
            // Integer division makes the loop run only while the data is at least 103424 bytes. It
            // tries qualities 100, 95, ... down to 10 and stops after the pass at 10, even if the
            // data is still larger.
            while (baos.toByteArray().length / 1024 > image100Max) {    //循环判断如果压缩后图片是否大于100kb,大于继续压缩

                baos.reset();//重置baos即清空baos
                bitmap.compress(Bitmap.CompressFormat.JPEG, baosi, baos);//这里压缩baosi%，把压缩后的数据存放到baos中
                baosi -= 5;//每次都减少5

                if (baosi < 10) {
                    break;
                }
            }

            File f = new File(outPic);
            try (FileOutputStream fos = new FileOutputStream(f)) {
                baos.writeTo(fos);

                // A path is added only after its file was written without an exception.
                outList.add(outPic);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outList;
    }

    public void setListener(CompressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        super.onPostExecute(result);
        if (listener != null) {
            if (result == null) {
                listener.onFailed();
            } else {
                listener.onCompleted(result);
            }
        }
    }

    public interface CompressListener {

        public void onFailed();

        public void onCompleted(List<String> list);
    }

}
