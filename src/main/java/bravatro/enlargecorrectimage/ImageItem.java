/*
 * Holds one row of an image list: either an image with its id, path, date, size and optional
 * rotation, or a section header with a title, subtitle and section position. isHeader tells the
 * two apart. A header keeps id 0 and a null path, and an image leaves its header fields null or 0.
 */
package bravatro.enlargecorrectimage;

import android.graphics.Bitmap;

public class ImageItem {

    public long id;
    public String path;
    /**
     * Set by the image constructors; for a header, LoadTask sets it to its month's newest image.
     */
    public long dateTaken = -1;

    public int width, height;
    /**
     * Null until a bitmap is assigned; no constructor sets it.
     */
    public Bitmap bitmap = null;

    /**
     * Stays 0 when the five-argument constructor is used.
     */
    public int rotation;

    // 見出し項目用
    public boolean isHeader = false;
    public String title, subtitle;
    /**
     * Set only by the header constructor.
     */
    public int sectionPosition;

    public ImageItem(long id, String path, long dateTaken, int width, int height){

        this.id = id;
        this.path = path;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;

    }

    public ImageItem(long id, String path, long dateTaken, int width, int height, int rotation){

        this.id = id;
        this.path = path;
        this.dateTaken = dateTaken;
        this.width = width;
        this.height = height;
        this.rotation = rotation;

    }

    public ImageItem(String title, String subtitle, int sectionPosition){

        this.isHeader = true;

        this.title = title;
        this.subtitle = subtitle;

        this.sectionPosition = sectionPosition;

    }

}
