// Stand-in of the WebRTC engine (livekit.org.webrtc) for tests and runs under Robolectric; it carries no media.
// The cameras are the ones the device's camera service lists; a device that lists none is given one back
// camera "0" and one front camera "1".
package livekit.org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import java.util.LinkedHashMap;
import java.util.Map;

public class Camera2Enumerator {
    private final Map<String, Integer> facing = new LinkedHashMap<>();

    public Camera2Enumerator(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String name : manager.getCameraIdList()) {
                Integer lens = manager.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING);
                facing.put(name, lens == null ? CameraCharacteristics.LENS_FACING_EXTERNAL : lens);
            }
        } catch (Exception e) {
            // A failing camera service also ends in the two made-up cameras; WebRTC's enumerator
            // then lists none.
            facing.clear();
        }
        if (facing.isEmpty()) {
            facing.put("0", CameraCharacteristics.LENS_FACING_BACK);
            facing.put("1", CameraCharacteristics.LENS_FACING_FRONT);
        }
    }

    public String[] getDeviceNames() {
        return facing.keySet().toArray(new String[0]);
    }

    public boolean isFrontFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing.get(deviceName));
    }

    public boolean isBackFacing(String deviceName) {
        return Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing.get(deviceName));
    }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown name gives null here; in WebRTC the capturer for such a name throws when it
        // is built.
        if (!facing.containsKey(deviceName)) return null;
        return new Camera(deviceName, eventsHandler);
    }

    private static final class Camera extends BlankCapturer implements CameraVideoCapturer {
        private final String name;
        private final CameraEventsHandler events;

        Camera(String name, CameraEventsHandler events) {
            this.name = name;
            this.events = events;
        }

        @Override void opening() { if (events != null) events.onCameraOpening(name); }

        @Override void firstFrame() { if (events != null) events.onFirstFrameAvailable(); }

        @Override void closed() { if (events != null) events.onCameraClosed(); }
    }
}
