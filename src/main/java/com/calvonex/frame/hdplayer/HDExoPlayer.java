/*
 * Lets screens drive the media service through static calls. bindToService both starts and binds
 * the service, and every control or query then goes through the static mService binder. Nothing in
 * this class assigns mService, so all calls stay inert until another class stores the bound binder
 * there. Controls log a RemoteException and carry on, and queries turn it into the same fallback
 * as "not bound". A ServiceToken keeps what unbindFromService needs to release that one binding.
 */
package com.calvonex.frame.hdplayer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;
import android.util.Log;

import com.calvonex.frame.hdplayer.model.MusicTrack;

/**
 * Static access to MusicService for the screens. Every call is a no-op (or answers false, -1 or 0)
 * while no service is bound.
 */
public class HDExoPlayer {
    private static final String TAG = "HDExoPlayer";

    /**
     * This field is public and never set in this class. It stays null, and every method below
     * falls back, until something outside stores the connected binder here.
     */
    public static IMediaService mService = null;

    /**
     * Pairs the wrapper context that made the binding with its connection, because unbindService
     * has to be called with that same connection.
     */
    public static final class ServiceToken {
        final ContextWrapper mWrappedContext;
        final ServiceConnection mConnection;

        ServiceToken(ContextWrapper context, ServiceConnection connection) {
            mWrappedContext = context;
            mConnection = connection;
        }
    }

    /**
     * Starts MusicService (so it outlives the screens) and binds it; returns null if binding failed.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        ContextWrapper contextWrapper = new ContextWrapper(context);
        Intent intent = new Intent(contextWrapper, MusicService.class);
        // The service is started as well as bound, so it keeps running after the last unbind. This
        // class never stops it.
        contextWrapper.startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not running yet. A false result means the
        // system refused the binding, and the caller gets null instead of a token.
        if (contextWrapper.bindService(intent, callback, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(contextWrapper, callback);
        }
        Log.e(TAG, "Failed to bind to MusicService");
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        // A null token, as returned by a failed bind, is simply ignored.
        if (token != null) {
            token.mWrappedContext.unbindService(token.mConnection);
        }
    }

    public static void prepare(MusicTrack track, boolean autoPlay) {
        try {
            if (mService != null) mService.prepare(track, autoPlay);
        } catch (RemoteException e) {
            Log.e(TAG, "prepare", e);
        }
    }

    public static void play() {
        try {
            if (mService != null) mService.play();
        } catch (RemoteException e) {
            Log.e(TAG, "play", e);
        }
    }

    public static void pause() {
        try {
            if (mService != null) mService.pause();
        } catch (RemoteException e) {
            Log.e(TAG, "pause", e);
        }
    }

    public static boolean isPlaying() {
        try {
            // The && short-circuits, so no remote call is made while unbound.
            return mService != null && mService.isPlaying();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static boolean isComplete() {
        try {
            return mService != null && mService.isComplete();
        } catch (RemoteException e) {
            return false;
        }
    }

    public static int getCurrentTrackId() {
        try {
            // When the service is unbound and when the remote call fails, the result is the same
            // -1. Callers cannot tell the two cases apart.
            return mService == null ? -1 : mService.getCurrentTrackId();
        } catch (RemoteException e) {
            return -1;
        }
    }

    public static long getPosition() {
        try {
            return mService == null ? 0 : mService.position();
        } catch (RemoteException e) {
            return 0;
        }
    }

    public static long getDuration() {
        try {
            return mService == null ? 0 : mService.duration();
        } catch (RemoteException e) {
            return 0;
        }
    }
}
