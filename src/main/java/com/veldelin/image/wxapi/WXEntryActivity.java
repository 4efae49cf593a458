/*
 * Handles requests that arrive from WeChat through the ShareSDK handler activity. A get-message
 * request brings up this app's own launch activity, and a show-message request that carries
 * app-extend data shows its extInfo in a short toast.
 */
package com.veldelin.image.wxapi;

import android.content.Intent;
import android.widget.Toast;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage message) {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName()); 
        startActivity(launchIntent);
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage message) {
        // A missing message or any other media type is ignored.
        if( message != null && message.mediaObject != null && message.mediaObject instanceof WXAppExtendObject) { 
            WXAppExtendObject obj = (WXAppExtendObject) message.mediaObject; 
            Toast.makeText(this, obj.extInfo, Toast.LENGTH_SHORT).show();
        }
    }
    
}
