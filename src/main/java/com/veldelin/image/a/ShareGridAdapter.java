/*
 * Fills a share grid with targets that may be Platform or CustomShare objects. Each cell shows a
 * logo found by the target's name and a label from ImageTools.
 */
package com.veldelin.image.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.CustomShare;

import com.veldelin.image.R;
import com.veldelin.image.util.ImageTools;

import java.util.List;

public class ShareGridAdapter extends ArrayAdapter<Object> {
    private LayoutInflater inflater;

    public ShareGridAdapter(Context context, List<Object> platforms) {
        super(context, 0, platforms);
        inflater = LayoutInflater.from(context);
    }

    /**
     * A target named "Wechat" looks up the drawable "logo_wechat". A null or other object gives 0,
     * and getIdentifier also returns 0 when no such drawable exists.
     */
    private int getLogoResId(Object o) {
        int resId = 0;
        if (o != null) {
            String pname = null;
            if (o instanceof Platform) {
                pname = ((Platform) o).getName();
            } else if (o instanceof CustomShare) {
                pname = ((CustomShare) o).getName();
            }
            if(pname != null) {
                resId = getContext().getResources().getIdentifier("logo_" + pname.toLowerCase(), "drawable", getContext().getPackageName());
            }
        }
        return resId;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        Object platform = getItem(position);
        if (convertView == null) {
            // A recycled cell is reused, and both the logo and the label are reset for every
            // position.
            convertView = inflater.inflate(R.layout.share_grid_item, container, false);
        }
        ImageView img_weibo_logo = (ImageView) convertView.findViewById(R.id.image_logo);
        TextView text_weibo_name = (TextView) convertView.findViewById(R.id.text_weibo_name);

        img_weibo_logo.setImageResource(getLogoResId(platform));
        text_weibo_name.setText(ImageTools.getPlatformLabel(getContext(), platform));
        return convertView;
    }
}
