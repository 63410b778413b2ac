// Stand-in for the messaging engine (native library and server): its new-call callback hub.
package us.zoom.proguard;

import java.util.ArrayList;
import java.util.List;

public class NewCallGenerateListenerMgr {
    private static final NewCallGenerateListenerMgr INSTANCE = new NewCallGenerateListenerMgr();
    private final List<ICallGenerateListener> listeners = new ArrayList<>();

    public static NewCallGenerateListenerMgr getInstance() {
        return INSTANCE;
    }

    public void addListener(ICallGenerateListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(ICallGenerateListener l) {
        listeners.remove(l);
    }

    public void fireNewCallGenerate(String callId, int participantCount) {
        for (ICallGenerateListener l : new ArrayList<>(listeners)) {
            l.OnNewCallGenerate(callId, participantCount);
        }
    }
}
