/*
 * Holds one calendar event: its alarm time and the separately set real alarm time, the
 * alarm-period, repeat and remind settings with their labels, and flags for ignored year, China
 * calendar, importance and completion, on top of the inherited id, title, text and times. Values
 * enter through the long constructor, the setters or loadData, and leave through getters, toString
 * or saveData. saveData and loadData share one fixed field order on a binary stream, so the two
 * must be changed together. Equality and hashing depend on the id alone.
 */
package net.lorretor.calendar.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EventData extends BaseData {

    private static final long serialVersionUID = 1L;
    private long              mAlarmTime;
    /**
     * Set only through setRealAlarmTime or loadData; the constructor leaves it at 0, which
     * toString then formats as the epoch instant.
     */
    private long              mRealAlarmTime;
    private boolean           mIgnoredYear;
    private boolean           mIsChinaCalendar;
    private int               mAlarmPeriod;
    /**
     * A null in any of these strings is written by saveData as "", so after a save and load it
     * comes back as "" rather than null.
     */
    private String            mRepeatPeriod;
    private String            mRemindMode;
    private String            mRemindData;
    private boolean           mImportant;
    private boolean           mCompleted;
    private String            mAlarmPeriodLabel;
    private String            mRepeatPeriodLabel;
    private String            mRemindModeLabel;

    /**
     * Sets every event field except mRealAlarmTime. Of the inherited fields it sets only id,
     * title, animation and add time, so text, tag time, icon, path, type, photo flag and the four
     * data strings keep their defaults. The three label arguments come before alarmPeriod here,
     * which differs from the stream order in saveData.
     */
    public EventData(long id, String title, long alarmTime, boolean ignoredYear, boolean isChinaCalendar,
            String alarmPeriodLabel, String repeatPeriodLabel, String remindModeLabel, int alarmPeriod,
            String repeatPeriod, String remindMode, String remindData, String animation, boolean important,
            boolean completed, long addTime) {
        mId = id;
        mTitle = title;
        mAlarmTime = alarmTime;
        mIgnoredYear = ignoredYear;
        mIsChinaCalendar = isChinaCalendar;
        mAlarmPeriod = alarmPeriod;
        mRepeatPeriod = repeatPeriod;
        mRemindMode = remindMode;
        mRemindData = remindData;
        mAnimation = animation;
        mImportant = important;
        mCompleted = completed;
        mAddTime = addTime;
        mAlarmPeriodLabel = alarmPeriodLabel;
        mRepeatPeriodLabel = repeatPeriodLabel;
        mRemindModeLabel = remindModeLabel;
    }

    /**
     * Leaves every field at its default so that loadData can fill the object from a stream.
     */
    public EventData() {

    }

    public long getAlarmTime() {
        return mAlarmTime;
    }

    public void setAlarmTime(long alarmTime) {
        mAlarmTime = alarmTime;
    }

    public boolean isIgnoredYear() {
        return mIgnoredYear;
    }

    public void setIgnoredYear(boolean ignoredYear) {
        mIgnoredYear = ignoredYear;
    }

    public int getAlarmPeriod() {
        return mAlarmPeriod;
    }

    public void setAlarmPeriod(int alarmPeriod) {
        mAlarmPeriod = alarmPeriod;
    }

    public String getRepeatPeriod() {
        return mRepeatPeriod;
    }

    public void setRepeatPeriod(String repeatPeriod) {
        mRepeatPeriod = repeatPeriod;
    }

    public boolean isImportant() {
        return mImportant;
    }

    public void setImportant(boolean important) {
        mImportant = important;
    }

    public String getRemindMode() {
        return mRemindMode;
    }

    public void setRemindMode(String remindMode) {
        mRemindMode = remindMode;
    }

    public String getRemindData() {
        return mRemindData;
    }

    public void setRemindData(String remindData) {
        mRemindData = remindData;
    }

    public boolean isChinaCalendar() {
        return mIsChinaCalendar;
    }

    public void setChinaCalendar(boolean isChinaCalendar) {
        mIsChinaCalendar = isChinaCalendar;
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public void setCompleted(boolean completed) {
        mCompleted = completed;
    }

    public String getAlarmPeriodLabel() {
        return mAlarmPeriodLabel;
    }

    public void setAlarmPeriodLabel(String alarmPeriodLabel) {
        mAlarmPeriodLabel = alarmPeriodLabel;
    }

    public String getRepeatPeriodLabel() {
        return mRepeatPeriodLabel;
    }

    public void setRepeatPeriodLabel(String repeatPeriodLabel) {
        mRepeatPeriodLabel = repeatPeriodLabel;
    }

    public String getRemindModeLabel() {
        return mRemindModeLabel;
    }

    public void setRemindModeLabel(String remindModeLabel) {
        mRemindModeLabel = remindModeLabel;
    }

    public long getRealAlarmTime() {
        return mRealAlarmTime;
    }

    public void setRealAlarmTime(long realAlarmTime) {
        mRealAlarmTime = realAlarmTime;
    }

    /**
     * Each timestamp is passed as a long, which SimpleDateFormat formats as milliseconds since the
     * epoch in the default time zone.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日,E,HH:mm:ss", Locale.CHINESE);
        buffer.append("title:" + getTitle());
        buffer.append("\n");
        buffer.append("text:" + getText());
        buffer.append("\n");
        buffer.append("ignored year:" + isIgnoredYear());
        buffer.append("\n");
        buffer.append("is china:" + isChinaCalendar());
        buffer.append("\n");
        buffer.append("alarm period:" + getAlarmPeriod());
        buffer.append("\n");
        String alarmTime = sdf.format(getAlarmTime());
        String realTime = sdf.format(getRealAlarmTime());
        String addTime = sdf.format(getAddTime());
        buffer.append("alarmTime:" + alarmTime);
        buffer.append("\n");
        buffer.append("realTime:" + realTime);
        buffer.append("\n");
        buffer.append("addTime:" + addTime);
        buffer.append("\n");
        buffer.append("repeat:" + getRepeatPeriod());
        buffer.append("\n");
        buffer.append("animation:" + getAnimation());
        buffer.append("\n");
        buffer.append("------------------------------------------");
        return buffer.toString();
    }
    
    /**
     * Keeps only the low 32 bits of the id, which stays consistent with equals: ids 5 and
     * 4294967301 (2^32 + 5) share hash 5, but equals still tells them apart.
     */
    @Override
    public int hashCode() {
        return (int) mId;
    }
    
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof EventData) {
            EventData data = (EventData) obj;
            if(mId == data.getId()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Writes 28 values in a fixed order that loadData reads back one for one. Inserting, removing
     * or reordering a write needs the same change in loadData, or every later field is read from
     * the wrong bytes.
     */
    public void saveData(DataOutputStream aCache) {
        // An IOException, including the UTFDataFormatException writeUTF throws for a string over
        // 65535 encoded bytes, is printed and ends the write, leaving a partial record on the
        // stream without telling the caller.
        try {
            aCache.writeLong(mId);
            aCache.writeUTF(mTitle == null ? "" : mTitle);
            aCache.writeLong(mAddTime);
            aCache.writeLong(mTagTime);
            aCache.writeUTF(mText == null ? "" : mText);
            aCache.writeInt(mIconRes);
            aCache.writeBoolean(mFirst);
            aCache.writeUTF(mPath == null ? "" : mPath);
            aCache.writeUTF(mType == null ? "" : mType);
            aCache.writeBoolean(mHasPhoto);
            aCache.writeUTF(mData1 == null ? "" : mData1);
            aCache.writeUTF(mData2 == null ? "" : mData2);
            aCache.writeUTF(mData3 == null ? "" : mData3);
            aCache.writeUTF(mData4 == null ? "" : mData4);
            aCache.writeLong(mAlarmTime);
            aCache.writeBoolean(mIgnoredYear);
            aCache.writeBoolean(mIsChinaCalendar);
            aCache.writeUTF(mAlarmPeriodLabel == null ? "" : mAlarmPeriodLabel);
            aCache.writeUTF(mRepeatPeriodLabel == null ? "" : mRepeatPeriodLabel);
            aCache.writeUTF(mRemindModeLabel == null ? "" : mRemindModeLabel);
            aCache.writeInt(mAlarmPeriod);
            aCache.writeUTF(mRepeatPeriod == null ? "" : mRepeatPeriod);
            aCache.writeUTF(mRemindMode == null ? "" : mRemindMode);
            aCache.writeUTF(mRemindData == null ? "" : mRemindData);
            aCache.writeUTF(mAnimation == null ? "" : mAnimation);
            aCache.writeBoolean(mImportant);
            aCache.writeBoolean(mCompleted);
            aCache.writeLong(mRealAlarmTime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the layout saveData wrote and overwrites each field. If the stream ends or fails
     * partway, the exception is printed; the fields read so far keep their new values and the rest
     * keep their old ones.
     */
    public void loadData(DataInputStream aCache) {
        try {
            mId = aCache.readLong();
            mTitle = aCache.readUTF();
            mAddTime = aCache.readLong();
            mTagTime = aCache.readLong();
            mText = aCache.readUTF();
            mIconRes = aCache.readInt();
            mFirst = aCache.readBoolean();
            mPath = aCache.readUTF();
            mType = aCache.readUTF();
            mHasPhoto = aCache.readBoolean();
            mData1 = aCache.readUTF();
            mData2 = aCache.readUTF();
            mData3 = aCache.readUTF();
            mData4 = aCache.readUTF();
            mAlarmTime = aCache.readLong();
            mIgnoredYear = aCache.readBoolean();
            mIsChinaCalendar = aCache.readBoolean();
            mAlarmPeriodLabel = aCache.readUTF();
            mRepeatPeriodLabel = aCache.readUTF();
            mRemindModeLabel = aCache.readUTF();
            mAlarmPeriod = aCache.readInt();
            mRepeatPeriod = aCache.readUTF();
            mRemindMode = aCache.readUTF();
            mRemindData = aCache.readUTF();
            mAnimation = aCache.readUTF();
            mImportant = aCache.readBoolean();
            mCompleted = aCache.readBoolean();
            mRealAlarmTime = aCache.readLong();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
