package com.belsanex.SurahAlFalaq;

/**
 * Receives the result of an {@link HtmlFetchTask} for an audio item.
 */
final class Audio165313PlaylistListener implements HtmlFetchTask.PlaylistCallback {
    final Audio165313 owner;
    final AudioItem item;

    Audio165313PlaylistListener(Audio165313 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    @Override
    public final void onResult(PlaylistResult playlistResult) {
        owner.showTrackInfoWithMetadataTask(item, playlistResult);
    }
    @Override
    public final void onError(String path, int errorCode) {
        // Only codes -3 and -1 record the path in lastBadHtml. Any other code leaves the owner
        // untouched.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = path;
                break;
        }
    }
}
