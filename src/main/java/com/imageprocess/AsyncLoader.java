package com.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Decodes pictures off the main thread, from a file path or from a resource, and hands each to an
 * ImageView or to a Callback. An ImageView shows the loading image until its own picture is
 * ready; a recycled view never gets the picture of an earlier request.
 */
public class AsyncLoader {

	public interface Callback {
		void getDrawable(Drawable drawable, String name);
	}

	private Context context;
	private Bitmap loadingBitmap;
	private final Object pauseWorkLock = new Object();
	private boolean pauseWork = false;
	private volatile boolean exitTasksEarly = false;

	public AsyncLoader(Context context) {
		this.context = context;
	}

	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
	}

	/** While true, loads wait; set while the grid flings. */
	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pause)
				pauseWorkLock.notifyAll();
		}
	}

	/** While true, loads that have not decoded yet are dropped. */
	public void setExitTasksEarly(boolean exit) {
		exitTasksEarly = exit;
	}

	/**
	 * Loads name: the file at that path, or resource resId when fromResource. With useCallback the
	 * drawable goes to callback.getDrawable(drawable, name), else into imageView. width and height,
	 * when not -1, give the size to scale to.
	 */
	public void load(final ImageView imageView, final String name, final boolean useCallback, final boolean fromResource,
			final Callback callback, final int resId, final int width, final int height, boolean unused) {
		if (!useCallback) {
			imageView.setTag(name);
			imageView.setImageBitmap(loadingBitmap);
		}
		new AsyncTask<Void, Void, Drawable>() {
			@Override
			protected Drawable doInBackground(Void... params) {
				synchronized (pauseWorkLock) {
					while (pauseWork) {
						try {
							pauseWorkLock.wait();
						} catch (InterruptedException e) {
							return null;
						}
					}
				}
				if (exitTasksEarly)
					return null;
				Bitmap bitmap = fromResource ? BitmapFactory.decodeResource(context.getResources(), resId)
						: BitmapFactory.decodeFile(name);
				if (bitmap != null && width != -1 && height != -1)
					bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
				return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
			}

			@Override
			protected void onPostExecute(Drawable drawable) {
				if (drawable == null)
					return;
				if (useCallback)
					callback.getDrawable(drawable, name);
				else if (name.equals(imageView.getTag()))
					imageView.setImageDrawable(drawable);
			}
		}.execute();
	}
}
