/*
 * Base activity that binds the audio playback service when it is created and unbinds it when it is
 * destroyed. The connected service interface is stored in the static HDExoPlayer.mService, so
 * other code reaches playback through that field.
 */
package com.calvonex.frame.hdplayer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

/**
 * 绑定服务，启动音频播放服务(可封装为父类调用)
 */
public class BasePlayerActivity extends AppCompatActivity implements ServiceConnection {
    /**
     * Token returned by the bind call; it is kept so onDestroy can unbind with it.
     */
    private HDExoPlayer.ServiceToken mToken;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //绑定音频服务
        mToken = HDExoPlayer.bindToService(this, this);
    }


    /**
     * The raw binder is wrapped as an IMediaService proxy and published through the static field.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        //服务连接
        HDExoPlayer.mService = IMediaService.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The field is cleared so callers stop using a dead service.
        HDExoPlayer.mService = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The token is nulled after unbinding, so a second call to onDestroy does not unbind
        // twice.
        if (mToken != null) {
            HDExoPlayer.unbindFromService(mToken);//解绑服务
            mToken = null;
        }

    }
}
