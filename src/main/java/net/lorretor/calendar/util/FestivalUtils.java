/*
 * Reads the festival list from the app's XML resource and gives each entry what it needs to place
 * itself on a date in a given year. getAllFestivals walks the parser once, turning each matching
 * start tag into a FestivalData whose name and description are swapped for localized strings when
 * they name string resources. DayData holds the parsed attributes plus the Resources it was built
 * with. Its getSolar maps the key to a solar date by lunar conversion, fixed month/day pairs,
 * computed days or solar-term indices, and getIcon resolves the icon attribute through those same
 * Resources. FestivalData only inherits DayData's behavior.
 */
package net.lorretor.calendar.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import net.lorretor.calendar.R;

import org.xmlpull.v1.XmlPullParserException;

public class FestivalUtils {

    /**
     * Returns one FestivalData per start tag whose name ends with "festival", in document order;
     * attributes of other tags are never read. If parsing fails midway, the error is printed and
     * the entries gathered so far are returned. The list is created before any parser call that
     * can throw, so callers get a possibly partial list rather than null.
     */
    public static ArrayList<FestivalData> getAllFestivals(Context context) {
        int nameResId;
        Resources res = context.getResources();
        ArrayList<FestivalData> results = null;
        // The parser is obtained before the try so that the finally block can close it on every
        // path through the loop.
        XmlResourceParser parser = res.getXml(R.xml.festivals);
        try {
            results = new ArrayList<FestivalData>();
            // Each pass inspects the current event and then calls next() at the bottom whatever
            // the event was, so text and end tags are stepped over and the loop ends only at
            // END_DOCUMENT.
            while(parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    String tag = parser.getName();
                    // endsWith matches any tag name that ends in "festival", so a tag such as
                    // "solar_festival" is picked up as well as a plain "festival".
                    if (tag.endsWith("festival")) {
                        String name = parser.getAttributeValue(null, "name");
                        // The name attribute is treated as the name of a string resource in this
                        // package. If it resolves to a non-zero id, the localized text replaces
                        // it; otherwise the raw attribute value is kept as the display name.
                        nameResId = res.getIdentifier(name, "string", context.getPackageName());
                        if (nameResId != 0) {
                            name = res.getString(nameResId);
                        }
                        String description = parser.getAttributeValue(null, "description");
                        // nameResId is reused here, and the description follows the same rule: a
                        // string resource by that name if one exists, otherwise the attribute text
                        // as written.
                        nameResId = res.getIdentifier(description, "string", context.getPackageName());
                        if (nameResId != 0) {
                            description = res.getString(nameResId);
                        }
                        // The remaining attributes are stored unchanged. icon is resolved later by
                        // getIcon, and key and type drive getSolar, getIconBackground and
                        // isFestivals.
                        String animation = parser.getAttributeValue(null, "animation");
                        String icon = parser.getAttributeValue(null, "icon");
                        String key = parser.getAttributeValue(null, "key");
                        String type = parser.getAttributeValue(null, "type");
                        FestivalData data = new FestivalData(res, name, animation, icon, key, type, description);
                        results.add(data);
                    }
                }
                // Advancing here rather than inside the tag branch is what moves the walk past
                // every kind of event.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the XML parser whether the walk finished or threw one of
            // the caught exceptions.
            parser.close();
        }
        return results;
    }

    /**
     * Holds one parsed entry: a display name, a description, animation and icon names, a key that
     * selects its date rule and a type that decides whether it counts as a festival. The public
     * fields may be set directly. The Resources reference is needed only by getIcon.
     */
    public static class DayData {
        /**
         * These are the values expected in mType. isFestivals accepts the last three, so an entry
         * typed ALL_TYPE is not reported as a festival.
         */
        public static final String ALL_TYPE = "all";
        public static final String INTERNATION_TYPE = "internation";
        public static final String THE_WEST_TYPE = "the_west";
        public static final String CHINA_TYPE = "china";

