/*
 * Routes a Material slider's value changes to one of three activities chosen by kind: 0 for
 * drawing, 1 for music, anything else for QR exchange. kind must match the activity passed in,
 * since each branch casts target and a mismatch throws ClassCastException.
 */
package nl.norlavo.wisp.ui;

import app.media.SongPlayer2;

public final class ProgressDispatcher implements com.google.android.material.slider.Slider.OnChangeListener {


    public final int kind;
    public final BaseWispActivity target;

    public ProgressDispatcher(BaseWispActivity activity, int id) {
        kind = id;
        target = activity;        
    }

    public void dispatchProgress(float value, boolean isUser) {
        switch(kind){
            case 0:
            DrawingActivity drawActivity = (DrawingActivity)target;
                // Only user drags count, and only once photo pixels exist; the value is stored
                // before simplifyDrawing runs.
                if (isUser) {
                    if (drawActivity.viewModel.photoPixels != null) {                   
                        drawActivity.viewModel.sliderValue = value;
                        drawActivity.simplifyDrawing();
                    }
                }

            break;

            case 1: 
            MusicActivity musicAct = (MusicActivity)target;
                if (isUser) {
                int duration = SongPlayer2.INSTANCE.getTimes()[1];
                if (!musicAct.isCurrentSongPlaying() || duration <= 0) return;
                // The slider is read on a 0 to 1000 scale: 250 on a duration of 180000 gives
                // 45000; only the time label changes, with no seek.
                int newCease = Math.round(value / 1000f * duration);
                musicAct.songTime.setText(
                    MusicActivity.formatTime(newCease) + " / " + MusicActivity.formatTime(duration)
                );
            }
      
            break;

            default:
            QrExchangeActivity qrActivity = (QrExchangeActivity)target;
            // This branch runs for programmatic changes too; brightness is applied as bright only
            // when state is 3 or 5.
            qrActivity.screenBrightness = value;
            int state = qrActivity.state;

            boolean isBright = (state == 3 || state == 5);
            qrActivity.applyBrightness(isBright);

            break;
        }
    }

    @Override
    public void onValueChange(com.google.android.material.slider.Slider slider, float value, boolean fromUser) {
        dispatchProgress(value, fromUser);
    }
}
