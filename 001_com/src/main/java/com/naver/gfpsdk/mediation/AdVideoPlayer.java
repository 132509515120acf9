/*
 * Declares the playback contract a mediation video player exposes: transport controls, position,
 * duration, buffering and volume queries, the source URL, and registration of callbacks for
 * playback lifecycle events.
 */
package com.naver.gfpsdk.mediation;

public interface AdVideoPlayer {

    void play();

    void pause();

    void resume();

    long getCurrentPosition();

    void seekTo(long position);

    long getDuration();

    int getBufferedTime();

    float getVolume();

    void stopPlayback();

    void disablePlaybackControls();

    void enablePlaybackControls();

    void setVideoPath(String videoUrl);

    void addPlayerCallback(PlayerCallback callback);

    void removePlayerCallback(PlayerCallback callback);

    /**
     * Every callback defaults to doing nothing, so implementers override only the events they
     * need.
     */
    interface PlayerCallback {

        default void onPlay() {
            // no-op
        }

        default void onPause() {
            // no-op
        }

        default void onResume() {
            // no-op
        }

        default void onCompleted() {
            // no-op
        }

        default void onError() {
            // no-op
        }
    }
}