        /**
         * These are the values expected in mKey. Every key declared here has a branch in getSolar,
         * and eight of them also have a background in getIconBackground. A value matching none of
         * them gives null from getSolar and 0 from getIconBackground.
         */
        public static final String CHUNJIE_KEY = "chunjie_key";
        public static final String CHUNFEN_KEY = "chunfen_key";
        public static final String GUYU_KEY = "guyu_key";
        public static final String LIXIA_KEY = "lixia_key";
        public static final String YUANXIAO_KEY = "yuanxiao_key";
        public static final String DUANWU_KEY = "duanwu_key";
        public static final String ZHONGQIU_KEY = "zhongqiu_key";
        public static final String CHUXI_KEY = "chuxi_key";
        public static final String QIXI_KEY = "qixi_key";
        public static final String LABA_KEY = "laba_key";
        public static final String CHONGYANG_KEY = "chongyang_key";
        public static final String ZHONGYUAN_KEY = "zhongyuan_key";
        public static final String YUANDAN_KEY = "yuandan_key";
        public static final String QINGRENJIE_KEY = "qingrenjie_key";
        public static final String FUNV_KEY = "funv_key";
        public static final String ZHISHUJIE_KEY = "zhishujie_key";
        public static final String YURENJIE_KEY = "yurenjie_key";
        public static final String LAODONGJIE_KEY = "laodongjie_key";
        public static final String QINGNIANJIE_KEY = "qingnianjie_key";
        public static final String QINGMINGJIE_KEY = "qingmingjie_key";
        public static final String ERTONGJIE_KEY = "ertongjie_key";
        public static final String FUQINGJIE_KEY = "fuqingjie_key";
        public static final String MUQINGJIE_KEY = "muqingjie_key";
        public static final String JIAOSHIJIE_KEY = "jiaoshijie_key";
        public static final String GUOCHI_KEY = "guochi_key";
        public static final String GUOQINGJIE_KEY = "guoqingjie_key";
        public static final String XIAONIAN_KEY = "xiaonian_key";
        public static final String JIANJUNJIE_KEY = "jianjunjie_key";
        public static final String WANSHENG_KEY = "wansheng_key";
        public static final String SHENGDAN_KEY = "shengdan_key";
        public static final String FUHUOJIE_KEY = "fuhuojie_key";
        public static final String GANENJIE_KEY = "ganenjie_key";
        public static final String SHIDIRI_KEY = "shidiri_key";
        public static final String DIQIURI_KEY = "diqiuri_key";
        public static final String HUSHIJIE_KEY = "hushijie_key";
        public static final String HUANJINGRI_KEY = "huanjingri_key";
        public static final String JIANDANGJIE_KEY = "jiandangjie_key";
        public static final String PINGANYE_KEY = "pinganye_key";
        public static final String GUANGGUNJIE_KEY = "guanggunjie_key";
        public static final String LONGTAITOU_KEY = "longtaitou_key";
        public static final String XIAYUANJIE_KEY = "xiayuanjie_key";
        public static final String HANYIJIE_KEY = "hanyijie_key";

        // Terms
        public static final String XIAOHAN_KEY = "xiaohan_key";
        /**
         * getSolar maps each solar-term key to an index from 0 to 23, in the order listed here
         * starting with XIAOHAN_KEY at 0. The exception is indices 5 to 8, which belong to
         * CHUNFEN_KEY, QINGMINGJIE_KEY, GUYU_KEY and LIXIA_KEY, declared above.
         */
        public static final String DAHAN_KEY = "dahan_key";
        public static final String LICHUN_KEY = "lichun_key";
        public static final String CHUNYU_KEY = "chunyu_key";
        public static final String JINGZE_KEY = "jingze_key";
        public static final String XIAOMANG_KEY = "xiaomang_key";
        public static final String MANGZHONG_KEY = "mangzhong_key";
        public static final String XIAZHI_KEY = "xiazhi_key";
        public static final String XIAOSHU_KEY = "xiaoshu_key";
        public static final String DASHU_KEY = "dashu_key";
        public static final String LIQIU_KEY = "liqiu_key";
        public static final String CHUSHU_KEY = "chushu_key";
        public static final String BAILU_KEY = "bailu_key";
        public static final String QIUFEN_KEY = "qiufen_key";
        public static final String HANLU_KEY = "hanlu_key";
        public static final String SHANGJIANG_KEY = "shangjiang_key";
        public static final String LIDONG_KEY = "lidong_key";
        public static final String XIAOXU_KEY = "xiaoxu_key";
        public static final String DAXU_KEY = "daxu_key";
        public static final String DONGZHI_KEY = "dongzhi_key";

        /**
         * getAllFestivals fills these from the XML attributes. With the one-argument constructor
         * they all stay null until a caller assigns them.
         */
        public String mName = null;
        public String mDescription = null;
        public String mAnimation = null;
        public String mIcon = null;
        public String mKey = null;
        public String mType = null;

        /**
         * Only getIcon reads this, and it must be non-null whenever mIcon is set, since getIcon
         * calls it without a check.
         */
        private Resources mRes = null;

        /**
         * Leaves every text field null; getSolar then returns null and isFestivals returns false
         * until mKey and mType are assigned.
         */
        public DayData(Resources res) {
            mRes = res;
        }

        public DayData(Resources res, String name, String animation, String icon, String key, String type, String desc) {
            mName = name;
            mDescription = desc;
            mAnimation = animation;
            mIcon = icon;
            mKey = key;
            mType = type;
            mRes = res;
        }

