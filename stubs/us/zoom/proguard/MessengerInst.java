// Stand-in for the messaging engine (native library and server): a messenger instance.
package us.zoom.proguard;

import com.belrozo.videobox.ptapp.mm.ZoomMessenger;

public abstract class MessengerInst {
    /** The messenger, or null when there is none. */
    public abstract ZoomMessenger getZoomMessenger();

    public boolean hasZoomMessenger() {
        return getZoomMessenger() != null;
    }

    public boolean isFileTransferDisabled() {
        ZoomMessenger m = getZoomMessenger();
        return m == null || m.fileTransferDisabled;
    }
}
