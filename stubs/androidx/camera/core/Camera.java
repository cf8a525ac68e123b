// Stand-in for CameraX (androidx.camera:camera-core, not served by the registry): a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
