// Stand-in for the messaging engine (native library and server): new-call callback.
package us.zoom.proguard;

public interface ICallGenerateListener {
    void OnNewCallGenerate(String callId, int participantCount);
}
