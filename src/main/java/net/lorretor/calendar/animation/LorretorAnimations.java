/*
 * Maps event type strings and stored animation keys to animation objects and cell icons.
 * getAnimationKey turns a type such as "shengri" into a key. getAnimation(Context, EventData)
 * builds a fresh animation for the key the event holds, and getAnimation(Context, String) loads a
 * cell drawable for a key. enableAnimation checks a key against a fixed list built at class load.
 * Each lookup is an if-else chain over the string constants, and an unmatched key gives null or
 * false rather than an error.
 */
package net.lorretor.calendar.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

import net.lorretor.calendar.R;
import net.lorretor.calendar.data.EventData;

public class LorretorAnimations {

    public static HashMap<String, AbstractAnimation> mAnimations;
    public static final String Chuchai_Animation_Key = "chuchai_animation_key";
    public static final String Daojishi_Animation_Key = "daojishi_animation_key";
    public static final String Beiwang_Animation_Key = "beiwang_animation_key";
    public static final String Huiyi_Animation_Key = "huiyi_animation_key";
    public static final String Jiehun_Animation_Key = "jiehun_animation_key";
    public static final String Shengri_Animation_Key = "shengri_animation_key";
    public static final String Jiaoshijie_Animation_Key = "jiaoshijie_animation_key";
    public static final String Dingyi_Animation_Key = "dingyi_animation_key";
    public static final String Shengdan_Animation_Key = "shengdan_animation_key";
    public static final String Zhongqiu_Animation_Key = "zhongqiu_animation_key";
    public static final String Qingrenjie_Animation_Key = "qingrenjie_animation_key";
    public static final String Duanwu_Animation_Key = "duanwu_animation_key";
    public static final String Ertongjie_Animation_Key = "ertongjie_animation_key";
    public static final String Zhishujie_Animation_Key = "zhishujie_animation_key";
    public static final String Chuxi_Animation_Key = "chuxi_animation_key";
    /**
     * Filled once in the static block below, and enableAnimation only reads it.
     */
    public static ArrayList<String> mEnableInsertAnimations;

    /**
     * Type strings are compared by calling equals on the literal, so a null type falls through
     * every branch and returns null. "jinian" maps to Jiehun_Animation_Key, and any type without a
     * branch also gives null.
     */
    public static String getAnimationKey(String type) {
        String key = null;
        if ("chuchai".equals(type)) {
            key = Chuchai_Animation_Key;
        } else if ("daojishi".equals(type)) {
            key = Daojishi_Animation_Key;
        } else if ("beiwang".equals(type)) {
            key = Beiwang_Animation_Key;
        } else if ("huiyi".equals(type)) {
            key = Huiyi_Animation_Key;
        } else if ("jinian".equals(type)) {
            key = Jiehun_Animation_Key;
        } else if ("shengri".equals(type)) {
            key = Shengri_Animation_Key;
        } else if ("dingyi".equals(type)) {
            key = Dingyi_Animation_Key;
        }
        return key;
    }

    // animation keys for which enableAnimation returns true
    static {
        // The initial capacity of 10 only sizes the backing array, and eight keys are added.
        mEnableInsertAnimations = new ArrayList<String>(10);
        mEnableInsertAnimations.add(Chuchai_Animation_Key);
        mEnableInsertAnimations.add(Daojishi_Animation_Key);
        mEnableInsertAnimations.add(Beiwang_Animation_Key);
        mEnableInsertAnimations.add(Huiyi_Animation_Key);
        mEnableInsertAnimations.add(Jiehun_Animation_Key);
        mEnableInsertAnimations.add(Shengri_Animation_Key);
        mEnableInsertAnimations.add(Jiaoshijie_Animation_Key);
        mEnableInsertAnimations.add(Dingyi_Animation_Key);

    }

    /**
     * Returns null for null data or for a key with no branch here. Every call constructs a new
     * instance, whose constructor runs init.
     */
    public static AbstractAnimation getAnimation(Context context, EventData data) {
        AbstractAnimation animation = null;
        if (data != null) {
            String key = data.getAnimation();
            // The constants go first in equals, so a null key from the event matches nothing
            // instead of throwing.
            if (Chuchai_Animation_Key.equals(key)) {
                animation = new TravelAnimation(context, data);
            } else if (Daojishi_Animation_Key.equals(key)) {
                animation = new CountDownAnimation(context, data);
            } else if (Beiwang_Animation_Key.equals(key)) {
                animation = new MemoAnimation(context, data);
            } else if (Huiyi_Animation_Key.equals(key)) {
                animation = new MeetingAnimation(context, data);
            } else if (Jiehun_Animation_Key.equals(key)) {
                animation = new WeddingAnimation(context, data);
            } else if (Shengri_Animation_Key.equals(key)) {
                animation = new BirthdayAnimation(context, data);
            }
            else if (Dingyi_Animation_Key.equals(key)) {
                animation = new OtherAnimation(context, data);
            }
        }
        return animation;
    }

    /**
     * This overload is chosen by the String second argument and returns the calendar cell drawable
     * for a key. It handles 14 of the 15 key constants, all but Dingyi_Animation_Key, including
     * keys the EventData overload builds no animation for.
     */
    public static Drawable getAnimation(Context context, String animationKey){
        Drawable icon = null;

        if (animationKey != null) {
            // 0 marks no match. Android resource ids are never 0, so it cannot collide with a real
            // drawable.
            int id = 0;
            if (Chuchai_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_chuchai;
            } else if (Shengdan_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_shengdan;
            } else if (Zhongqiu_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_zhongqiu;
            } else if (Qingrenjie_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_qingrenjie;
            } else if (Daojishi_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_daojishi;
            } else if (Shengri_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_shengri;
            } else if (Beiwang_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_beiwang;
            } else if (Chuxi_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_chuxi;
            } else if (Huiyi_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_huiyi;
            } else if (Jiehun_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_jinian;
            } else if (Duanwu_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_duanwujie;
            } else if (Ertongjie_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_ertongjie;
            } else if (Zhishujie_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_zhishujie;
            }else if (Jiaoshijie_Animation_Key.equals(animationKey)) {
                id = R.drawable.calendar_cell_jiaoshijie;
            }

            // Unknown keys skip the resource lookup and return null, as does a null key.
            if (id != 0) {
                icon = context.getResources().getDrawable(id);
            }
        }

        return icon;
    }

    /**
     * data must be non-null because getAnimation() is called on it directly. A key outside the
     * eight listed, including null, gives false.
     */
    public static boolean enableAnimation(EventData data){
        return mEnableInsertAnimations.contains(data.getAnimation());
    }
}
