/*
 * Shows a text label with a small square symbol drawn to its left, built from a JSON string that
 * holds a label and a list of image URLs. setInstrumentSymbol parses the JSON and installs a
 * SymbolDrawable, which draws the label until a bitmap is set. It starts at most one background
 * download per distinct JSON string, and views that ask for the same string meanwhile join a
 * shared waiting list. Downloads run on a three-thread pool, and the result is posted to the main
 * thread, where it fills the image or failure cache and updates every waiting view that still
 * shows that string. onMeasure sizes the symbol to match the text height.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.LruCache;

import androidx.appcompat.widget.AppCompatTextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstrumentNameView extends AppCompatTextView {
	private static final ExecutorService LOADERS = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * sizeOf returns the bitmap's allocation size, so the 4 MiB limit counts bytes rather than
	 * entries.
	 */
	private static final LruCache<String, Bitmap> IMAGES = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override protected int sizeOf(String key, Bitmap value) {
			return value.getAllocationByteCount();
		}
	};
	/**
	 * Keyed by the full JSON string; weak references keep waiting views from being held alive by a
	 * slow download.
	 */
	private static final Map<String, List<WeakReference<InstrumentNameView>>> PENDING = new HashMap<>();
	/**
	 * Remembers up to 256 JSON strings for which every URL failed, so later calls skip the
	 * download; entries leave only by eviction.
	 */
	private static final LruCache<String, Boolean> FAILED = new LruCache<>(256);
	private String symbolKey = "";
	private SymbolDrawable symbol;
	private int symbolSizePx;

	public InstrumentNameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInstrumentSymbol(String symbolJson) {
		symbolJson = symbolJson == null ? "" : symbolJson;
		// The same string keeps its drawable and any running download; a null or empty string on a
		// fresh view also returns here.
		if (symbolJson.equals(symbolKey)) return;
		symbolKey = symbolJson;
		// Cleared before parsing, so empty input or a parse error leaves no symbol behind.
		symbol = null;
		setCompoundDrawables(null, null, null, null);
		setCompoundDrawablePadding(0);
		if (symbolJson.isEmpty()) return;
		try {
			JSONObject data = new JSONObject(symbolJson);
			symbol = new SymbolDrawable(data.optString("label", "?"));
			symbol.image = IMAGES.get(symbolJson);
			// A placeholder size; onMeasure replaces it because its width differs from
			// symbolSizePx.
			symbol.setBounds(0, 0, 1, 1);
			// 6 dp of gap between symbol and text, e.g. 12 px at density 2.0.
			setCompoundDrawablePadding(Math.round(6 * getResources().getDisplayMetrics().density));
			setCompoundDrawables(symbol, null, null, null);
			List<String> urls = symbolUrls(data);
			// No download when the bitmap is cached, an earlier attempt failed, or there are no
			// URLs.
			if (symbol.image != null || FAILED.get(symbolJson) != null || urls.isEmpty()) return;
			List<WeakReference<InstrumentNameView>> views = PENDING.get(symbolJson);
			if (views != null) {
				views.add(new WeakReference<>(this));
				return;
			}
			List<WeakReference<InstrumentNameView>> pending = new ArrayList<>();
			pending.add(new WeakReference<>(this));
			PENDING.put(symbolJson, pending);
			// A separate copy is needed for the lambdas because symbolJson is reassigned at the
			// top of the method.
			String key = symbolJson;
			LOADERS.execute(() -> {
				Bitmap image = null;
				// URLs are tried in order until one decodes.
				for (int index = 0; index < urls.size() && image == null; index++) {
					image = download(urls.get(index));
				}
				Bitmap finalImage = image;
				MAIN.post(() -> {
					if (finalImage != null) IMAGES.put(key, finalImage);
					else FAILED.put(key, true);
					List<WeakReference<InstrumentNameView>> waiting = PENDING.remove(key);
					if (waiting == null) return;
					for (WeakReference<InstrumentNameView> reference : waiting) {
						InstrumentNameView view = reference.get();
						// Skips views that were collected, have since switched to another string,
						// or had their symbol dropped.
						if (view == null || !key.equals(view.symbolKey) || view.symbol == null) continue;
						// On failure this is null, so the drawable keeps showing the label.
						view.symbol.image = finalImage;
						view.invalidate();
					}
				});
			});
		} catch (Exception ignored) {
			// symbolKey stays set, so the same bad string is not parsed again.
			symbol = null;
			setCompoundDrawables(null, null, null, null);
			setCompoundDrawablePadding(0);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Computed on the first measure only; later text size changes do not recompute it.
		if (symbolSizePx == 0) {
			Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
			int textHeight = getIncludeFontPadding() ? metrics.bottom - metrics.top : metrics.descent - metrics.ascent;
			int fieldHeight = Math.max(getMinHeight(), getMinimumHeight()) - getPaddingTop() - getPaddingBottom();
			// Uses 90% of the larger of text height and inner minimum height; e.g. a text height
			// of 40 and no minimum gives 36, and the result is never below 1.
			symbolSizePx = Math.max(1, Math.round(Math.max(textHeight, fieldHeight) * .9f));
		}
		if (symbol != null && symbol.getBounds().width() != symbolSizePx) {
			symbol.setBounds(0, 0, symbolSizePx, symbolSizePx);
			// Set again so the TextView picks up the new bounds.
			setCompoundDrawables(symbol, null, null, null);
		}
		// A hook for subclasses to adjust the text before the normal measure.
		prepareNameMeasure(widthMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	protected void prepareNameMeasure(int widthMeasureSpec) {
	}

	static List<String> symbolUrls(JSONObject data) {
		Object value = data.opt("urls");
		// Accepts an array or an object keyed "0", "1", …; object keys must run from 0 without
		// gaps, e.g. {"0":a,"2":b} has length 2 and reads keys "0" and "1", so b is missed.
		int count = value instanceof JSONArray ? ((JSONArray) value).length() : value instanceof JSONObject ? ((JSONObject) value).length() : 0;
		List<String> urls = new ArrayList<>();
		for (int index = 0; index < count; index++) {
			String url = value instanceof JSONArray ? ((JSONArray) value).optString(index) : ((JSONObject) value).optString(String.valueOf(index));
			// Empty entries, including missing ones, are skipped.
			if (!url.isEmpty()) urls.add(url);
		}
		return urls;
	}

	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			// Relative image paths get the app's https host prepended.
			if (url.startsWith("/images/") || url.startsWith("images/")) url = "https://app.example/" + url.replaceFirst("^/", "");
			if (!url.startsWith("https://")) return null;
			connection = (HttpURLConnection) new URL(AppLanguage.apiUrl(url)).openConnection();
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(4000);
			// Any non-200 status gives null, and the next URL is tried.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
				byte[] buffer = new byte[4096];
				for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
					// Bodies over 2 MiB are dropped.
					if (bytes.size() + read > 2 * 1024 * 1024) return null;
					bytes.write(buffer, 0, read);
				}
				byte[] data = bytes.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only fills outWidth and outHeight; e.g. 1000×600 then doubles the
				// sample size 1→2→4, since 500 > 256 and 250 ≤ 256, giving about 250×150.
				BitmapFactory.decodeByteArray(data, 0, data.length, options);
				// Downsample so the longer side stays at most 256 px.
				options.inSampleSize = 1;
				while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 256) options.inSampleSize *= 2;
				options.inJustDecodeBounds = false;
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} catch (Exception ignored) {
			// Network and decode errors both give null, so the caller moves on to the next URL.
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private final class SymbolDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Matrix imageMatrix = new Matrix();
		private final String label;
		private Bitmap image;
		/**
		 * Remembers which bitmap the shader was built for, so the shader is reused until the image
		 * changes.
		 */
		private Bitmap shaderImage;
		private BitmapShader imageShader;

		SymbolDrawable(String label) {
			this.label = label;
		}

		@Override public void draw(Canvas canvas) {
			RectF bounds = new RectF(getBounds());
			paint.setColor(0xfff1f5f9);
			// Light background square with corners of 20% of its side.
			canvas.drawRoundRect(bounds, bounds.width() * .2f, bounds.height() * .2f, paint);
			if (image == null) {
				paint.setColor(0xff334155);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(bounds.height() * .38f);
				// Text starts at 38% of the height and shrinks to fit 90% of the width; e.g. at 40
				// px the size is 15.2, and a label measuring 50 against a limit of 36 drops to
				// about 10.9.
				if (paint.measureText(label) > bounds.width() * .9f) paint.setTextSize(paint.getTextSize() * bounds.width() * .9f / paint.measureText(label));
				// Offsetting by half of ascent plus descent centres the glyphs vertically.
				canvas.drawText(label, bounds.centerX(), bounds.centerY() - (paint.ascent() + paint.descent()) / 2f, paint);
				return;
			}
			// Fits the bitmap inside the bounds; e.g. 200×100 in 36 px gives a scale of 0.18 and a
			// 36×18 image centred vertically.
			float scale = Math.min(bounds.width() / image.getWidth(), bounds.height() / image.getHeight());
			float width = image.getWidth() * scale;
			float height = image.getHeight() * scale;
			RectF target = new RectF(bounds.centerX() - width / 2f, bounds.centerY() - height / 2f, bounds.centerX() + width / 2f, bounds.centerY() + height / 2f);
			if (shaderImage != image) {
				imageShader = new BitmapShader(image, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				shaderImage = image;
			}
			imageMatrix.setScale(scale, scale);
			imageMatrix.postTranslate(target.left, target.top);
			// The local matrix maps the bitmap onto the target rect, so the rounded rect is filled
			// with the image.
			imageShader.setLocalMatrix(imageMatrix);
			paint.setShader(imageShader);
			canvas.drawRoundRect(target, Math.min(width, height) * .2f, Math.min(width, height) * .2f, paint);
			// Cleared so the next draw's background and text are not textured.
			paint.setShader(null);
		}

		@Override public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