        /**
         * Copies every field, including the Resources reference, so the copy resolves dates and
         * icons exactly like the source. The strings are shared references, not new instances.
         */
        public DayData(DayData data) {
            mName = data.mName;
            mDescription = data.mDescription;
            mAnimation = data.mAnimation;
            mIcon = data.mIcon;
            mKey = data.mKey;
            mType = data.mType;
            mRes = data.mRes;
        }
        /**
         * Omits mDescription and mRes, so two entries that differ only in description print the
         * same text.
         */
        @Override
        public String toString() {
            return "DayData [mName=" + mName + ", mAnimation=" + mAnimation
                    + ", mIcon=" + mIcon + ", mKey=" + mKey + ", mType=" + mType
                    + "]";
        }

        /**
         * Returns a drawable resource id for the eight keys that have a dedicated background, and
         * 0 for any other key. Comparing constant.equals(mKey) means a null key also falls through
         * to 0.
         */
        public int getIconBackground() {
            int resId = 0;
            if (CHUNJIE_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_chunjie;
            } else if (QINGMINGJIE_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_qingming;
            } else if (QIXI_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_qixi;
            } else if (ZHONGQIU_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_zhongqiu;
            } else if (GUOQINGJIE_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_guoqing;
            } else if (PINGANYE_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_pinganye;
            } else if (SHENGDAN_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_shengdan;
            } else if (YUANXIAO_KEY.equals(mKey)) {
                resId = R.drawable.holiday_plug_yuanxiao;
            }
            return resId;
        }

