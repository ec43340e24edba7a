/*
 * Refreshes a set of "latest photos" once a day in the background and reports how many new ones
 * were saved. SetAlarm schedules a repeating wake-up broadcast whose action is key. When that
 * broadcast arrives and the device is online, onReceive takes a partial wake lock, resets the
 * shared link list and counter, and starts the downloader with true to fetch a comma-separated
 * link list. Each finished task then starts a fresh one with false, which downloads and removes
 * the first remaining link, so downloads run one after another on the outer instance's fields.
 * When the list is empty the wake lock is released and, if any image was saved, a notification, a
 * stored preference and a broadcast report the count.
 */
package com.selvivo.latestphotos;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.gcm.ConnectionDetector;
import com.imageprocess.FileCache;
import com.selvivo.kiddopuzzle.R;
import com.selvivo.kiddopuzzle.ResponsiveUIActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LatestPhotosAlarmService extends BroadcastReceiver {

	/**
	 * Serves both as the alarm intent's action and as the preference key under which the number of
	 * newly saved photos is stored.
	 */
	public static String key = "latestPhotos";
	
	/**
	 * Request code shared by SetAlarm and CancelAlarm; both must use the same value so that the
	 * cancel matches the scheduled PendingIntent.
	 */
	private int tag = 0; 
	private SharedPreferences prefs;
	private FileCache fileCache;
	/**
	 * Links still to download; getLinkFromURL fills it and each follow-up task takes one entry off
	 * the front.
	 */
	private ArrayList<String> latestPhotosLink = new ArrayList<>();
	/**
	 * Goes up only for images actually written to the cache, so links that were already cached or
	 * that failed are not counted.
	 */
	private int count = 0;
	private Context context;
	// Held from the alarm until the last download ends.
	private PowerManager.WakeLock wl;

	/**
	 * Action of the broadcast sent after a run that saved at least one image, carrying the count
	 * in the "number" extra.
	 */
	public final static String broadcast_action_latestphotosClass = "new.images";
	
	@SuppressLint("Wakelock")
	@Override
	public void onReceive(final Context context, Intent intent) {
		
		
		
		// Ignores broadcasts with any other action and does nothing while offline, so no wake lock
		// is taken in those cases.
		if (key.equals(intent.getAction())){
			
			if(new ConnectionDetector(context).isConnectingToInternet()){
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK, "latest photos");
			wl.acquire();
			
			this.context = context;
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			fileCache = new FileCache(context);

			// Clears what an earlier run on this instance left behind, so the list and count
			// reflect only this cycle.
			latestPhotosLink.clear();
			
			count = 0;
			
			new LatesPhotosDownloader().execute(true);

			
		}}
	}

	public void SetAlarm(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, LatestPhotosAlarmService.class);
		i.setAction(key);
		// FLAG_CANCEL_CURRENT drops any existing matching PendingIntent, so a repeat call restarts
		// the schedule instead of adding a second one. The alarm first fires 120000 ms (two
		// minutes) from now and then about once a day, and RTC_WAKEUP wakes the device for it.
		PendingIntent pi = PendingIntent.getBroadcast(context, tag, i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 120000,
				AlarmManager.INTERVAL_DAY, pi);

			
	}

	
	public void CancelAlarm(Context context) {
		// The component, action and request code must match those used in SetAlarm, or
		// AlarmManager.cancel finds nothing to cancel.
		Intent intent = new Intent(context, LatestPhotosAlarmService.class);
		intent.setAction(key);
		PendingIntent sender = PendingIntent.getBroadcast(context, tag, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	
	
	/**
	 * Each instance does one step: true fetches the link list and false downloads one image. An
	 * AsyncTask can be executed only once, so every step needs a new instance.
	 */
	private class LatesPhotosDownloader extends AsyncTask<Boolean, Void, Boolean> {

		private String latestPhotosLinkBundle = "http://apps.example/latest/latestPhotosLink.php";
		
		@Override
		protected Boolean doInBackground(Boolean... param) {
			
			// The flag only selects the step; onPostExecute decides what to do next purely from
			// whether any links remain.
			Boolean result = param[0];
			
			if(result){
				if(!getLinkFromURL(latestPhotosLinkBundle))
					cancel(true);	
			}else{
			
			// Relies on the list being non-empty; onPostExecute starts a false step only when it
			// is.
			downloadBitmap(latestPhotosLink.get(0));
			latestPhotosLink.remove(0);
			
			}
			return result;
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The next step is started from onPostExecute on the main thread, so each download
			// begins only after the previous step has finished.
			if(!latestPhotosLink.isEmpty()){
				new LatesPhotosDownloader().execute(false);
			}
			else{
				wl.release();
				
				// With a count of 0, for example when every link was already cached, the run ends
				// silently and the stored count is left unchanged.
				if(count > 0){
					
					generateNotification();
					prefs.edit().putInt(key, count).commit();
					
					Intent i = new Intent();
					i.putExtra("number", count);
					i.setAction(broadcast_action_latestphotosClass);
					context.sendBroadcast(i);
				}
			}
			
		}		
		
		// A failed link request cancels the task, which skips onPostExecute.
		@Override
		protected void onCancelled() {
			wl.release();
		}
		
		/**
		 * Reads the whole body and joins lines with no separator, so "a.png,\nb.png" becomes
		 * "a.png,b.png". The raw text is stored under "preLinks" even when blank. Returns false
		 * for blank text or any IOException, which makes doInBackground cancel the run.
		 */
		private boolean getLinkFromURL(String src){
			try {
				URL url = new URL(src);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
			    StringBuilder whole = new StringBuilder();
			    BufferedReader in = new BufferedReader(new InputStreamReader(new BufferedInputStream(input)));
			    String inputLine;
			    while ((inputLine = in.readLine()) != null)
			     whole.append(inputLine);
		    	in.close();
			    String Link = whole.toString();
			    
			    prefs.edit().putString("preLinks", Link).commit();
			    
			    if(Link == null || Link.trim().equals(""))
			     return false;
			    else{
			    	// Splitting a non-blank string yields at least one element, so a true return
			    	// always leaves the list non-empty.
			    	String[] links = Link.trim().split(",");
			    	for(String l:links)
			    		latestPhotosLink.add(l);
			    	return true;
			    }
			} catch (IOException e) {}
			return false;
		}
		
		private void downloadBitmap(String url) {
			if (url == null)
				return;

			// If a file for this URL already exists in the latest-photos cache, the image is
			// skipped and not counted.
			File cacheFile = fileCache.getFileForLatestPhotos(url);
			if (cacheFile.exists()) {
				return;
			}
			DefaultHttpClient client = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);

			try {
				HttpResponse response = client.execute(getRequest);
				int statusCode = response.getStatusLine().getStatusCode();
				// A non-200 status abandons this link without writing anything; doInBackground
				// removes the link either way, so the chain moves on.
				if (statusCode != HttpStatus.SC_OK) {
					return;
				}

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream inputStream = null;
					try {
						inputStream = entity.getContent();
						int fileLength = (int) (entity.getContentLength());

						// If decoding fails, sizeBitmap returns null and compress then throws; the
						// outer catch aborts the request and nothing is counted.
						Bitmap bitmap = sizeBitmap(inputStream, fileLength);

						OutputStream os = new FileOutputStream(cacheFile);
						// PNG is lossless, so compress ignores the quality argument 0.
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, os);
						os.close();

						// second copy into the regular cache
						cacheFile = fileCache.getFile(url);
						OutputStream internalCopy = new FileOutputStream(cacheFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 0, internalCopy);
						internalCopy.close();
						
						// Recycled only after both files are written, because the bitmap cannot be
						// used afterwards.
						bitmap.recycle();

						// for notification
						count++;

					} finally {
						if (inputStream != null) {
							inputStream.close();
						}
						entity.consumeContent();
					}
				}
			} catch (Exception e) {
				// Any failure lands here, including the null-bitmap case; the exception is dropped
				// and this link is simply skipped.
				getRequest.abort();
			}
		}

		/**
		 * Buffers the whole stream in memory because it has to be read twice: once to decode only
		 * the bounds, then again to decode with a sample size. Orientation picks a 771x573 target
		 * for landscape and 573x771 otherwise. The decoded bitmap is then stretched to exactly
		 * that size, so its aspect ratio is not kept.
		 */
		private Bitmap sizeBitmap(InputStream inputStream, final int fileLength) {

			InputStream is1, is2;
			Bitmap myBitmap = null;
			try {
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				
				copy(inputStream, baos1, fileLength);
				
				byte[] bytes1 = baos1.toByteArray();
				byte[] bytes2 = baos1.toByteArray();

				is1 = new ByteArrayInputStream(bytes1);
				is2 = new ByteArrayInputStream(bytes2);
				
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
				// pixels are allocated.
				BitmapFactory.decodeStream(is2, null, options);

				int reqWidth, reqHeight;
				
				// A square image has equal sides and so takes the portrait branch.
				if(options.outWidth > options.outHeight){
					reqWidth = 771;
					reqHeight = 573;
				} else {
					reqWidth = 573;
					reqHeight = 771;
				}
				options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
				options.inJustDecodeBounds = false;
				
				myBitmap = BitmapFactory.decodeStream(is1, null, options);
				
				if(myBitmap != null){
					myBitmap = Bitmap.createScaledBitmap(myBitmap, reqWidth, reqHeight, false);
				}
				
				is2.close();
				is1.close();
				inputStream.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			return myBitmap;
		}
		
		public void copy(InputStream input, OutputStream output, final int fileLength) throws IOException {
	        byte[] buffer = new byte[8192];
	        int n;
	        while (-1 != (n = input.read(buffer))) {
	            output.write(buffer, 0, n);
	            
	        }
	    }

		/**
		 * Takes the smaller of the two rounded side ratios, then raises it until the sampled pixel
		 * count is at most twice the target area. With a 771x573 target, a 4000x1000 image gives a
		 * height ratio of round(1.75) = 2 and a width ratio of round(5.19) = 5, so 2. Then
		 * 4,000,000 / 4 exceeds the cap of 883,566, so the value rises to 3, where 4,000,000 / 9 ≈
		 * 444,444 fits.
		 */
		public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;
			int totalReqPixelsCap;
			float totalPixels;

			// An image no larger than the target on both sides keeps 1, which means full
			// resolution.
			if (height > reqHeight || width > reqWidth) {
				
				final int heightRatio = Math.round((float) height / (float) reqHeight);
				final int widthRatio = Math.round((float) width / (float) reqWidth);

				if(heightRatio < widthRatio)
					inSampleSize = heightRatio;
				else
					inSampleSize = widthRatio;

				totalPixels = width * height;

				// Anything more than 2x the requested pixels we'll sample down
				// further
				totalReqPixelsCap = reqWidth * reqHeight * 2;

				while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
					inSampleSize++;
				}
			}
			return inSampleSize;
		}
		
		
		
		/**
		 * Always uses id 1, so each new run replaces the previous notification. Tapping it opens
		 * ResponsiveUIActivity and dismisses it, and DEFAULT_ALL turns on the default sound,
		 * vibration and lights.
		 */
		private void generateNotification(){

			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        .setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
					.setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis())
			        .setContentTitle("New Pictures Added!!!")
			        .setContentText("Play now.");
			
			Intent resultIntent = new Intent(context, ResponsiveUIActivity.class);
			PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
			    0,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
			mBuilder.setContentIntent(resultPendingIntent);
			mBuilder.setAutoCancel(true); //remove the notification after click it
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
	

			int mNotificationId = 1;
			// Gets an instance of the NotificationManager service
			NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			mNotifyMgr.notify(mNotificationId, mBuilder.build());
		}
		
	}
		
	
}
