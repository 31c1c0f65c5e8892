/*
 * Runs a live wallpaper that draws a background image and then one of three effect overlays, and
 * erases soft-edged transparent circles from the active overlay wherever the user touches. While
 * the wallpaper is visible, the engine redraws itself about every 10 ms through a Handler. Each
 * frame reads the shared preferences again to pick the background, the erase radius and the
 * effect. Lifting the finger starts a thread that waits for a preference-set delay and then calls
 * initiate() to reload the overlays, which restores the effect. initiate() and draw() are both
 * synchronized on the engine.
 */
package com.melrazo.draw.frozen.screenwindow.lwp;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Timer;

public class MyWallpaperService extends WallpaperService {
	/**
	 * Shared by every fade thread, which overwrite it with the "fade" preference before parsing
	 * it.
	 */
	String fadingTime = "5";
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Engine onCreateEngine() {
		return new MyWallpaperEngine();
	}

	class MyWallpaperEngine extends Engine {
		private final Handler handler = new Handler();
		/**
		 * draw() reposts this runnable at its end, so one post starts a self-sustaining redraw
		 * loop.
		 */
		private final Runnable drawRunner = new Runnable() {

			@Override
			public void run() {
				draw();

			}
		};
		// The default background until a chosen one is drawn, so the custom image's fallback has one
		public Bitmap backgroundImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.bg_valentine);
		/**
		 * Each overlay is a mutable ARGB_8888 copy because a Canvas can only wrap a mutable
		 * bitmap, and erasing needs an alpha channel.
		 */
		public Bitmap overlay, overlay_rainy, overlay_steamy;
		Canvas frozenCanvas, rainyCanvas, steamyCanvas;
		Paint pTouch;
		private boolean visible = true;
		/**
		 * Starting off-screen keeps early frames from erasing anything visible: a radius of 25
		 * plus a 15 px blur reaches only to -60.
		 */
		int X = -100, Y = -100;

		SharedPreferences sp;
		Timer timer;

		public MyWallpaperEngine() {
			initiate();
			setTouchEventsEnabled(true);
		}

