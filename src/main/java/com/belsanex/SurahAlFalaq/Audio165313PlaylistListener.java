/*
 * Relays a ShoutcastInfoFetcher result to the audio screen. A playlist result goes to
 * owner.showTrackInfo together with the item. Status codes -3 and -1 store the path in
 * owner.lastBadHtml.
 */
package com.belsanex.SurahAlFalaq;

/**
 * Receives the result of a {@link ShoutcastInfoFetcher} for an audio item.
 */
final class Audio165313PlaylistListener implements ShoutcastInfoFetcher.PlaylistCallback {
    final Audio165313 owner;
    final AudioItem item;

    Audio165313PlaylistListener(Audio165313 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    @Override
    public final void onPlaylistResult(ShoutcastInfo playlistResult) {
        owner.showTrackInfo(item, playlistResult);
    }
    @Override
    public final void onStatusChanged(String path, int errorCode) {
        // Any other status code leaves owner untouched.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = path;
                break;
        }
    }
}
