package com.valdelia.android.view;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per app that can open a link: the app's icon and name. getItem gives the app's
 * ResolveInfo.
 */
public class BrowserAdapter extends ArrayAdapter<ResolveInfo> {

    private final PackageManager packageManager;
    private final int iconSize;

    public BrowserAdapter(Context context, List<ResolveInfo> resolveInfos) {
        super(context, android.R.layout.simple_list_item_1, resolveInfos);
        packageManager = context.getPackageManager();
        iconSize = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ResolveInfo info = getItem(position);
        view.setText(info.loadLabel(packageManager));
        Drawable icon = info.loadIcon(packageManager);
        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        view.setCompoundDrawables(icon, null, null, null);
        view.setCompoundDrawablePadding(iconSize / 3);
        return view;
    }
}