		/**
		 * Reloading the overlays discards every erased circle, and new canvases are bound to the
		 * fresh bitmaps.
		 */
		private synchronized void initiate() {
			
			// Getting frozen effect
			overlay = BitmapFactory.decodeResource(getResources(),
					R.drawable.frozen_effect).copy(Bitmap.Config.ARGB_8888,
					true);
			// Getting rainy effect
			overlay_rainy = BitmapFactory.decodeResource(getResources(),
					R.drawable.rainy_effect).copy(Bitmap.Config.ARGB_8888, true);

			// Getting steamy effect
			overlay_steamy = BitmapFactory.decodeResource(getResources(),
					R.drawable.steamy_effect).copy(Bitmap.Config.ARGB_8888,
					true);
			
			frozenCanvas = new Canvas(overlay);
			rainyCanvas = new Canvas(overlay_rainy);
			steamyCanvas = new Canvas(overlay_steamy);

			pTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
			// The paint color is transparent, so source alpha is zero. Under SRC_OUT that makes
			// every pixel the circle covers fully transparent, and the blur softens the edge.
			pTouch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
			pTouch.setColor(Color.TRANSPARENT);
			pTouch.setMaskFilter(new BlurMaskFilter(15,
					BlurMaskFilter.Blur.NORMAL));
			sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
		}

		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			// Posting starts the redraw loop, and removing the callback stops the next queued
			// frame.
			if (visible) {
				handler.post(drawRunner);
			} else {
				handler.removeCallbacks(drawRunner);
			}
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;
			handler.removeCallbacks(drawRunner);
		}

		public void onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Only the point is recorded here. The next frame erases at it, and it keeps doing
				// so after the finger lifts because X and Y are never reset.
				X = (int) event.getX();
				Y = (int) event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				X = (int) event.getX();
				Y = (int) event.getY();
				break;
			case MotionEvent.ACTION_UP:
				// Restores the effect overlays after the configured fade delay
				Thread timerThread = new Thread() {
					public void run() {
						try {
							fadingTime = sp.getString("fade", "5");
							// Only "1" through "10" cause a sleep, for example "3" waits 3000 ms.
							// Any other value restores the overlays at once. If the thread is
							// interrupted, the catch returns, but finally still calls initiate().
							if (fadingTime.equals("1")
									|| fadingTime.equals("2")
									|| fadingTime.equals("3")
									|| fadingTime.equals("4")
									|| fadingTime.equals("5")
									|| fadingTime.equals("6")
									|| fadingTime.equals("7")
									|| fadingTime.equals("8")
									|| fadingTime.equals("9")
									|| fadingTime.equals("10")) {
								int fade_time = Integer.parseInt(fadingTime);
								
								sleep(fade_time * 1000);
							}

						} catch (Exception e) {
							return;
						} finally {
							initiate();
						}
					}
				};
				timerThread.start();

				break;
			}
			super.onTouchEvent(event);
		}

		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			// Redraws immediately when the home screen scrolls.
			draw();
		}

		private synchronized void draw() {

			final SurfaceHolder holder = getSurfaceHolder();
			Canvas canv = null;
			try {
				canv = holder.lockCanvas();
				if (canv != null) {
					canv.drawColor(Color.BLACK);

					// When enabled, a stored custom image path replaces the built-in backgrounds.
					if (sp.getBoolean("boot_animation", false)) {
						String imagelink = getSharedPreferences("Image_Media",
								MODE_PRIVATE).getString("image_custom", "");
						// An empty stored link, or one that won't decode, falls back to the last chosen
						// background.
						if (!"".equals(imagelink)) {
							Uri myUri = Uri.parse(imagelink);
							Bitmap bitmap = BitmapFactory.decodeFile(myUri
									.toString());
							canv.drawBitmap(bitmap != null ? bitmap : backgroundImage, 0, 0, null);
						} else {
							canv.drawBitmap(backgroundImage, 0, 0, null);
						}
						Log.d("Image_link", imagelink);
					} else {
						String bg_image = sp.getString("choose_image", "1");
						// Values 1 to 3 replace backgroundImage. Any other number keeps the
						// previous bitmap, and text that is not a number makes parseInt throw.
						int bg_imageNo = Integer.parseInt(bg_image);
						switch (bg_imageNo) {
						case 1:
							backgroundImage = BitmapFactory.decodeResource(
									getResources(), R.drawable.bg_valentine);
							
							break;
						case 2:
							backgroundImage = BitmapFactory.decodeResource(
									getResources(), R.drawable.bg_valentine1);
							
							break;
						case 3:
							backgroundImage = BitmapFactory.decodeResource(
									getResources(), R.drawable.bg_valentine2);

							break;
						default:
							break;
						}
						canv.drawBitmap(backgroundImage, 0, 0, null);
					}

					String touchsize_value = sp
							.getString("touchsize", "1");
					int touchsize = Integer.parseInt(touchsize_value);
					int radiusofcircle = 1;

					// Worked mapping: "1" gives 25, "2" gives 20, "3" gives 15, and any other
					// number leaves the radius at 1.
					switch (touchsize) {
					case 1:
						radiusofcircle = 25;
						break;
					case 2:
						radiusofcircle = 20;
						break;
					case 3:
						radiusofcircle = 15;
						break;
					default:
						break;
					}

					String effecttype_value = sp.getString("effecttype",
							"1");
					// Checking effect
					if (effecttype_value.equalsIgnoreCase("1")) {
						// The overlay is drawn to the screen before the circle is cut, so each cut
						// first shows on the following frame.
						canv.drawBitmap(overlay, 0, 0, null);
						frozenCanvas.drawCircle(X, Y, radiusofcircle, pTouch);
					} else if (effecttype_value.equalsIgnoreCase("2")) {
						canv.drawBitmap(overlay_rainy, 0, 0, null);
						rainyCanvas.drawCircle(X, Y, radiusofcircle, pTouch);
					} else if (effecttype_value.equalsIgnoreCase("3")) {
						canv.drawBitmap(overlay_steamy, 0, 0, null);
						steamyCanvas.drawCircle(X, Y, radiusofcircle, pTouch);
					}
				}
			} finally {
				// The canvas is posted even if drawing throws, so the surface is not left locked.
				if (canv != null) {
					holder.unlockCanvasAndPost(canv);
				}
			}
			// Removing any pending callback before reposting keeps extra draw() calls from
			// onOffsetsChanged from starting parallel loops.
			handler.removeCallbacks(drawRunner);
			if (visible) {
				handler.postDelayed(drawRunner, 10);
			}
		}
	}
}
