package com.mivorio.dev793883.app897880;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again, interval milliseconds apart, to make a view blink. The owner
 * starts it by posting task through handler and setting running, and stops it by removing task
 * and clearing running. task posts itself again only while running is set.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;
    boolean running = false;

    Blinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();

                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
