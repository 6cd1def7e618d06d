package com.britedor.nme;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the media engine's video view provider (its Java part and native camera and
 * renderer are not in the project): the local preview and the remote picture are plain views.
 */
public class VideoController {
    private static VideoController singleton;

    public static synchronized VideoController getSingleton() {
        if (singleton == null) {
            singleton = new VideoController();
        }
        return singleton;
    }

    public View createLocalView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.DKGRAY);
        return view;
    }

    public View createRemoteView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(Color.BLACK);
        return view;
    }

    public boolean pauseCamera() {
        return true;
    }

    public boolean resumeCamera() {
        return true;
    }
}
