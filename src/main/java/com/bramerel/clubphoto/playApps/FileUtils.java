/*
 * Static tables of the editor's drawable ids, and process-wide bookkeeping of saved images: the
 * paths saved in this run and a flag that a deletion raises for the album to pick up.
 */
package com.bramerel.clubphoto.playApps;

import com.bramerel.clubphoto.wlidanimalphotoeditor.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor's drawable sets and the bookkeeping of saved images.
 */
public class FileUtils {
    /**
     * The frame strip's backgrounds: bg1 to bg25, the same ones picked from at random.
     */
    public static int[] frameResIds = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
            R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10,
            R.drawable.bg11, R.drawable.bg12, R.drawable.bg13, R.drawable.bg14, R.drawable.bg15,
            R.drawable.bg16, R.drawable.bg17, R.drawable.bg18, R.drawable.bg19, R.drawable.bg20,
            R.drawable.bg21, R.drawable.bg22, R.drawable.bg23, R.drawable.bg24, R.drawable.bg25};
    /**
     * Six sticker drawables; a strip built on this array reports taps by index into it.
     */
    public static int[] stickerResIds = {R.drawable.sticker1, R.drawable.sticker2, R.drawable.sticker3,
            R.drawable.sticker4, R.drawable.sticker5, R.drawable.sticker6};
    /**
     * The files saved in this process.
     */
    public static ArrayList<String> savedFilePaths = new ArrayList<>();
    /**
     * Set when a saved image is deleted, so the album rescans on its next resume.
     */
    public static boolean reloadRequired = false;

    public static void deleteFile(File file) {
        // The flag is raised whatever delete returns, so a failed delete still triggers a rescan.
        file.delete();
        reloadRequired = true;
    }
}
