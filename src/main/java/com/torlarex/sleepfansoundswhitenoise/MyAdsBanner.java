/*
 * Shows either a Google Mobile Ads AdView or a custom banner filled from a JSON feed, and rotates
 * the custom banner's content on a timer. The constructor looks up the views and starts
 * LoadMyAdsAsynctask, which shows the AdView, then fetches and parses the feed into an AdsInfor
 * off the main thread. When the feed's status is "true", it hides the AdView, fills the banner and
 * starts the mUpdate loop. Each loop pass moves to the next entry, reloads both images, redraws
 * the banner and reposts itself after time_delay milliseconds. The outer class and its runnable
 * share the adsInfor and time_delay fields.
 */
package com.torlarex.sleepfansoundswhitenoise;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class MyAdsBanner {
	public String className=getClass().getSimpleName();
	private Activity activity;
	private LinearLayout llMyAds;
	private ImageView imgMyAds;
	private TextView tvAdsName;
	private TextView tvAdsDescription;
	private ImageView imgMyDownloadAds;

	private AdsInfor adsInfor;
	// The server's address comes from the system property myads.server, where one is set.
	public static final String URL_MY_ADS = System.getProperty("myads.server", "http://203.0.113.10")+"/site/my-ads?package_name="+Constants.APP_PNAME+"&type=BANNER";
	
	// Xu ly update server trong thoi gian xac dinh
	private int count = 0;
	/**
	 * Delay in milliseconds between rotations; 100,000 ms until updateTextAds copies the feed's
	 * time_delay over it.
	 */
	private int time_delay = 10000 * 10; // mac dinh khi chua lay time tu server
	// phuc vu viec tao ra 1 luong update ads
	private Handler mHandler;

	// method post messagevao queue runnable
	private Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			// code chay di chay lai o day
			count++;
			adsInfor.updateAdsInfor(count);
			adsInfor.getBitmapImageAdsByDirImage(adsInfor.path_icon);
			adsInfor.getBitmapImageDownloadAdsByDirImage(adsInfor.path_icon_download);
			updateTextAds();
			imgMyAds.setImageBitmap(adsInfor.bmImageAds);
			imgMyDownloadAds.setImageBitmap(adsInfor.bmImageDownloadAds);
			// thong bao da update ads
			Log.i(className, "update Ads " + count);

			// lap lai message nay sau time_delay, lay tu server
			mHandler.postDelayed(this, time_delay);
		}
	};

	// === KHAI BAO VA DINH NGHIA KIEU DU LIEU CLASS AdsInfor
	public class AdsInfor {
		/**
		 * Only the exact string "true" read from the feed enables the custom banner; it stays
		 * empty if parsing fails before the last step of getAdsInfor.
		 */
		public String status = "";

		/**
		 * Each feed field holds several entries joined by this separator and is split into the
		 * parallel arrays below; for example, "a,,,b" becomes ["a", "b"] and an empty field gives
		 * [""].
		 */
		private final String str_split = ",,,";
		public String[] arr_path_icon;
		public String[] arr_path_icon_download;
		public String[] arr_title;
		public String[] arr_description;
		public String[] arr_url_chplay_app;
		public String[] arr_background_color;
		public String[] arr_title_color;
		public String[] arr_description_color;

		/**
		 * Feed value in milliseconds, applied to the outer time_delay by updateTextAds.
		 */
		public int time_delay;

		public String background_color;
		public String title_color;
		public String description_color;

		public Bitmap bmImageAds;// them thuoc tinh de luu icon
		public Bitmap bmImageDownloadAds;
		// cac truong then chot de set nd view
		public String path_icon = "";
		public String path_icon_download = "";
		public String title = "";
		public String description = "";
		public String url_chplay_app = "";

		/**
		 * Fills the arrays from the feed, selects entry 0 and downloads its two images; every
		 * exception is logged and swallowed, leaving fields that were not reached at their
		 * previous values.
		 */
		public void getAdsInfor(String json) {
			try {
				JSONObject obj = new JSONObject(json);
				time_delay = obj.getInt("time_delay");
				arr_path_icon = obj.getString("path_icon").split(str_split);
				arr_path_icon_download = obj.getString("path_icon_download")
						.split(str_split);
				arr_title = obj.getString("title").split(str_split);
				arr_description = obj.getString("description").split(str_split);
				arr_url_chplay_app = obj.getString("url_chplay_app").split(
						str_split);
				arr_background_color = obj.getString("background_color").split(
						str_split);
				arr_title_color = obj.getString("title_color").split(str_split);
				arr_description_color = obj.getString("description_color")
						.split(str_split);
				// ==== load bitmap cho imageview ========================
				this.updateAdsInfor(0);
				getBitmapImageAdsByDirImage(path_icon);// chi khi update adsinfo
														// moi load lai path
														// iamge
				getBitmapImageDownloadAdsByDirImage(path_icon_download);
				// Status is read last, so a missing or malformed field earlier leaves status empty
				// and getCheckLoadAds returns false.
				status = obj.getString("status");
			} catch (Exception e) {
				Log.i(className, e.toString());
			}
		}

		/**
		 * Selects entry k of each array modulo that array's own length, so arrays of different
		 * sizes wrap independently: with 3 titles and 2 colors, k = 4 picks title index 1 and
		 * color index 0. The arrays must already be set by getAdsInfor.
		 */
		public void updateAdsInfor(int k) {
			// ham nay dung de update tung nd ads dua vao thowi gian duoc nhap
			// sau luc
			// load infor o tren ong server
			// === lat bung nd ads update tuan tu================================
			path_icon = arr_path_icon[k % arr_path_icon.length];
			path_icon_download = arr_path_icon_download[k % arr_path_icon_download.length];

			title = arr_title[k % arr_title.length];
			description = arr_description[k % arr_description.length];

			url_chplay_app = arr_url_chplay_app[k % arr_url_chplay_app.length];
			background_color = arr_background_color[k % arr_background_color.length];

			title_color = arr_title_color[k % arr_title_color.length];
			description_color = arr_description_color[k % arr_description_color.length];

		}

		// == ham get bitmap theo duong dan cho truoc
		private void getBitmapImageAdsByDirImage(String dirImage) {
			// Starts null, so any failure, including a stream BitmapFactory cannot decode, leaves
			// bmImageAds null rather than keeping the previous bitmap; onPostExecute skips null
			// bitmaps, while mUpdate passes them on and clears the image.
			Bitmap bmp = null;
			try {
				URL url = new URL(dirImage);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				bmp = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				connection.disconnect();
			} catch (Exception e) {
				Log.i(className, "ImageAds: " + e.toString());
			}

			bmImageAds = bmp;
		}

		private void getBitmapImageDownloadAdsByDirImage(String dirImage) {
			// Same download as getBitmapImageAdsByDirImage, storing into bmImageDownloadAds.
			Bitmap bmp = null;
			try {
				URL url = new URL(dirImage);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream inputStream = connection.getInputStream();
				bmp = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				connection.disconnect();
			} catch (Exception e) {
				Log.i(className, "ImageDownloadAds:" + e.toString());
			}

			bmImageDownloadAds = bmp;
		}

		public boolean getCheckLoadAds() {
			if ("true".equals(status) == true) {
				return true;
			}
			return false;
		}

	}

	// === KHAI BAO VA DINH NGHIA KIEU DU LIEU CLASS AdsInfor==

	public MyAdsBanner(Activity mContext, int idLayoutMyAds, int idImageAds,
			int idTvAdsName, int idTvAdsDescription, int idImgDownloadAds) {
		// The views are looked up once here, so the given ids and R.id.adView must be in the
		// activity's current layout before this is constructed.
		activity = mContext;
		llMyAds = (LinearLayout) mContext.findViewById(idLayoutMyAds);
		imgMyAds = (ImageView) mContext.findViewById(idImageAds);
		tvAdsName = (TextView) mContext.findViewById(idTvAdsName);
		tvAdsDescription= (TextView) mContext.findViewById(idTvAdsDescription);
		imgMyDownloadAds = (ImageView) mContext.findViewById(idImgDownloadAds);
		mAdView=(AdView) mContext.findViewById(R.id.adView);
		new LoadMyAdsAsynctask().execute();
	}

	public void updateTextAds() {
		tvAdsName.setText(adsInfor.title);
		tvAdsDescription.setText(adsInfor.description);

		// The rotation delay is taken from the feed here, so it applies from the next post of
		// mUpdate onward.
		time_delay = adsInfor.time_delay;

		// Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
		// other strings, so each color entry in the feed must be in such a form.
		llMyAds.setBackgroundColor(Color.parseColor(adsInfor.background_color));
		tvAdsName.setTextColor(Color.parseColor(adsInfor.title_color));
		tvAdsDescription.setTextColor(Color
				.parseColor(adsInfor.description_color));
	}

	// === loadMyAds 1 task rieng
	public class LoadMyAdsAsynctask extends AsyncTask<Void, Void, AdsInfor> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The AdView stays visible until a feed with status "true" arrives, so a failed load
			// leaves the AdView showing.
			mAdView.setVisibility(View.VISIBLE);
			llMyAds.setVisibility(View.GONE);
		}

		@Override
		protected AdsInfor doInBackground(Void... params) {
			// Cleared first so that a request failing before an AdsInfor is created makes this
			// return null, and onPostExecute does nothing.
			adsInfor = null;
			StringBuilder inputStr;
			try {
				URL url = new URL(MyAdsBanner.URL_MY_ADS);
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				InputStream inputStream = connection.getInputStream();
				BufferedReader streamReader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				inputStr = new StringBuilder();
				String line = "";
				while ((line = streamReader.readLine()) != null)
					inputStr.append(line + "\n");
				streamReader.close();
				connection.disconnect();
				if (adsInfor == null) {
					adsInfor = new AdsInfor();
				}
				// The whole response body is parsed at once; lines were rejoined with "\n", which
				// JSON treats as whitespace.
				adsInfor.getAdsInfor(inputStr.toString());

			} catch (Exception e) {
				Log.i(className, e.toString());
			}

			return adsInfor;
		}

		@Override
		protected void onPostExecute(final AdsInfor result) {
			super.onPostExecute(result);
			if (result != null) {
				if (adsInfor.getCheckLoadAds() == true) {
					adsInfor = result;
					mAdView.setVisibility(View.GONE);
					llMyAds.setVisibility(View.VISIBLE);
					updateTextAds();
					if (adsInfor.bmImageAds != null) {
						imgMyAds.setImageBitmap(adsInfor.bmImageAds);
					}
					if (adsInfor.bmImageDownloadAds != null) {
						imgMyDownloadAds
								.setImageBitmap(adsInfor.bmImageDownloadAds);
					}
					// The URL is read from adsInfor at click time, so a click opens the entry
					// currently shown after any rotation.
					llMyAds.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								activity.startActivity(new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(adsInfor.url_chplay_app)));
							} catch (ActivityNotFoundException e) {
								Log.i(className, e.toString());
							}
						}
					});
					// nay cho update quang cao theo time phu hop
					mHandler = new Handler();
					// Posting with no delay shows entry 1 almost at once; later passes wait
					// time_delay.
					mHandler.post(mUpdate);
				}
			}
		}

	}
	private AdView mAdView;

	// dung vong lap update quang cao
	public void stopUpdateThread() {
		// mHandler exists only after a feed load whose status is "true"; before that, this method
		// only logs.
		if (this.mHandler != null) {
			this.mHandler.removeMessages(0); // ko lap lai quang cao
		}

		Log.i(className, "stopUpdateThread");
	}
}
