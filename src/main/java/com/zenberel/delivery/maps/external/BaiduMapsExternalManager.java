package com.zenberel.delivery.maps.external;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.zenberel.delivery.R;
import com.zenberel.delivery.maps.Point;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.Log;

import java.util.List;

public class BaiduMapsExternalManager extends BaseExternalMapsManager {
    @Override
    public String getName(Context context) {
        return context.getString(R.string.map_type_baidu);
    }

    @Override
    public void showDirection(Context context, Point from, Point to) {
        Intent intent = new Intent();
        StringBuilder sb = new StringBuilder();
        sb.append("baidumap://map/direction");
        sb.append("?");
        // The origin and destination get the "name:" prefix only when they have an address
        // (else their coordinates follow).
        if (!TextUtils.isEmpty(from.getAddress()))
            sb.append("origin=name:");
        else
            sb.append("origin=");
        sb.append(from.getAddressSmart());
        sb.append("&");
        if (!TextUtils.isEmpty(to.getAddress()))
            sb.append("destination=name:");
        else
            sb.append("destination=");
        sb.append(to.getAddressSmart());
        sb.append("&");
        sb.append("mode=driving");

        intent.setData(Uri.parse(sb.toString()));
        Log.d("Baidu maps intent : " + sb.toString());

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // Both checks must pass, because calling startActivity with no resolvable activity would
        // throw ActivityNotFoundException.
        if (activities != null && activities.size() != 0 && intent.resolveActivity(pm) != null) {
            context.startActivity(intent);
        } else {
            handleAppNotFound(context);
        }
    }

    /**
     * The marker is placed by raw coordinates, while the title takes getAddress rather than
     * getAddressSmart, so the title has no coordinate fallback.
     */
    @Override
    public void showPoint(Context context, Point point) {
        Intent intent = new Intent();
        StringBuilder sb = new StringBuilder();
        sb.append("baidumap://map/marker");
        sb.append("?");
        sb.append("location=");
        sb.append(point.getLat());
        sb.append(",");
        sb.append(point.getLon());
        sb.append("&");
        sb.append("title=");
        sb.append(point.getAddress());
        sb.append("&");
        sb.append("content=makeamarker");
        sb.append("&");
        sb.append("traffic=on");

        intent.setData(Uri.parse(sb.toString()));
        Log.d("Baidu maps intent : " + sb.toString());

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        if (activities != null && activities.size() != 0 && intent.resolveActivity(pm) != null) {
            context.startActivity(intent);
        } else {
            handleAppNotFound(context);
        }
    }

    @Override
    public void handleAppNotFound(Context context) {
        MessageBox.show(R.string.baidu_maps_not_installed_title, R.string.baidu_maps_not_installed);
    }
}
