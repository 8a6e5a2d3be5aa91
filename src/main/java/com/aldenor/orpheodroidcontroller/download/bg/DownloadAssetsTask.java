/*
 * Downloads the assets queued in an InfoDownload on an AsyncTask background thread, writing each
 * missing source file of an asset into the assets folder and extracting zip sources into a folder
 * under the zips path. doInBackground keeps peeking the head of the queue and hands it to
 * downloadAsset, which removes the asset only once all its sources are saved, so an asset skipped
 * for lack of connection is retried on the next pass. Pause and cancel requests reach the worker
 * through a shared ThreadControl, while the cancel flag and the error field carry the outcome back
 * to doInBackground and onPostExecute. Progress goes to two handlers, at most once per second.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.R;
import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidutils.Connection;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadAssetsTask extends AsyncTask<String, Integer, Object>{

	 private static final String TAG = DownloadAssetsTask.class.getSimpleName();

	 //Application context
	 private final WeakReference<Context> applicationContext;

	 //DB Manager
	 private IDataPersistence dataPersistence;

	 //Destination path
	 private String destinationAssetsPath;
	 private String destinationZipsPath;

	 //Handler to manage events from the task
	 private DownloadAssetHandler handler;
	 /**
	  * Receives the asset-level and failure events, while handler only gets progress; it is set
	  * through setGlobalHandler, which has to be called before execution because several paths
	  * call it without a null check.
	  */
	 private DownloadAssetHandler globalHandler;

	 // Pause
	 private boolean pause = false;
	 /**
	  * Set when the worker must stop: a ThreadControl cancel, a failed source or a failed
	  * extraction; doInBackground checks it to end its loop.
	  */
	 private boolean cancel = false;

	 private ThreadControl tControl;

	 private static final int TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI = 1000;
	 /**
	  * Initialised at construction, so the first progress callback comes at least one second after
	  * the task was created.
	  */
	 private long lastTimeUIRefreshed = System.currentTimeMillis();

	 /**
	  * Limits the no-internet failure event to one per doInBackground run, even though the 5 s
	  * retry can repeat many times.
	  */
	 private boolean internetConnectionProblemAnnouncedOnce = false;

	 // Read buffer size -- 1 KB
	 private int buf = 1024;
	 private String taskId;
	 private InfoDownload infoDownload;
	 /**
	  * Kept as fields rather than locals; the finally block in downloadSource resets them to null,
	  * which the old download path relies on when it checks input == null to detect a non-OK
	  * response.
	  */
	 private InputStream input = null;
	 private OutputStream output = null;

	 private Exception error;

	 //constructor
	 public DownloadAssetsTask(Context applicationContext,
	                           String destinationFiles,
	                           String destinationZips,
	                           IDataPersistence dataPersistence,
	                           DownloadAssetHandler handler,
	                           String taskId,
	                           InfoDownload infosDownload){

		 Log.d(TAG, "Create DownloadAssetsTask");

		 this.applicationContext = new WeakReference<>(applicationContext.getApplicationContext());

		 this.tControl = new ThreadControl();
		 this.dataPersistence = dataPersistence;
		 this.handler = handler;
		 this.destinationAssetsPath = destinationFiles;
		 this.destinationZipsPath = destinationZips;
		 this.taskId = taskId;
		 this.infoDownload = infosDownload; // TODO manage if the infosDownload is null
	 }


	 @Override
	 protected void onPreExecute() {
		 super.onPreExecute();
		 Log.d(TAG, "onPreExecute: " + taskId);

		 // Runs on the UI thread before doInBackground, so both target folders exist before the
		 // first file or extraction is written.
		 File destinationAssets = new File(destinationAssetsPath + "/");
		 if(!destinationAssets.exists()){
			 destinationAssets.mkdirs();
		 }

		 File destinationZips = new File(destinationZipsPath + "/");
		 if(!destinationZips.exists()){
		 	 destinationZips.mkdirs();
		 }

	 }

	 @Override
	 protected void onProgressUpdate(Integer... values) {
		 super.onProgressUpdate(values);

	 }

	 @Override
	 protected Object doInBackground(String... strings) {

		 Log.d(TAG, "doInBackground: " + taskId);
		 // Reset so that a new run announces a lost connection again.
		 internetConnectionProblemAnnouncedOnce = false;
		 long start = System.currentTimeMillis();

		 // The loop ends only when the queue is empty or cancel is set; an asset that fails
		 // without setting cancel (no internet) stays at the head and is tried again.
		 while (!infoDownload.getAssetsToDownload().isEmpty() && !cancel){
			 //Get the first asset-download
			 DownloadAsset da = infoDownload.getAssetsToDownload().peek();

			 // Download the asset
			 try {
				 long startTask = System.currentTimeMillis();
				 downloadAsset(applicationContext.get(), da);
				 Log.d(TAG, "Time to DL one asset : "+ (System.currentTimeMillis() - startTask)+" ms for task " + taskId);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
		 }

		 // Returns false on cancel and null otherwise; onPostExecute ignores this value and only
		 // looks at the error field.
		 if(cancel){
			 Log.d(TAG, "Task canceled after "+(System.currentTimeMillis() - start)+" ms for task " + taskId);
			 return false;
		 }else{
			 Log.d(TAG, "Time to DL all assets : "+(System.currentTimeMillis() - start)+" ms for task " + taskId);
			 return null;
		 }
	 }

	 @Override
	 protected void onPostExecute(Object o) {
		 super.onPostExecute(o);
		 Log.d(TAG, "onPostExecute: " + taskId);
		 if(error != null){
			 this.globalHandler.onFailureDownloadTask(taskId, error);
		 }
	 }

	 /* PRIVATE */
	 private void downloadAsset(Context context, DownloadAsset da) throws InterruptedException {

	 	//TODO control if it is requiered or if the handler can be null and nothing is happened (onDownloadedAsset)
		 if(da.getAsset().getSourceList() == null){
			 // An asset with no source list has nothing to fetch, so it is reported as done and
			 // dequeued at once.
			 this.globalHandler.onDownloadedAsset(da);
			 infoDownload.getAssetsToDownload().remove(da);
			 return;
		 }

		 //Check if the task has been cancelled
		 if(tControl.isCancelled()){
			 cancel = true;
			 return;
		 }

		 //Check if internet is connected
		 if(!Connection.isInternetConnected(context)){
			 // The method returns without dequeuing, so after the 5 s sleep doInBackground retries
			 // the same asset.
			 try {
				 //Send the failure one time to prevent spaming the UI
				 if(!internetConnectionProblemAnnouncedOnce){
					 this.globalHandler.onFailureDownloadTask(taskId, new Throwable(TranslationManager.getInstance().getTranslationForDefaultLocale(context, "loading_internet_problem")));
					 internetConnectionProblemAnnouncedOnce = true;
				 }
				 //Sleep 5 seconds then check again if internet
				 Thread.sleep(5000);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
			 return;
		 }

		 //Flag to know if all sources of the asset have been downloaded
		 // true if all is OK, false if one source wasn't downloaded completely
		 boolean success = true;

		 //Loop all sources to download
		 for(Source source : da.getAsset().getSourceList()){

			 //Check if the task has been cancelled
			 if(tControl.isCancelled()){
				 cancel = true;
				 return;
			 }

			 //Waiting if the task has been paused
			 tControl.waitIfPaused();

			 //Test if the source has already been downloaded
			 if(!dataPersistence.isSourceSaved(source.getUri())){

				 //Filename
				 String uri = source.getUri();
				 String localFilename = uri.substring(uri.lastIndexOf('/')+1);

				 //LocalSource
				 SourceDB localSource = new SourceDB(source.getUri(), localFilename, destinationAssetsPath + "/" + localFilename, source.getFilesize());

				 //Start download
				 if(downloadSource(source, localFilename, da)){
					 //Update database
					 this.dataPersistence.saveSource(localSource, null);
				 }
				 else{
					 // The loop still goes on to the remaining sources, but the asset is then
					 // neither reported nor dequeued, because the check below sets cancel.
					 success = false;
				 }
			 }
		 }

		 //Check if the task has been cancelled
		 if(!success || tControl.isCancelled()){
			 this.cancel = true;
			 return;
		 }

		 this.globalHandler.onDownloadedAsset(da);
		 infoDownload.getAssetsToDownload().remove(da);
	 }

	 private boolean downloadSource(Source source, String localFilename, DownloadAsset da){

		 long filesize = source.getFilesize();
		 byte[] data = new byte[buf];
		 long total = 0;
		 int count = 0;
		 String local_uri = destinationAssetsPath + "/" + localFilename;

		 //Get source uri & check if we need to change the server name
		 String uri = source.getUri();
		 if (ServerManager.getInstance().getCheckedServer() != null && uri != null) {
			 String[] servers = this.dataPersistence.getServerURIs();
			 for (String server : servers) {
				 uri = uri.replace(server, ServerManager.getInstance().getCheckedServer().getUri());

				 if (!uri.equals(source.getUri())) {
					 break;
				 }
			 }
		 }


		 da.setState(DLState.DOWNLOADING);

		 Log.d(TAG, "source uri = " + uri + " PRIORITY = " + da.getPriority());
		 HttpEntity entity;
		 boolean zipFile = false;

		 // The extraction step further down runs only when the source format contains "zip".
		 if(source.getFormat().contains("zip")){
			 zipFile = true;
		 }

		 try {
			 URL url = new URL(uri);
			 HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			 //Download using old method
			 if (this.applicationContext.get().getResources().getBoolean(R.bool.download_manager_use_old)) {

				 int timeoutConnection = 20000; // 20 s before timeout
				 int timeoutSocket = 20000; // 20 s before timeout

				 BasicHttpParams httpParameters = new BasicHttpParams();

				 HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				 HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				 HttpClient client = new DefaultHttpClient(httpParameters);

				 HttpGet getRequest = new HttpGet(uri);

				 HttpResponse response = client.execute(getRequest);
				 entity = response.getEntity();
				 if (entity != null) {
					 if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						 input = new BufferedInputStream(entity.getContent());
						 output = new FileOutputStream(local_uri);
					 }
				 }
				 // input stays null when the entity is missing or the status is not 200, and both
				 // cases end here as an IOException that is caught below and stored as error.
				 if (input == null) {
					 throw new IOException("Unexpected response: " + response.getStatusLine());
				 }

				 //Download using the urlConnection
			 } else {
				 input = new BufferedInputStream(urlConnection.getInputStream());
				 output = new FileOutputStream(local_uri);
			 }

			 /* DOWNLOAD */
			 while ((count = input.read(data)) != -1) {
				 output.write(data, 0, count);
				 total += count;

				 // Percentage of the declared file size, e.g. 512 of 2048 bytes gives 25; with a
				 // filesize of 0 the float quotient is infinite and the int cast yields
				 // Integer.MAX_VALUE.
				 int progressValue = (int) (((float) total / filesize) * 100);
				 da.setProgress(progressValue);
				 da.setDownloadedBytes(total);

				 long now = System.currentTimeMillis();
				 // Throttles handler callbacks to one per TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI ms,
				 // however small the reads are.
				 if (now >= lastTimeUIRefreshed + TIME_BETWEEN_PROGRESS_DISPLAY_BY_UI) {
					 this.handler.onDownloadingAsset(da);
					 this.globalHandler.onDownloadingAsset(da);
					 lastTimeUIRefreshed = now;
				 }

				 // Blocks inside the read loop while paused, so a pause takes effect within one 1
				 // KB buffer and the connection stays open.
				 tControl.waitIfPaused();

				 /* CHECK IF WE HAVE TO CANCEL */
				 if (tControl.isCancelled()) {
					 // TODO update: partially downloaded
					 da.setState(DLState.PAUSED);
					 this.cancel = true;
					 return false;
				 }

			 }

			 urlConnection.disconnect();
		 } catch (IOException e) {
			 e.printStackTrace();
			 // Stored so that onPostExecute can report it; only I/O failures are recorded, while
			 // an interrupt during a pause just fails the source.
			 this.error= e;
			 return false;
		 } catch (InterruptedException e) {
			 e.printStackTrace();
			 return false;
		 }finally {
			 try {
				 // Runs on every exit, including the cancel return inside the loop, so both
				 // streams are closed before the next source reuses the fields.
				 if (output != null) output.close();
				 if (input != null) input.close();
			 } catch (IOException e) { /**/ }
			 input = null;
			 output = null;

		 }

		 /* TEST IF ZIPFILE AND UNZIP */
		 boolean unzipSuccess = false;
		 if(zipFile){
			 // The archive is extracted into a folder named after the downloaded file, without
			 // ".zip", under the zips path: where the map, KRPANO and 360 screens read it.
			 unzipSuccess = unzipPack(destinationZipsPath + localFilename.replace(".zip", "") +"/", local_uri);
			 Log.d(TAG, "Extract success = " + unzipSuccess);
		 }
		 else{
			 unzipSuccess = true;
		 }


		 // A cancel raised while this source was downloading also counts as failure here, even
		 // when the file itself completed.
		 if(this.cancel || !unzipSuccess){
		 	return false;
		 }else{
		 	return true;
		 }

	 }

	 /**
	  * Skips skipBytes bytes in chunks of at most buf, e.g. 2500 bytes becomes 1024, 1024 and a
	  * final 452.
	  */
	 private void skipBytesAlreadyDownloaded(int skipBytes, BufferedInputStream bis) {
		 if (skipBytes > 0) {
			 for (int i=0; i < skipBytes; i+=buf) {
				 if(skipBytes-i < buf) {
					 skipBytes(skipBytes-i, bis);
					 break;
				 } else {
					 skipBytes(buf, bis);
				 }
			 }
		 }
	 }

	 /**
	  * Calls itself again with the remainder while skip returns less than requested; an
	  * IOException is only printed.
	  */
	 private void skipBytes(long toSkip, BufferedInputStream bis) {
		 try {
			 long result = bis.skip(toSkip);
			 if (result != toSkip) {
				 skipBytes(toSkip - result, bis);
			 }
		 } catch (IOException e) {
			 e.printStackTrace();
		 }

	 }

	 private boolean unzipPack(String pathZip, String locationFile) {

		 new File(pathZip).mkdir();

		 try {
			 InputStream is;
			 ZipInputStream zis;
			 is = new FileInputStream(locationFile);
			 FileOutputStream fos;
			 byte[] buffer = new byte[16384];
			 zis = new ZipInputStream(is);
			 ZipEntry ze;
			 // Canonical form of the target folder with a trailing separator, used to drop entries
			 // whose resolved path, for example through "../", lands outside it.
			 String targetDir = new File(pathZip).getCanonicalPath() + File.separator;
			 while ((ze = zis.getNextEntry()) != null) {
				 if(ze.isDirectory())
				 {
					 new File(pathZip+ze.getName()).mkdir();
				 }
				 else
				 {
					 String filename = ze.getName();
					 String canonicalPath = new File(pathZip+filename).getCanonicalPath();

					 //Skip entries that would be extracted outside the target folder
					 if (!canonicalPath.startsWith(targetDir)) {
						 continue;
					 }

					 // Splits the resolved path at its last "/" into a parent folder, created with
					 // mkdirs, and a file name.
					 String name = canonicalPath.substring(canonicalPath.lastIndexOf("/") + 1);
					 String folder = canonicalPath.substring(0, canonicalPath.lastIndexOf("/"));

					 //Create not-existing path for the entries
					 File f = new File(folder);
					 f.mkdirs();

					 //Create or replace file
					 f = new File(folder, name);
					 // Has no effect if the file already exists; the FileOutputStream below
					 // truncates it, so an entry overwrites an earlier extraction.
					 f.createNewFile();

					 fos = new FileOutputStream(f);
					 int len;

					 Log.d(getClass().getSimpleName(), "Unzipping: "+f.getCanonicalPath());

					 while ((len = zis.read(buffer)) > 0) {
						 fos.write(buffer, 0, len);
					 }

					 fos.close();
				 }

			 }

			 is.close();

			 // Also returns true for an archive with no entries; only an IOException sets error
			 // and returns false.
			 return true;

		 } catch(IOException e)  {
			 e.printStackTrace();
			 this.error = e;

			 return false;
		 }

	 }

	 /* PUBLIC */
	 public void cancelDownload(){
		 Log.d(TAG, "cancelDownload: " + taskId);
		 // Unlike stop, this also sets the local cancel flag right away and notifies the global
		 // handler.
		 tControl.cancel();
		 this.cancel = true;
		 this.globalHandler.onCancelDownloadTask(taskId);
	 }

	 public boolean isPause(){
		 return pause;
	 }

	 public void pause(){
		 Log.d(TAG, "pause download: " + taskId);
		 // The flag is only read back through isPause; the worker is actually held by
		 // tControl.waitIfPaused.
		 pause = true;
		 tControl.pause();
	 }

	 public void stop(){
	 	// Signals ThreadControl only; the worker notices at its next isCancelled check, and no
	 	// handler is notified.
	 	this.tControl.cancel();
	 }

	 public void resume(){
		 Log.d(TAG, "resume download: " + taskId);
		 pause = false;
		 // Releases a worker blocked in waitIfPaused, which resumes in the same source and read
		 // loop.
		 tControl.resume();
	 }

	 public InfoDownload getInfoDownload() {
		 return infoDownload;
	 }

	 public DownloadAssetHandler getDownloadAssetHandler() {
		 return handler;
	 }

	 public void setDownloadAssetHandler(DownloadAssetHandler handler){
	 	this.handler = handler;
	 }

	 public void setGlobalHandler(DownloadAssetHandler handler) { this.globalHandler = handler; }
}
