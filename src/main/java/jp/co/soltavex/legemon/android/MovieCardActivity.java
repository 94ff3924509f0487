/*
 * Plays a looping card movie named by the FILENAME extra and stored under the external download
 * directory. onCreate rejects names that resolve outside that directory, then FetchMovieListTask
 * loads a JSON file list from the server. The entry whose dataName matches the file decides what
 * happens next. If the local copy exists with the same MD5 it plays at once; otherwise
 * DownloadMovieTask fetches it, and the listener plays it on success or finishes on failure. The
 * activity also finishes on a connection error, an empty list or no matching entry, and a touch on
 * the video finishes it with result 999.
 */
package jp.co.soltavex.legemon.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import jp.co.soltavex.legemon.billing.AppLog;
import jp.co.soltavex.legemon.billing.GameUtils;

public class MovieCardActivity extends Activity {
	private static String TAG = "MovieCardActivity";
	private Context context;
	/**
	 * Created in onStartBackgroundTask; the end and cancel callbacks dismiss it and rely on it
	 * already existing, which holds because onPreExecute always runs first.
	 */
	ProgressDialog progressDialog;
	DownloadMovieTask downloadTask;
	private String fileName = null;
	private String moviePath = null;
	/**
	 * Captured once in onCreate, before the list request starts; the list callback reads this
	 * snapshot instead of checking the disk again.
	 */
	private boolean fileExists = false;
	private VideoView videoView = null;

