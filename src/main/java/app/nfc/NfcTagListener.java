package app.nfc;

import app.camera.CameraSurfaceHandler;
import app.delegate.TaskDispatcher;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.util.concurrent.ExecutorService;

public final class NfcTagListener implements NfcAdapter.ReaderCallback {
        public final TaskDispatcher host;

        public NfcTagListener(TaskDispatcher host) {
            this.host = host;
            }

        /**
         * Called once per discovered tag on an NFC thread. The casts throw ClassCastException if
         * host holds other types.
         */
        @Override public final void onTagDiscovered(Tag tag) {
            TaskDispatcher h = host;

            ((CameraSurfaceHandler) h.primary)
            .handle(new DisguisedSms(tag, (ExecutorService) h.secondary));
            }
}
