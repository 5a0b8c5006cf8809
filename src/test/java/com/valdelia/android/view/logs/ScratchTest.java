package com.valdelia.android.view.logs;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;
import com.valdelia.android.R;
import com.valdelia.android.util.DebugLog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest extends LogsTestSupport {
    @Test
    public void explore() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        signedInHome();
        ShadowLog.stream = System.out;
        DebugLog.enableLogging(true);
        main.findViewById(R.id.qssLayout).performClick();
        ShadowActivity.IntentForResult started = leaveHome();
        UpdateDutyStatusActivity qss = open(UpdateDutyStatusActivity.class, started.intent);
        System.out.println("XX icon vis " + qss.findViewById(R.id.location).findViewById(R.id.icon).getVisibility());
        qss.findViewById(R.id.location).findViewById(R.id.icon).performClick();
        settle();
        System.out.println("XX dialog " + qss.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment"));
        android.location.Address joliet = new android.location.Address(java.util.Locale.US);
        joliet.setLocality("Joliet"); joliet.setAdminArea("Illinois"); joliet.setLatitude(41.525); joliet.setLongitude(-88.0817);
        shadowOf(new android.location.Geocoder(context)).setFromLocation(java.util.Collections.singletonList(joliet));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.525); fix.setLongitude(-88.0817); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        try { waitFor("loc", () -> qss.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment") == null); } catch (Throwable t) { System.out.println("XX " + t); }
        System.out.println("XX dialog after " + qss.getSupportFragmentManager().findFragmentByTag("location_dialog_fragment"));
        TextView loc = (TextView) ((android.view.ViewGroup) qss.findViewById(R.id.location)).findFocus(); loc = qss.locationView;
        System.out.println("XX loc " + (loc == null ? null : loc.getText()));
    }
}
