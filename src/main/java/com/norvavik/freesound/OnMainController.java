package com.norvavik.freesound;

/**
 * What the fragments ask of the activity that holds them (MainActivity): navigation between the
 * screens, the preview player and the actions that need a signed-in user.
 */
public interface OnMainController {
    /**
     * Opens a ResultFragment. Mode 0: data is SearchQuery JSON, 1: a pack URL, 2: a similar-sounds
     * URL, 3: a user name whose bookmarks are listed.
     */
    void onSearch(String title, String data, int mode);

    void onAddFilter();

    void onEditFilter(int id, String data);

    void onOpenSound(int id, String name);

    void onPlayPreview(String path);

    /**
     * Seeks the preview to the given position in seconds.
     */
    void onPlayPosition(float percent);

    void onDownloadClick(int id, String name);

    void onAddBookmark(int id);

    void onDownloadPackClick(String name);

    void onAuth(Boolean auth, String username, String avatar, Boolean showBookmarks,
        String status, String detail);
}
