package com.alralia.activity.QR;

import java.util.TimerTask;

class RestartTimerTask extends TimerTask {
    final ProgressTickTask tick;

    RestartTimerTask(ProgressTickTask tick) {
        this.tick = tick;
    }

    @Override
    public void run() {
        // Starts a fresh cycle with the same length and tick, one second after the previous cycle
        // ended.
        tick.owner.runOnUiThread(() -> tick.owner.scheduleRefresh(tick.seconds, tick.periodMillis));
    }
}
