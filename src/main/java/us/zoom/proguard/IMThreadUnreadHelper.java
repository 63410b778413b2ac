/*
 * Links thread-unread tracking of one session to the IM messenger and answers a call-status
 * refresh by rebinding every row of the thread list.
 */
package us.zoom.proguard;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrozo.videobox.util.ThreadUnreadHelper;
import com.belrozo.videobox.view.mm.MMThreadsRecyclerView;

/** Thread unread state of an IM session; a new call redraws the session's message list. */
public class IMThreadUnreadHelper extends ThreadUnreadHelper {
    private final MMThreadsRecyclerView list;
    private final Fragment host;

    public IMThreadUnreadHelper(String sessionId, MMThreadsRecyclerView list, Fragment host) {
        super(sessionId, IMMessengerInst.getInstance());
        this.list = list;
        this.host = host;
    }

    @Override
    public void refreshCallStatus() {
        RecyclerView.Adapter<?> adapter = list == null ? null : list.getAdapter();
        // The redraw is skipped once the host fragment is no longer added or the list has no
        // adapter; host must be non-null.
        if (host.isAdded() && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
