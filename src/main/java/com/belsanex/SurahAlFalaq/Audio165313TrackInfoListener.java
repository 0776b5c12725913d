package com.belsanex.SurahAlFalaq;

/**
 * Receives track info for an audio item and shows the track info dialog.
 */
final class Audio165313TrackInfoListener implements TrackInfoCallback {
    final Audio165313 owner;
    final AudioItem item;

    Audio165313TrackInfoListener(Audio165313 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the fetch tasks cleared first, so the earlier dialog is gone
        // when dialog 2 opens.
        owner.removeDialog(3);
        owner.clearFetchHtmlTask();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // This comes after every field write so refreshAdapter sees the final values.
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.clearFetchMetadataTask();
        owner.showDialog(2);
    }
}
