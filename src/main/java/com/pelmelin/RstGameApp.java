package com.pelmelin;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: gives the connector its context, keeps the one connector every screen shares,
 * and sets up the image loader before any screen shows.
 */
public class RstGameApp extends Application {
    private RstGameServerConnector connector;

    @Override
    public void onCreate() {
        super.onCreate();
        RstGameServerConnector.mCONTEXT = this;
        connector = RstGameServerConnector.getDefault();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public RstGameServerConnector getConnector() {
        return connector;
    }
}
