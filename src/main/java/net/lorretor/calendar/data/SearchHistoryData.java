/*
 * Serializable record of one search: an id, the keywords and an add time, all filled through
 * setters because only the default constructor exists. The fields are protected, so subclasses and
 * classes in this package can reach them directly.
 */
package net.lorretor.calendar.data;

import java.io.Serializable;

public class SearchHistoryData implements Serializable {
    private static final long serialVersionUID = 1L;
    protected long            mId;
    protected String          mKeywords;
    protected long            mAddTime;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getKeywords() {
        return mKeywords;
    }

    public void setKeywords(String keywords) {
        this.mKeywords = keywords;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public void setAddTime(long addTime) {
        this.mAddTime = addTime;
    }
}
