/*
 * Tests the map in LorretorAnimations from event type keys to animation classes, and their
 * playback in AnimationView. Each animation is drawn and stepped until the completion listener
 * increments mCompleted, and the number of frames is checked. The listeners write the shared
 * mCompleted field, and the loops compare against its value from before playing.
 */
package net.lorretor.calendar.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;

import net.lorretor.calendar.AppHost;
import net.lorretor.calendar.AppRunner;
import net.lorretor.calendar.app.AnimationDialog;
import net.lorretor.calendar.data.EventData;
import net.lorretor.calendar.view.AnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

@RunWith(AppRunner.class)
public class RemindAnimationsTest {

	/**
	 * Counts onCompleted calls across all animations played in one test.
	 */
	private int mCompleted;

	/**
	 * Each built-in type's key gives its animation, which the view plays frame by frame to the end
	 * and then reports completed; each key but the custom type's has a month-cell icon.
	 */
	@Test
	public void everyTypePlaysToTheEndAndHasItsCellIcon() {
		Context context = AppHost.app();
		String[] types = { "chuchai", "daojishi", "beiwang", "huiyi", "jinian", "shengri", "dingyi" };
		Class<?>[] classes = { TravelAnimation.class, CountDownAnimation.class, MemoAnimation.class,
				MeetingAnimation.class, WeddingAnimation.class, BirthdayAnimation.class, OtherAnimation.class };
		// Expected draws per type, in the order of types. The draw on which completion fires is
		// included.
		int[] frames = { 41, 11, 26, 77, 31, 46, 57 };
		Canvas canvas = new Canvas(Bitmap.createBitmap(360, 328, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < types.length; i++) {
			EventData data = new EventData();
			data.setAnimation(LorretorAnimations.getAnimationKey(types[i]));
			// The alarm is now. data3 is an end time three days ahead in seconds, now/1000 +
			// 259200.
			data.setAlarmTime(System.currentTimeMillis());
			data.setData3(String.valueOf(System.currentTimeMillis() / 1000 + 3 * 24 * 3600));
			assertTrue(LorretorAnimations.enableAnimation(data));
			AbstractAnimation animation = LorretorAnimations.getAnimation(context, data);
			assertEquals(classes[i], animation.getClass());

			AnimationView view = new AnimationView(context);
			view.setAnimation(animation);
			view.setOnCompletedListener(new AnimationDialog.OnCompletedListener() {
				@Override
				public void onCompleted() {
					mCompleted++;
				}
			});
			int drawn = 0;
			// Stops when mCompleted changes or after 500 draws, so an animation that never
			// completes fails the count instead of hanging.
			for (int done = mCompleted; mCompleted == done && drawn < 500; drawn++) {
				view.draw(canvas);
				view.run();
			}
			assertEquals(types[i], frames[i], drawn);
			// restart rewinds the animation, so it has frames again.
			view.restart();
			assertTrue(animation.hasNext());

			// Looked up by key alone this gives the month-cell icon. Only dingyi has none.
			Object icon = LorretorAnimations.getAnimation(context, data.getAnimation());
			assertEquals(types[i], "dingyi".equals(types[i]), icon == null);
		}
		// The Shengdan key is not among the types above but still has an icon.
		assertNotNull(LorretorAnimations.getAnimation(context, LorretorAnimations.Shengdan_Animation_Key));
		// riji has no animation key. An EventData without an animation gives no animation and is
		// not enabled.
		assertNull(LorretorAnimations.getAnimationKey("riji"));
		EventData note = new EventData();
		assertNull(LorretorAnimations.getAnimation(context, note));
		assertFalse(LorretorAnimations.enableAnimation(note));
	}

	/** A trip stored without an end date plays; redraws after its last frame report no second completion. */
	@Test
	public void tripWithoutEndPlaysAndCompletesOnce() {
		EventData data = new EventData();
		data.setAnimation(LorretorAnimations.getAnimationKey("chuchai"));
		// An empty data3 stands for a trip with no end date.
		data.setData3("");
		AnimationView view = new AnimationView(AppHost.app());
		view.setAnimation(LorretorAnimations.getAnimation(AppHost.app(), data));
		view.setOnCompletedListener(new AnimationDialog.OnCompletedListener() {
			@Override
			public void onCompleted() {
				mCompleted++;
			}
		});
		Canvas canvas = new Canvas(Bitmap.createBitmap(360, 328, Bitmap.Config.ARGB_8888));
		// 41 frames, each drawn when the view asks for it, then three redraws.
		for (int i = 0; i < 44; i++) {
			view.draw(canvas);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		}
		assertEquals(1, mCompleted);
	}
}
