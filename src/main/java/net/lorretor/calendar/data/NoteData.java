/*
 * Note record whose constructor fills the inherited id, title, add time, text and photo flag; the
 * no-argument form sets nothing.
 */
package net.lorretor.calendar.data;

public class NoteData extends BaseData {
    private static final long serialVersionUID = 1L;
    public NoteData(long id, String title, long addTime, String text,
            boolean hasPhoto) {
        mId = id;
        mTitle = title;
        mAddTime = addTime;
        mText = text;
        mHasPhoto = hasPhoto;
    }

    public NoteData() {

    }
}
