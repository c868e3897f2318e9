// Stand-in for the location SDK (com.amap.api.location): delivers one fix read from the system properties amap.latitude, amap.longitude and amap.city.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private Runnable pending;

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        stopLocation();
        final AMapLocation fix = readFix();
        pending = new Runnable() {
            @Override
            public void run() {
                if (pending != this) {
                    return;
                }
                pending = null;
                if (listener != null) {
                    listener.onLocationChanged(fix);
                }
            }
        };
        handler.post(pending);
    }

    public void stopLocation() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    private static AMapLocation readFix() {
        try {
            String lat = System.getProperty("amap.latitude");
            String lng = System.getProperty("amap.longitude");
            if (lat != null && lng != null) {
                AMapLocation fix = new AMapLocation(0, "", System.getProperty("amap.city", ""));
                fix.setLatitude(Double.parseDouble(lat.trim()));
                fix.setLongitude(Double.parseDouble(lng.trim()));
                fix.setAccuracy(30f);
                fix.setTime(System.currentTimeMillis());
                return fix;
            }
        } catch (NumberFormatException ignored) {
            // not a usable fix
        }
        AMapLocation none = new AMapLocation(12, "no location fix", "");
        none.setTime(System.currentTimeMillis());
        return none;
    }
}
