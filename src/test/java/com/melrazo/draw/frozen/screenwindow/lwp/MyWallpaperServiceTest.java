/*
 * Drives the wallpaper engine under Robolectric with native graphics: each test stores settings in
 * shared preferences, makes the engine visible, feeds it touches, then advances the main looper
 * and reads one pixel of the bitmap the engine drew into. Expected colours are built by
 * compositing the same drawable resources the engine should use and reading their top-left pixel.
 * Setup must give the engine a surface and allow drawing before any visibility change.
 */
package com.melrazo.draw.frozen.screenwindow.lwp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.android.internal.view.BaseSurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperServiceTest {
	/**
	 * Each lockCanvas call wraps this one bitmap, and nothing clears it between frames, so a test
	 * that expects no new frame must erase it itself first.
	 */
	private final Bitmap frame = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	private MyWallpaperService service;
	private MyWallpaperService.MyWallpaperEngine engine;
	private SharedPreferences sp;

	@Before
	public void start() {
		service = Robolectric.setupService(MyWallpaperService.class);
		sp = PreferenceManager.getDefaultSharedPreferences(service);
		engine = (MyWallpaperService.MyWallpaperEngine) service.onCreateEngine();
		// The host's part: a surface that draws into the frame bitmap, and drawing allowed as attaching does
		((BaseSurfaceHolder) engine.getSurfaceHolder()).mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return new Canvas(frame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
			}
		};
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
	}

	@Test
	public void defaultsShowValentineUnderFrozenUntilHidden() {
		engine.onVisibilityChanged(true);
		assertEquals(under(decode(R.drawable.bg_valentine), R.drawable.frozen_effect), show(200, 400));
		// Once hidden the engine must stop drawing: the frame is wiped to 0 and must still be 0
		// after the looper runs.
		engine.onVisibilityChanged(false);
		frame.eraseColor(0);
		assertEquals(0, show(200, 400));
	}

	@Test
	public void settingsChooseBackgroundAndEffect() {
		// Preference values are strings; per the assertion, image "3" gives bg_valentine2 and
		// effect "2" gives rainy_effect.
		sp.edit().putString("choose_image", "3").putString("effecttype", "2").commit();
		engine.onVisibilityChanged(true);
		assertEquals(under(decode(R.drawable.bg_valentine2), R.drawable.rainy_effect), show(200, 400));
		// No new visibility change follows, so the engine must pick up changed preferences while
		// it is already running.
		sp.edit().putString("choose_image", "2").putString("effecttype", "3").commit();
		assertEquals(under(decode(R.drawable.bg_valentine1), R.drawable.steamy_effect), show(200, 400));
		sp.edit().putString("effecttype", "4").commit();
		// Effect "4" draws no overlay, so the expected colour is the bare background.
		assertEquals(under(decode(R.drawable.bg_valentine1), 0), show(200, 400));
	}

	@Test
	public void customImageShowsUnderEffectAndEmptyOrUnreadableFallsBack() throws Exception {
		int background = under(decode(R.drawable.bg_valentine), R.drawable.frozen_effect);
		// Turning on the custom image without storing any path must leave the default background.
		sp.edit().putBoolean("boot_animation", true).commit();
		engine.onVisibilityChanged(true);
		assertEquals(background, show(200, 400));
		Bitmap custom = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		custom.eraseColor(Color.MAGENTA);
		File file = new File(service.getCacheDir(), "custom.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			custom.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		SharedPreferences media = service.getSharedPreferences("Image_Media", Context.MODE_PRIVATE);
		media.edit().putString("image_custom", file.getPath()).commit();
		assertEquals(under(custom, R.drawable.frozen_effect), show(200, 400));
		// A path to a file that doesn't exist must fall back to the default background.
		media.edit().putString("image_custom", file.getPath() + ".missing").commit();
		assertEquals(background, show(200, 400));
	}

	@Test
	public void touchWipesTheEffectWiderForTouchsizeOne() {
		int clear = under(decode(R.drawable.bg_valentine), 0);
		engine.onVisibilityChanged(true);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// The touched spot must come within 8 of the bare background, while the distant point
		// keeps the full effect.
		assertTrue(distance(clear, show(100, 100)) < 8);
		assertEquals(under(decode(R.drawable.bg_valentine), R.drawable.frozen_effect), show(300, 600));

		sp.edit().putString("touchsize", "3").commit();
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// Samples 18 px right of the touch with touchsize 3, then at the same offset with
		// touchsize 1; the "1" sample must be closer to clear, so "1" wipes wider.
		int narrow = show(318, 300);
		sp.edit().putString("touchsize", "1").commit();
		touch(MotionEvent.ACTION_DOWN, 300, 500);
		assertTrue(distance(clear, show(318, 500)) < distance(clear, narrow));
	}

	@Test
	public void liftingRestoresTheEffectAfterFade() throws Exception {
		int clear = under(decode(R.drawable.bg_valentine), 0);
		int effect = under(decode(R.drawable.bg_valentine), R.drawable.frozen_effect);
		sp.edit().putString("fade", "1").commit();
		engine.onVisibilityChanged(true);
		swipe();
		// Sleeps pass wall-clock time while show advances only the looper's clock by 30 ms; with
		// fade "1" the spot is still clear after 300 ms and fully restored by about 1500 ms.
		Thread.sleep(300);
		assertTrue(distance(clear, show(100, 100)) < 8);
		Thread.sleep(1200);
		assertEquals(effect, show(100, 100));

		// With fade "11" the effect must already be back within about 500 ms of lifting.
		sp.edit().putString("fade", "11").commit();
		swipe();
		Thread.sleep(500);
		assertEquals(effect, show(100, 100));
	}

	/** Down at A, a frame, then move to B and lift there. */
	private void swipe() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		// Runs frames between down and move, so the down point is drawn before the move arrives.
		show(100, 100);
		touch(MotionEvent.ACTION_MOVE, 300, 600);
		touch(MotionEvent.ACTION_UP, 300, 600);
	}

	/** Delivers a touch as Android does: only to an engine whose window takes touches. */
	private void touch(int action, float x, float y) {
		int flags = ReflectionHelpers.getField(engine, "mWindowFlags");
		// Reads the engine's private window flags; touches are dropped while FLAG_NOT_TOUCHABLE is
		// set, so a test fails if the engine never accepts touches.
		if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0) {
			// Both event times and the meta state are 0; only the action and position vary.
			engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	/** Runs a few 10 ms frames and reads the frame's pixel. */
	private int show(int x, int y) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		return frame.getPixel(x, y);
	}

	private Bitmap decode(int id) {
		return BitmapFactory.decodeResource(service.getResources(), id);
	}

	/** The colour of a background with an effect drawn over it, or none for 0. */
	private int under(Bitmap background, int effect) {
		// Works on a mutable ARGB_8888 copy so the decoded background stays untouched; the effect
		// is drawn unscaled at the origin and only pixel (0,0) is read.
		Bitmap b = background.copy(Bitmap.Config.ARGB_8888, true);
		if (effect != 0) {
			new Canvas(b).drawBitmap(decode(effect), 0, 0, null);
		}
		return b.getPixel(0, 0);
	}

	private static int distance(int a, int b) {
		// Sums the absolute red, green and blue differences, ignoring alpha, giving 0 to 765; for
		// example 0xFF102030 against 0xFF0A2035 gives 6 + 0 + 5 = 11.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b));
	}
}