	//バックグラウンド処理のリスナ
	private ResultCallback listener = new ResultCallback() {
		// Runs on the UI thread from onPreExecute. The dialog ignores the back key, so its Cancel
		// button, which finishes the activity, is the only way out while downloading.
		@Override
		public void onStartBackgroundTask() {
			AppLog.log(TAG, "mListener:onStartBackgroundTask");
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Please wait");
			progressDialog.setMessage("Downloading data...");
			progressDialog.setCancelable(false);
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			progressDialog.show();
		}

		@Override
		public void onProgressUpdate(int progress) {
			AppLog.log(TAG, "mListener:onProgressUpdate");
		}

		// Reached only when doInBackground did not cancel, meaning the download succeeded; the
		// Long result is not used.
		@Override
		public void onEndBackgroundTask(Long result) {
			AppLog.log(TAG, "mListener:onEndBackgroundTask");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			playVideo();
		}

		// Reached through onCancelled after a failed download, so a failure closes the activity
		// without playing.
		@Override
		public void onCancelledTask() {
			AppLog.log(TAG, "mListener:onCancelledTask");
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.log(TAG, "onCreate");
		this.context = this;

		this.fileName = getIntent().getStringExtra("FILENAME");
		String movieDir = GameUtils.getExternalStorageDir()
				+ "/download/legend-jp/info/mi/";
		this.moviePath = movieDir + this.fileName;
		AppLog.log(TAG, "STRAGEPATH:" + moviePath);
		// Stops a FILENAME containing ".." or a separator from reading or writing outside the
		// movie directory.
		if (!isInsideDir(movieDir, this.moviePath)) {
			finish();
			return;
		}
		// The directory must exist before the existence check and before any download writes into
		// it.
		GameUtils.createDirectory(movieDir);
		fileExists = GameUtils.fileExists(this.moviePath);
		// onPostExecute is posted to the main thread and runs only after onCreate returns, so the
		// content view is already set when playVideo looks up the view.
		new FetchMovieListTask().execute(new Void[0]);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			setContentView(R.layout.movie_card);
		} catch (OutOfMemoryError | InflateException e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppLog.log(TAG, "onResume");
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. Adding the separator keeps
	 * a sibling like ".../mi2/a.mp4" from matching base ".../mi", and makes the base itself count
	 * as outside. Example: FILENAME "../x.mp4" canonicalises to ".../info/x.mp4", which lacks the
	 * ".../info/mi/" prefix, so the result is false. An IOException also yields false.
	 */
	private static boolean isInsideDir(String dir, String path) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 動画を再生する
	 */
	private void playVideo(){
		AppLog.log(TAG, "playVideo");
		// The view is looked up on each call and needs the movie_card layout already set.
		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setVideoPath(moviePath);
		videoView.start();
		// On completion it rewinds and starts again, so the movie loops until the user touches it.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.seekTo(0);
				videoView.start();
			}
		});
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//キャンセルとして次に遷移
				Intent data = new Intent();
				// The caller reads result code 999 as a cancel and moves to the next step; any
				// touch event, even the first down, ends the activity.
				MovieCardActivity.this.setResult(999, data);
				finish();
				return false;
			}
		});
	}
	
	/**
	 * 動画リストをバックグラウンドで取得する
	 */
	class FetchMovieListTask extends AsyncTask<Void, Void, ArrayList<DeviceInfo>> {
		@Override
		protected ArrayList<DeviceInfo> doInBackground(Void... args0) {
			// The list is null when the server answered with a status other than 200.
			ArrayList<DeviceInfo> list = requestMovieList();
			AppLog.log(TAG, "moviecCard.background.list:" + list);
			return list;
		}
		
		@Override
		protected void onPostExecute(ArrayList<DeviceInfo> list) {
			AppLog.log(TAG, "movieCard.onPostExecute:" + list);
			// A null list and an empty list both end the activity.
			if (list != null && list.size() > 0) {
				//先頭のエントリにエラーテキストが入っているか確認する
				String error = list.get(0).error;
				// requestMovieList reports an exception as a single entry whose only content is
				// error, so checking the first entry is enough.
				if( error != null && !"".equals(error) ){
					//サーバへのコネクトエラー
					Toast.makeText(MovieCardActivity.this, "Unable to connect to server." , Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				
				// Only the first entry whose dataName equals fileName is used; later duplicates
				// are never reached because of the return below.
				for (int i = 0; i < list.size(); i++) {
					DeviceInfo item = list.get(i);
					//ファイル名が一致するエントリを探す
					if (item.dataName.equals(fileName)) {
						//一致していた場合は
						//もうすでにファイルが存在している場合
						if (fileExists) {
							//ファイルが存在する場合
							AppLog.log(TAG, "STRAGEPATH:" + "ファイルがすでに存在します");
							String md5;
							try {
								//ファイルのMD5を取得する
								md5 = GameUtils.md5Hex(GameUtils.readFileBytes(moviePath));
								AppLog.log(TAG, "MOVIECARDMD5 :" + md5);
								AppLog.log(TAG, "movieCard.md5:" + item.md5);
								//一致する場合
								if (item.md5.equals(md5)) {
									AppLog.log(TAG, "Same MD5");
									playVideo();
								} else
									//一致しない場合
								{
									AppLog.log(TAG, "Different MD5");
									startDownload(item);
								}
							} catch (NoSuchAlgorithmException e) {
							} catch (IllegalArgumentException e) {
								//空のファイルはMD5を取れないので取り直す
								startDownload(item);
							}
						} else {
							//ファイルが存在しない場合
							AppLog.log(TAG, "DOQNLOAD:" + "ファイルが存在しません");
							startDownload(item);
						}
						return;
					}
				}
				//リストにファイル名に一致するエントリがない場合
				AppLog.log(TAG, "jsonに一致するファイル名が記載されていません。");
				finish();
			} else {
				//リストにエントリが1つもない場合
				AppLog.log(TAG, "jsonファイルがない、または空です。");
				finish();
			}
		}
		
		public void startDownload(DeviceInfo item){
			String url = item.urlScheme + "://" + item.filePath + "/" + item.dataName;
			downloadTask = new DownloadMovieTask(listener);
			downloadTask.execute(new String[] { url });
		}
	}

	/**
	 * 非同期で動画をダウンロードする
	 */
	public class DownloadMovieTask extends AsyncTask<String, Integer, Long>{
		public DownloadMovieTask(ResultCallback listener) {
		}

		@Override
		protected void onPreExecute() {
			//バックグラウンド処理をする前の処理
			listener.onStartBackgroundTask();
		}

		@Override
		protected Long doInBackground(String... params) {
			AppLog.log(TAG, "doInBackground - " + params[0]);
			// The file is written straight to moviePath, the same path that was hashed and will be
			// played.
			boolean result = GameUtils.downloadFile(params[0], moviePath);

			// This value is passed only to onEndBackgroundTask, which ignores it.
			Long nonNull = 123L;
			//ダウンロードに失敗した場合は、その旨をログに出力して終了する
			if (result) {
				AppLog.log(TAG, "DOWNLOAD:ダウンロードが成功しました。");
			} else {
				AppLog.log(TAG, "DOWNLOAD:ダウンロードに失敗しました。");
				// Cancelling from inside doInBackground makes AsyncTask call onCancelled instead
				// of onPostExecute, so the listener finishes the activity.
				cancel(false);
			}
			return nonNull;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			listener.onProgressUpdate(progress[0]);
		}

		@Override
		protected void onCancelled() {
			//バックグラウンド処理の中断の後処理
			listener.onCancelledTask();
		}

		@Override
		protected void onPostExecute(Long result) {
			listener.onEndBackgroundTask(result);
		}
	}

	/**
	 * 動画リストを取得する
	 */
	private ArrayList<DeviceInfo> requestMovieList() {
		// Stays null for a non-200 status; an exception replaces it with a one-entry error list.
		ArrayList<DeviceInfo> list = null;
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(
				"https://movie-cdn.example/download/card_movie/updateCardMovieResources.json");
		try {
			HttpResponse response = client.execute(get);
			int status = response.getStatusLine().getStatusCode();
			AppLog.log(TAG, "movieCard.HttpResponse_Status:" + status);
			if (status == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				// ByteArrayOutputStream.toString decodes the bytes with the platform default
				// charset.
				String responseString = out.toString();
				list = GameUtils.parseFileEntries(responseString);
			}
		} catch (UnknownError e){
			//予期しないエラー
			AppLog.logError(TAG, e.getMessage(), e);
			list = new ArrayList<DeviceInfo>();
			DeviceInfo item = new DeviceInfo();
			item.error = e.toString();
			list.add(item);		
		} catch (Exception e) {
			AppLog.logError(TAG, e.getMessage(), e);

			list = new ArrayList<DeviceInfo>();
			DeviceInfo item = new DeviceInfo();
			item.error = e.toString();
			list.add(item);		
		} finally {
			// Runs on every path, so the client's connections are released even when parsing
			// throws.
			client.getConnectionManager().shutdown();
		}
		return list;
	}
}
