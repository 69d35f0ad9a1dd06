package host;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the system's service manager, with PhoneContext: a service that stops itself is
 * destroyed.
 */
@Implements(Service.class)
public class StoppingService extends ShadowService {
    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        super.stopSelf();
        PhoneContext.stop(service);
    }

}
