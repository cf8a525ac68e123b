/*
 * Scans QR codes with the back camera until a requested number of distinct codes has been
 * collected, then returns them to the calling activity. onCreate reads the target from the
 * "que_num" extra, sets up the result list, the torch button, a single-thread executor and an ML
 * Kit scanner limited to QR codes, then starts the camera if CAMERA permission is held, or
 * requests it with code 10. startCamera binds a preview and an ImageAnalysis whose BarcodeAnalyzer
 * passes each frame to the scanner. New codes are added to scannedCodes and to the list, and
 * reaching the target or tapping done calls returnResult.
 */
package com.obnovia.stocktake.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.util.Size;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AndroidUtil;
import app.util.StringUtils2;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.obnovia.stocktake.R;
import com.obnovia.stocktake.IdResources;
import com.obnovia.stocktake.adapter.TextListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraQrScanne extends AppCompatActivity {

    private PreviewView previewView;
    private RecyclerView qrCodeRecyclerView;
    private TextView countTextView;
    private BarcodeScanner barcodeScanner;
    private TextListAdapter resultAdapter;
    /**
     * The HashSet drops repeat reads of the same code, so the count is of distinct values.
     * returnResult copies the set, so the returned order follows the set, not the scan order.
     */
    private Set<String> scannedCodes = new HashSet<>();
    /**
     * Read as a double defaulting to 0 and compared directly with the set size. With 0, the size
     * check in analyze never accepts a code, so only the done button ends the screen.
     */
    private double targetCount;
    private ExecutorService cameraExecutor;
    private Camera camera; // 相机实例，用于控制闪光灯
    private ImageView lightButton;
    /**
     * Tracks the torch locally; it changes only when a camera is bound.
     */
    private boolean torchOn = false; // 默认状态为关

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_qr_scanner);

        countTextView = (TextView) this.findViewById(IdResources.title_toast_tv);

        targetCount = getIntent().getDoubleExtra("que_num", 0);
        countTextView.setText("需要扫描" + AndroidUtil.formatDouble(targetCount) + "个码");

        TextView doneBt = (TextView) this.findViewById(IdResources.done_tv);
        doneBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        // 初始化闪光灯按钮
        LinearLayout kaidengBt = (LinearLayout) this.findViewById(IdResources.kaideng_ll);
        lightButton = (ImageView) this.findViewById(IdResources.btn_light);

        kaidengBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 切换闪光灯状态
                if (camera != null) {
                    // camera is null until binding completes, so earlier taps change neither the
                    // torch nor the icon.
                    CameraControl cameraControl = camera.getCameraControl();
                    if (torchOn) {
                        lightButton.setImageResource(R.drawable.light_close);
                        cameraControl.enableTorch(false); // 关闭闪光灯
                        torchOn = false;
                    } else {
                        lightButton.setImageResource(R.drawable.light_open);
                        torchOn = true;
                        cameraControl.enableTorch(true); // 打开闪光灯
                    }
                }
            }
        });

        previewView = findViewById(IdResources.previewView);
        qrCodeRecyclerView = findViewById(IdResources.qrCodeRecyclerView);

        // Camera executor
        cameraExecutor = Executors.newSingleThreadExecutor();

        // Barcode scanner options
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE) // 设置只识别二维码
                .build();
        barcodeScanner = BarcodeScanning.getClient(options);

        // Recycler view setup
        resultAdapter = new TextListAdapter(new ArrayList<>());
        qrCodeRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        qrCodeRecyclerView.setAdapter(resultAdapter);

        // Check camera permissions
        if (hasCameraPermission()) {
            startCamera();
        } else {
            // Request code 10 must match the check in onRequestPermissionsResult, which starts the
            // camera once permission is granted.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 10);
        }

    }

    private void returnResult() {
        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();
        // The codes go back as a String ArrayList under "result", with RESULT_OK, and the screen
        // finishes.
        bundle.putStringArrayList("result", new ArrayList<>(scannedCodes));
        resultIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }


    /**
     * Returns true only when every entry in REQUIRED_PERMISSIONS is granted.
     */
    private boolean hasCameraPermission() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void startCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(this);

        // The listener runs on the main executor, because CameraX binds use cases to the lifecycle
        // on the main thread.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                ImageAnalysis.Builder imageAnalysisBuilder = new ImageAnalysis.Builder();
                // CameraX treats 1280x720 as a target and picks a supported size close to it.
                imageAnalysisBuilder.setTargetResolution(new Size(1280, 720));
                // Frames that arrive while one is being analysed are dropped, so the analyzer
                // always gets the newest frame.
                imageAnalysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
                ImageAnalysis imageAnalysis = imageAnalysisBuilder.build();

                imageAnalysis.setAnalyzer(cameraExecutor, new BarcodeAnalyzer());

                CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;

                // Unbinding first means the bind below starts with no earlier use cases attached.
                cameraProvider.unbindAll();

                // 绑定相机并初始化
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);

            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Runs on cameraExecutor for each frame and hands it to the ML Kit scanner asynchronously; the
     * frame stays open until the scan task completes.
     */
    private class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
        @Override
        public void analyze(ImageProxy imageProxy) {
            try {
                @SuppressLint("UnsafeOptInUsageError") Image mediaImage = imageProxy.getImage();
                // Passing the rotation lets the scanner read the frame upright, whatever the
                // device orientation.
                InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());

                barcodeScanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            if (!barcodes.isEmpty()) {
                                for (Barcode barcode : barcodes) {
                                    // Once the target is reached, later codes are ignored,
                                    // including further codes from the same frame.
                                    if (scannedCodes.size() < targetCount) {
                                        String rawValue = barcode.getRawValue();

                                        // 防伪码链接只取其中的 code 参数
                                        if (rawValue != null && rawValue.contains("c=AntiFake") && rawValue.contains("&code=")) {
                                            // Only the "code" query parameter is kept from
                                            // anti-counterfeit links; if that lookup gives null,
                                            // the next check skips the value.
                                            rawValue = StringUtils2.parseQuery(rawValue).get("code");
                                        }

                                        // add() returns false for a code already held, so each
                                        // distinct code is listed and counted only once.
                                        if (rawValue != null && scannedCodes.add(rawValue)) {
                                            String code = rawValue;
                                            runOnUiThread(() -> {
                                                resultAdapter.addItem(code);
                                                // For a target of 3, the third distinct code fills
                                                // the count, updates the title and returns the
                                                // result straight away.
                                                if (scannedCodes.size() == targetCount) {
                                                    countTextView.setText("已经扫满所需数量");
                                                    returnResult();
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        })
                        .addOnFailureListener(Throwable::printStackTrace)
                        .addOnCompleteListener(task -> imageProxy.close());
            } catch (Exception e) {
                e.printStackTrace();
                // If building or submitting the image throws, the task listeners are never
                // attached, so the frame is closed here instead.
                imageProxy.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the analysis thread and the barcode scanner created in onCreate.
        cameraExecutor.shutdown();
        barcodeScanner.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes are left to the superclass. If permission is denied, the screen ends
        // without setting a result.
        if (requestCode == 10) {
            if (hasCameraPermission()) {
                startCamera();
            } else {
                Toast.makeText(this, "权限被拒绝，无法使用相机", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
