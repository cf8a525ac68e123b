// Stand-in for CameraX (androidx.camera:camera-lifecycle, not served): binds use cases to a lifecycle.
// There is no camera device behind it: binding succeeds and gives a camera whose torch can be switched.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<UseCase> bound = new ArrayList<>();
    private boolean torch;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        bound.addAll(Arrays.asList(useCases));
        final CameraControl control = new CameraControl() {
            @Override
            public ListenableFuture<Void> enableTorch(boolean on) {
                torch = on;
                return Futures.immediateFuture(null);
            }
        };
        return new Camera() {
            @Override
            public CameraControl getCameraControl() {
                return control;
            }
        };
    }

    public boolean isBound(UseCase useCase) {
        return bound.contains(useCase);
    }

    public void unbindAll() {
        bound.clear();
    }

    public boolean isTorchOn() {
        return torch;
    }
}