        /**
         * Resolves this entry's date for one year, with 1-based months. Lunar entries use
         * chinaYear and go through DateUtils.LunarToSolar, so the caller must pass the lunar year
         * that matches the wanted date. Fixed and computed entries use solarYear, and solar terms
         * look up their day in solarYear. The result is null for a null or unknown key, and when
         * the Easter or Thanksgiving data is missing.
         */
        public DateUtils.Solar getSolar(int solarYear, int chinaYear) {
            DateUtils.Solar solar = null;
            if (CHUNJIE_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 1, 1);
            } else if (YUANXIAO_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 1, 15);
            } else if (DUANWU_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 5, 5);
            } else if (ZHONGQIU_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 8, 15);
            } else if (CHONGYANG_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 9, 9);
            } else if (QIXI_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 7, 7);
            } else if (CHUXI_KEY.equals(mKey)) {
                // CHUXI_KEY is the last day of lunar month 12, so its day number is the month
                // length that CalendarUtils.monthDays reports for that lunar year.
                int day = CalendarUtils.monthDays(chinaYear, 12);
                solar = getSolarByLunar(chinaYear, 12, day);
            } else if (ZHONGYUAN_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 7, 15);
            } else if (HANYIJIE_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 10, 1);
            } else if (XIAYUANJIE_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 10, 15);
            } else if (LABA_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 12, 8);
            } else if (LONGTAITOU_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 2, 2);
            } else if (XIAONIAN_KEY.equals(mKey)) {
                solar = getSolarByLunar(chinaYear, 12, 23);
            } else if (YUANDAN_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 1, 1);
            } else if (QINGRENJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 2, 14);
            } else if (FUNV_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 3, 8);
            } else if (ZHISHUJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 3, 12);
            } else if (YURENJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 4, 1);
            } else if (LAODONGJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 5, 1);
            } else if (QINGNIANJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 5, 4);
            } else if (MUQINGJIE_KEY.equals(mKey)) {
                // MUQINGJIE_KEY and FUQINGJIE_KEY have no fixed day. CalendarUtils supplies the
                // day within month 5 or 6 for the year, and only that day number is used here.
                int day = CalendarUtils.getMotherDay(solarYear, 5);
                solar = getSolar(solarYear, 5, day);
            } else if (ERTONGJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 6, 1);
            } else if (FUQINGJIE_KEY.equals(mKey)) {
                int day = CalendarUtils.getFatherDay(solarYear, 6);
                solar = getSolar(solarYear, 6, day);
            } else if (JIANDANGJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 7, 1);
            } else if (JIANJUNJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 8, 1);
            } else if (JIAOSHIJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 9, 10);
            } else if (GUOQINGJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 10, 1);
            } else if (WANSHENG_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 10, 31);
            } else if (GUANGGUNJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 11, 11);
            } else if (PINGANYE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 12, 24);
            } else if (SHENGDAN_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 12, 25);
            } else if (GUOCHI_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 9, 18);
            } else if (SHIDIRI_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 2, 2);
            } else if (DIQIURI_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 4, 22);
            } else if (HUSHIJIE_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 5, 12);
            } else if (HUANJINGRI_KEY.equals(mKey)) {
                solar = getSolar(solarYear, 6, 5);
            } else if (FUHUOJIE_KEY.equals(mKey)) {
                // Easter and Thanksgiving come back as an array whose index 0 is passed as the
                // month and index 1 as the day, so index 0 must already be 1-based. The length
                // check guards index 1; a null or shorter array leaves the result null.
                int[] day = CalendarUtils.getEasterDay(solarYear);
                if (day != null && day.length > 1) {
                    solar = getSolar(solarYear, day[0], day[1]);
                }
            } else if (GANENJIE_KEY.equals(mKey)) {
                int[] day = CalendarUtils.getThanksGivingDay(solarYear);
                if (day != null && day.length > 1) {
                    solar = getSolar(solarYear, day[0], day[1]);
                }
            } else if (XIAOHAN_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 0);
            } else if (DAHAN_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 1);
            } else if (LICHUN_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 2);
            } else if (CHUNYU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 3);
            } else if (JINGZE_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 4);
            } else if (CHUNFEN_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 5);
            } else if (QINGMINGJIE_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 6);
            } else if (GUYU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 7);
            } else if (LIXIA_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 8);
            } else if (XIAOMANG_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 9);
            } else if (MANGZHONG_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 10);
            } else if (XIAZHI_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 11);
            } else if (XIAOSHU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 12);
            } else if (DASHU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 13);
            } else if (LIQIU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 14);
            } else if (CHUSHU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 15);
            } else if (BAILU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 16);
            } else if (QIUFEN_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 17);
            } else if (HANLU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 18);
            } else if (SHANGJIANG_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 19);
            } else if (LIDONG_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 20);
            } else if (XIAOXU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 21);
            } else if (DAXU_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 22);
            } else if (DONGZHI_KEY.equals(mKey)) {
                solar = getSolarByTermIndex(solarYear, 23);
            }
            return solar;
        }

        /**
         * Builds a lunar date and converts it; month and day are lunar values, for example (year,
         * 8, 15) for ZHONGQIU_KEY. The result is whatever DateUtils.LunarToSolar returns.
         */
        private DateUtils.Solar getSolarByLunar(int year, int month, int day) {
            DateUtils.Lunar lunar = new DateUtils.Lunar();
            lunar.lunarYear = year;
            lunar.lunarMonth = month;
            lunar.lunarDay = day;
            return DateUtils.LunarToSolar(lunar);
        }


        /**
         * Wraps a fixed date without validating it. The month is 1-based, for example (year, 12,
         * 25) for SHENGDAN_KEY.
         */
        private DateUtils.Solar getSolar(int year, int month, int day) {
            DateUtils.Solar solar = new DateUtils.Solar();
            solar.solarYear = year;
            solar.solarMonth = month;
            solar.solarDay = day;
            return solar;
        }

        /**
         * Takes the term's Calendar from CalendarUtils and keeps only its month and day. The year
         * is always the argument, never the Calendar's own year.
         */
        private DateUtils.Solar getSolarByTermIndex(int year, int index) {
            Calendar calendar = CalendarUtils.getTermCalendar(year, index);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DateUtils.Solar solar = new DateUtils.Solar();
            solar.solarYear = year;
            // Calendar.MONTH counts from 0, so it is shifted to the 1-based months used everywhere
            // else in getSolar: a term in March reads 2 and is stored as 3.
            solar.solarMonth = month + 1;
            solar.solarDay = day;
            return solar;
        }

        /**
         * Returns true only for the china, the_west and internation types; ALL_TYPE, any other
         * value and null give false.
         */
        public boolean isFestivals() {
            return CHINA_TYPE.equals(mType) || THE_WEST_TYPE.equals(mType) || INTERNATION_TYPE.equals(mType);
        }

        /**
         * Looks up mIcon as a drawable in the net.lorretor.calendar package. Returns null when
         * mIcon is null or no drawable has that name.
         */
        public Drawable getIcon() {
            Drawable drawable = null;
            if (mIcon != null) {
                // A fully qualified "package:type/entry" name carries the type and package itself,
                // so getIdentifier does not need the null package argument.
                String iconName = "net.lorretor.calendar:drawable/" + mIcon;
                int resId = mRes.getIdentifier(iconName, "drawable", null);
                if (resId != 0) {
                    drawable = mRes.getDrawable(resId);
                }
            }
            return drawable;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    /**
     * Adds nothing to DayData; each constructor forwards unchanged, and it is the element type
     * getAllFestivals produces.
     */
    public static class FestivalData extends DayData {

        public FestivalData(Resources res) {
            super(res);
        }

        public FestivalData(DayData data) {
            super(data);
        }

        public FestivalData(Resources res, String name, String animation, String icon, String key, String type, String desc) {
            super(res, name, animation, icon, key, type, desc);
        }
    }
}
