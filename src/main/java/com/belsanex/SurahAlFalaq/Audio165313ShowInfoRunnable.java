package com.belsanex.SurahAlFalaq;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio165313ShowInfoRunnable implements Runnable {
    final Audio165313 owner;
    final AudioItem item;

    Audio165313ShowInfoRunnable(Audio165313 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        // This follows the same sequence as the track info listener but without metadata: artist,
        // album and year are always empty.
        owner.removeDialog(3);
        owner.clearFetchHtmlTask();
        owner.clearFetchMetadataTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Both tasks are cleared and all fields written before storing, so refreshAdapter sees
        // only this item's values.
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
