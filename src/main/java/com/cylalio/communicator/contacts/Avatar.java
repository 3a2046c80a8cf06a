/*
 * Describes an image attached to a contact: its format, pixel height and width, and raw bytes,
 * readable only through getters. Equality compares only getUid().
 */
package com.cylalio.communicator.contacts;

public class Avatar extends PersistableContactItem
{
    public enum ImageType
    {
        GIF(), 
        JPEG()
    }

    /**
     * No code in this class assigns these private fields; they are only read by the getters and
     * toString.
     */
    private ImageType imageType;
    private int height;
    private int width;
    private byte[] blob;

    protected Avatar(long nativeRef, String uid, Contact contact)
    {
        super(nativeRef, uid, contact);
    }

    public boolean equals(Object object)
    {
        return object instanceof Avatar && this.getUid().equals(((Avatar)object).getUid());
    }

    public String toString()
    {
        return String.format("{ type=[%s], height=[%d], width=[%d], size=[%d] }", imageType, height, width, blob.length);
    }

    public ImageType getImageType() { return imageType; }
    public int getHeight() { return height; }
    public int getWidth() { return width; }
    /**
     * Returns the stored array itself, not a copy, so a caller writing into it changes this
     * avatar's data.
     */
    public byte[] getImageData() { return blob; }
}
