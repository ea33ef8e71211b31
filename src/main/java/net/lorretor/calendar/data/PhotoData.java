/*
 * Plain holder for one photo: its id, a description, a note id, a file path and an add time. The
 * only constructor sets all five together, and setters can change each one afterwards. The class
 * has no equality, hashing, serialization or stream methods, so instances are compared by
 * reference.
 */
package net.lorretor.calendar.data;

public class PhotoData {
    private long   mId;
    private String mDescription;
    private long   mNoteId;
    private String mPath;
    private long   mAddTime;

    public PhotoData(long id, String description, long noteId, String path,
            long addTime) {
        mId = id;
        mDescription = description;
        mNoteId = noteId;
        mPath = path;
        mAddTime = addTime;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public long getNoteId() {
        return mNoteId;
    }

    public void setNoteId(long noteId) {
        mNoteId = noteId;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public void setAddTime(long addTime) {
        mAddTime = addTime;
    }
}
