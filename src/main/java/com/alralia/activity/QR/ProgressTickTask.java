/*
 * Advances the auto-refresh progress bar of a QRCodeUnico screen on each timer tick. Once the bar
 * is full, it redraws the code on the UI thread, stops the owner's timer and empties the bar. A
 * RestartTimerTask then starts a new cycle one second later.
 */
package com.alralia.activity.QR;

import java.util.Timer;
import java.util.TimerTask;

class ProgressTickTask extends TimerTask {
    final QRCodeUnico owner;
    final int seconds;
    final long periodMillis;
    // The exact progress: the bar keeps only whole numbers.
    double progress;

    ProgressTickTask(QRCodeUnico owner, int seconds, long periodMillis) {
        this.owner = owner;
        this.seconds = seconds;
        this.periodMillis = periodMillis;
        this.progress = owner.progressIndicator.getProgress();
    }

    @Override
    public void run() {
        // The check comes before the step, so the tick that brings the bar to 100 only draws it.
        // At 10 s and 250 ms the first tick runs at 0 ms, the 40th (at 9750 ms) reaches 100, and
        // the 41st (at 10000 ms) redraws.
        if (progress >= 100) {
            owner.runOnUiThread(owner::updateQrCode);
            owner.timer.cancel();
            owner.timer.purge();
            owner.progressIndicator.setProgressCompat(0, true);
            // A new Timer is needed because the owner's timer was just cancelled and cannot take
            // new tasks.
            new Timer().schedule(new RestartTimerTask(this), 1000);
        } else {
            // The step is 100 / (seconds*1000 / period): at 10 s and 250 ms, 40 ticks of 2.5.
            progress += (100d / ((seconds * 1000d) / periodMillis));
            owner.progressIndicator.setProgressCompat((int) progress, true);
        }
    }
}
