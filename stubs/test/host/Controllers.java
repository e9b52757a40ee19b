/*
 * Stand-in for the controllers as the native core's interaction layer reports them (the device
 * side of NVRInteractionManager's natives): the SDK is enabled for a live service, the device
 * list is what is connected here, and each controller's pose is the one last given to it.
 */
package host;

import com.brisato.interaction.NVRActionDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "com.brisato.interaction.NVRInteractionManager", isInAndroidSdk = false)
public class Controllers {
    public static final List<NVRActionDevice> devices = new ArrayList<>();
    public static final float[][] poses = new float[5][7];

    @Implementation
    protected boolean isInteractionSDKEnabled(long servicePtr) {
        return servicePtr != 0;
    }

    @Implementation
    protected List<NVRActionDevice> getDeviceList(long servicePtr) {
        return new ArrayList<>(devices);
    }

    @Implementation
    protected void getControllerPose(long servicePtr, int handType, float[] pose) {
        System.arraycopy(poses[handType], 0, pose, 0, pose.length);
    }
}
