/*
 * Downloads files over HTTP into a save directory on up to four background threads, resuming from
 * a byte count kept in a side .info file, and reports to registered DownloadListeners. addDownload
 * builds a task, and submitTask queues it and starts a worker. Each worker takes pending tasks,
 * holds them in allTasks while downloadFile runs, then removes them. Workers never call listeners
 * directly: they post numbered messages to messageHandler, which dispatches callbacks and
 * re-queues a failed task at the front for up to three attempts. The task lists are static and
 * shared by every instance.
 */
package com.veldelin.image.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DownloadManager {
	public static String defaultSaveDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Laifudao/cache/";
	/**
	 * Upper bound on concurrent workers; startWorker checks it against runningThreads under
	 * threadLock.
	 */
	private static int MAX_THREADS = 4;
	private static Integer runningThreads = 0;
	private static final Object threadLock = new Object();
	/**
	 * Tasks a worker is currently downloading; registerTask uses it to keep the same task from
	 * running twice.
	 */
	private static final List<DownloadTask> allTasks = new ArrayList<DownloadTask>();
	/**
	 * Waiting tasks; retries are inserted at index 0 so they run before new downloads.
	 */
	private static final List<DownloadTask> pendingTasks = new ArrayList<DownloadTask>();
	private static final List<DownloadTask> finishedTasks = new ArrayList<DownloadTask>();

	private boolean useInfoFile = true;
	/**
	 * Tasks last reported as canceled or as finally failed; a fresh non-priority submit removes
	 * the task from here.
	 */
	private final List<DownloadTask> activeTasks = new ArrayList<DownloadTask>();
	/**
	 * Ids of queued tasks, so that onTaskAdded fires once per queuing.
	 */
	private final ArrayList<Integer> activeIds = new ArrayList<Integer>();
	private List<DownloadListener> listeners = new ArrayList<DownloadListener>();

	/**
	 * Spaces become %20, and each run of the matched CJK ideographs is percent-encoded as UTF-8,
	 * leaving the rest of the URL as it is; "a b" becomes "a%20b".
	 */
	public static String encodeUrl(String url) {
		String encode = url.replace(" ", "%20");
		List<String> matches = findMatches(encode, "[\u4e00-\u9fa5]+");
		try {
			for (String str : matches)
				encode = encode.replace(str, URLEncoder.encode(str, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encode;
	}

	public static List<String> findMatches(String content, String patternStr) {
		List<String> matches = new ArrayList<String>();
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(content);
		while (matcher.find()) {
			matches.add(matcher.group());
		}
		return matches;
	}

	/**
	 * Creates the file and any missing parent directories. An existing file is kept as it is,
	 * which lets a partial download resume. Returns false for a null or empty path, when
	 * createNewFile returns false, or on IOException.
	 */
	private static synchronized boolean ensureFile(String path, long length) {
		if (path == null || path.length() == 0)
			return false;
		File f = new File(path);
		if (!f.exists()) {
			try {
				File d = f.getParentFile();
				if (d != null && !d.exists()) {
					if (!d.mkdirs()) {
						// If mkdirs failed, a exception will be threw when
						// createNewFile be invoked.
					}
				}
				if (f.createNewFile()) {
					// A known length is reserved by writing a zero char at offset length - 1; a
					// failure here is only logged and the file still counts as created.
					if (length > 0) {
						try {
							RandomAccessFile stream = new RandomAccessFile(f, "rw");
							stream.seek(length - 1);
							stream.writeChar(0);
							stream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {
					return false;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns false when an equal task is already in allTasks, so the worker skips it instead of
	 * downloading it twice.
	 */
	boolean registerTask(DownloadTask task) {
		synchronized (allTasks) {
			if (!allTasks.contains(task)) {
				allTasks.add(task);
				messageHandler.obtainMessage(1005, task).sendToTarget();
				return true;
			} else
				return false;
		}
	}

	private void removeFromAll(DownloadTask task) {
		synchronized (allTasks) {
			allTasks.remove(task);
		}
		messageHandler.obtainMessage(1005, task).sendToTarget();
	}

	private void addActive(DownloadTask task) {
		synchronized (activeTasks) {
			if (!activeTasks.contains(task))
				activeTasks.add(task);
		}
		messageHandler.obtainMessage(1005, task).sendToTarget();
	}

	private boolean removeActive(DownloadTask task) {
		synchronized (activeTasks) {
			return activeTasks.remove(task);
		}
	}

	/**
	 * The task joins the queue only when resetState returns true and it is neither running nor
	 * already queued. Ids are tracked separately, so a retry whose id was cleared by
	 * takeNextPending triggers onTaskAdded again.
	 */
	private void enqueue(DownloadTask task, boolean priority) {
		synchronized (pendingTasks) {
			if (task.resetState()) {
				if (allTasks.contains(task)) {
					return;
				}
				if (!pendingTasks.contains(task)) {
					if (priority)
						pendingTasks.add(0, task);
					else
						pendingTasks.add(task);
				}
			}

			messageHandler.obtainMessage(1005, task).sendToTarget();
		}

		synchronized (activeIds) {
			if (!activeIds.contains(task.id)) {
				activeIds.add(task.id);
				messageHandler.obtainMessage(998, task).sendToTarget();
			}
		}
	}

	private DownloadTask takeNextPending() {
		DownloadTask task = null;
		synchronized (pendingTasks) {
			// The first queued task in state 1 or 8 is taken, so a retry queued at the front goes first.
			for (int i = 0; i < pendingTasks.size(); i++)
				if (pendingTasks.get(i).state == 1
						|| pendingTasks.get(i).state == 8) {
					task = pendingTasks.get(i);
					break;
				}
		}

		if (task != null) {
			removePending(task);
		}

		return task;
	}

	/**
	 * Returns true only if the id was still tracked in activeIds.
	 */
	private boolean removePending(DownloadTask task) {
		boolean ret = false;

		synchronized (pendingTasks) {
			pendingTasks.remove(task);
		}
		messageHandler.obtainMessage(1005, task).sendToTarget();

		synchronized (activeIds) {
			if (activeIds.remove((Integer) task.id)) {
				ret = true;
			}
		}

		return ret;
	}

	private void addFinished(DownloadTask task) {
		synchronized (finishedTasks) {
			if (!finishedTasks.contains(task))
				finishedTasks.add(task);
			messageHandler.obtainMessage(1005, task).sendToTarget();
		}
	}

	/**
	 * A worker drains the pending queue until it is empty, then gives back its slot by
	 * decrementing runningThreads under threadLock.
	 */
	private class DownloadWorker extends Thread {
		DownloadTask currentTask = null;

		public DownloadWorker() {
		}

		@Override
		public void run() {
			if (currentTask == null) {
				while (MAX_THREADS >= runningThreads) {
					DownloadTask task = takeNextPending();
					if (task == null) {
						break;
					}

					// Every attempt raises tryCount, which the 1001 handler reads: failures after
					// tries 1 and 2 are retried, and a failure after try 3 is reported.
					if (registerTask(task)) {
						task.tryCount += 1;
						downloadFile(task);
						removeFromAll(task);
					}
				}

				synchronized (threadLock) {
					runningThreads--;
				}
			} else {
				currentTask.tryCount += 1;
				downloadFile(currentTask);
			}
		}

	}

	/**
	 * When all MAX_THREADS slots are busy, no thread is started and the task waits in pendingTasks
	 * for a running worker's loop.
	 */
	private void startWorker(DownloadTask task) {
		synchronized (threadLock) {
			if (runningThreads < MAX_THREADS) {
				DownloadWorker worker = new DownloadWorker();
				runningThreads += 1;
				worker.start();
			}
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that creates it, so all listener
	 * callbacks run on that thread, not on the workers.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 1000 carries the total length in arg1 and reports it through onTaskProgress.
			case 1000: {
				if (!(msg.obj instanceof DownloadTask))
					break;
				int contentLength = msg.arg1;
				DownloadTask task = (DownloadTask) msg.obj;
				for (int i = 0; i < listeners.size(); ++i) {
					listeners.get(i).onTaskProgress(task.id, task.url, contentLength);
				}
				break;
			}
			case 999: {
				break;
			}
			// 1001 ends an attempt. State 10 is silent and state 5 reports onTaskFinished. Any
			// other state is retried after 10 seconds while tryCount is below 3 and the state is
			// not 11; otherwise onTaskFailed is reported.
			case 1001: {
				if (!(msg.obj instanceof DownloadTask))
					break;
				DownloadTask task = (DownloadTask) msg.obj;
				if (task.state == 10)
					break;

				if (task.state == 5) {
					addActive(task);
					for (int i = 0; i < listeners.size(); ++i) {
						listeners.get(i).onTaskFinished(task.id, task.url, task.state, task.message);
					}
				} else {
					if (task.tryCount < 3 && task.state != 11) {
						messageHandler.sendMessageDelayed(messageHandler.obtainMessage(1004, task), 10000);
					} else {
						addActive(task);
						if (task.state == 11) {
						}
						for (int i = 0; i < listeners.size(); ++i) {
							listeners.get(i).onTaskFailed(task.id, task.url, task.state, task.message);
						}
					}
				}
				break;
			}
			case 1003: {
				if (!(msg.obj instanceof DownloadTask))
					break;
				DownloadTask task = (DownloadTask) msg.obj;
				addFinished(task);
				break;
			}
			// 1004 is the delayed retry: the task is resubmitted with priority, which keeps
			// tryCount and puts it at the front of the queue.
			case 1004: {
				if (!(msg.obj instanceof DownloadTask))
					break;
				DownloadTask task = (DownloadTask) msg.obj;

				try {
					submitTask(task, true);
				} catch (IllegalArgumentException e) {
				}
				break;
			}
			case 1005: {
				break;
			}
			// 998 reports a newly queued id through onTaskAdded.
			case 998: {
				if (!(msg.obj instanceof DownloadTask))
					break;

				DownloadTask task = (DownloadTask) msg.obj;
				if (task != null) {
					for (int i = 0; i < listeners.size(); ++i) {
						listeners.get(i).onTaskAdded(task.id, task.url);
					}
				}
				break;
			}
			// Progress updates use the task id as the message code, 1002 in arg2 as their mark and
			// the percent in arg1.
			default:
				if (msg.arg2 == 1002 && msg.obj instanceof DownloadTask) {
					DownloadTask task = (DownloadTask) msg.obj;
					int percent = msg.arg1;
					int downloadedBytes = task.progressBytes;

					for (int i = 0; i < listeners.size(); ++i) {
						listeners.get(i).onTaskUpdate(task.id, task.url, percent, downloadedBytes);
					}
				}
				break;
			}
		}
	};

	class TaskStoppedException extends Exception {
		public TaskStoppedException(String msg) {
			super(msg);
		}
	}

	/**
	 * Called before each read so that a state set elsewhere stops the transfer: 9 is turned into 5
	 * and reported as canceled, 8 as paused and 10 as deleted. Any other state lets the loop go
	 * on.
	 */
	private boolean checkState(DownloadTask task) throws TaskStoppedException {
		switch (task.state) {
		case 9:
			task.state = 5;
			// falls through to the canceled case
		case 5:
			throw new TaskStoppedException("Task canceled: task = " + task.localPath);
		case 8:
			throw new TaskStoppedException("Task paused: task = " + task.localPath);
		case 10:
			throw new TaskStoppedException("Task deleted: task = " + task.localPath);
		default:
			return true;
		}
	}

	/**
	 * Returns 0 on success or when the task is already in state 3, -1 when a file cannot be
	 * created, -2 on an unexpected setup error, and 1 after a failed or stopped transfer. Success
	 * sends 1003, -2 sends nothing, and the other outcomes send 1001 unless the task was paused.
	 */
	private int downloadFile(DownloadTask task) {
		if (task.state == 3)
			return 0;

		String filePath, infoFilePath;
		HttpURLConnection httpConn = null;
		RandomAccessFile fileStream = null;
		InputStream netStream = null;
		int finishedSize = 0;
		RandomAccessFile infoFileStream = null;
		int perc = 0;
		String errorMsg = null;
		try {
			filePath = getSaveDir(task) + task.localPath;
			if (!ensureFile(filePath, task.fileSize)) {
				task.state = 7;
				String msg = "Create file failed:" + filePath;
				System.out.println(msg);
				task.message = msg;
				messageHandler.obtainMessage(1001, task).sendToTarget();
				return -1;
			}
			// The .info file stores one int, the number of bytes already written, and it is the
			// only record used to resume.
			if (useInfoFile) {
				infoFilePath = filePath + ".info";
				if (!ensureFile(infoFilePath, 0)) {
					task.state = 7;
					String msg = "Create file failed:" + infoFilePath;
					System.out.println(msg);
					task.message = msg;
					messageHandler.obtainMessage(1001, task).sendToTarget();
					return -1;
				}
			} else {
				infoFilePath = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -2;
		}

		try {
			task.state = 2;
			messageHandler.obtainMessage(999, task).sendToTarget();

			URL myURL = new URL(task.url);
			httpConn = (HttpURLConnection) myURL.openConnection();
			fileStream = new RandomAccessFile(filePath, "rw");
			infoFileStream = null;
			if (useInfoFile) {
				infoFileStream = new RandomAccessFile(infoFilePath, "rw");

				// An unreadable info file is logged and the download starts from zero.
				try {
					if (infoFileStream.length() > 0)
						finishedSize = infoFileStream.readInt();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			if (finishedSize > 0) {
				// Send RANGE request to try resume from break point.
				String myHeaderName = "RANGE";
				String myHeaderValue = "bytes=" + finishedSize + "-";
				httpConn.setRequestProperty(myHeaderName, myHeaderValue);
				fileStream.seek(finishedSize);
			}

			httpConn.setRequestProperty("User-Agent", "HexinClient");
			httpConn.setReadTimeout(20 * 1000);
			httpConn.setConnectTimeout(20 * 1000);

			int httpResp = httpConn.getResponseCode();
			if (httpResp != HttpURLConnection.HTTP_OK && httpResp != HttpURLConnection.HTTP_PARTIAL) {
				throw new Exception("Connect to server error, response code = " + httpResp);
			}
			// A server that ignores the range sends the whole file with 200: it is written from the start.
			if (httpResp == HttpURLConnection.HTTP_OK && finishedSize > 0) {
				finishedSize = 0;
				fileStream.seek(0);
			}

			netStream = httpConn.getInputStream();

			int contentLength = httpConn.getContentLength();
			// Content-Length covers only the requested range, so the resumed offset is added back.
			// With 400 bytes on disk and a reply of 600, the total is 1000. An unknown length (-1) stays
			// unknown.
			if (contentLength >= 0)
				contentLength = contentLength + finishedSize;
			if (contentLength <= 0) {
				contentLength = task.fileSize;
				messageHandler.obtainMessage(1000, contentLength, 0, task).sendToTarget();
				// Without a length, the body is read only when the server sends a
				// Transfer-Encoding header; otherwise the attempt fails with state 4.
				if (httpConn.getHeaderField("Transfer-Encoding") == null) {
					throw new Exception("Connect to server sucess, but server return a -1 content length. And we can not get Transfer-Encoding header info.");
				}
			} else {
				messageHandler.obtainMessage(1000, contentLength, 0, task).sendToTarget();
			}

			byte[] buffer = new byte[1024];
			int count = 0;
			perc = 0;
			// Each chunk of up to 1024 bytes is written and the new byte count is saved to the
			// info file before progress is computed.
			while (checkState(task) && (count = netStream.read(buffer)) > 0) {
				fileStream.write(buffer, 0, count);
				finishedSize += count;
				if (infoFileStream != null) {
					infoFileStream.seek(0);
					infoFileStream.writeInt(finishedSize);
				}
				if (contentLength > 0) {
					// With 250 of 1000 bytes the percent is 25. A message is sent only when the
					// whole-number percent changes, and older queued updates for the task are
					// dropped unless it has reached 100.
					perc = (int) (100.0 * finishedSize / contentLength);
					if (perc != task.progress) {
						task.progress = perc;
						task.progressBytes = finishedSize;
						if (perc < 100) {
							messageHandler.removeMessages(task.id);
						}
						messageHandler.obtainMessage(task.id, perc, 1002, task).sendToTarget();
					}

					messageHandler.obtainMessage(1005, task).sendToTarget();

				}
			}

			// When the length is unknown, a single 100 percent update is sent once at least
			// fileSize bytes have arrived, and the info file is then removed.
			if (contentLength <= 0 && finishedSize >= task.fileSize) {
				perc = 100;
				messageHandler.obtainMessage(task.id, 100, 1002, task).sendToTarget();
			}

			// State 3 marks success, and 1003 records the task in finishedTasks; listeners learn
			// of completion only through a 100 percent update.
			task.state = 3;
			messageHandler.obtainMessage(1003, task).sendToTarget();
			return 0;
		} catch (MalformedURLException e) {
			errorMsg = e.getClass().getSimpleName() + ":" + e.getMessage();
			e.printStackTrace();
			task.state = 4;
		} catch (IOException e) {
			e.printStackTrace();
			errorMsg = e.getClass().getSimpleName() + ":" + e.getMessage();
			// A message containing ENOSPC (no space left on the device) sets state 11, which the
			// 1001 handler never retries; other I/O errors set state 6.
			if (e.getMessage() != null && e.getMessage().toUpperCase().contains("ENOSPC")) {
				task.state = 11;
			} else {
				task.state = 6;
			}

		} catch (TaskStoppedException e) {
			// A stop keeps the state set by whoever stopped it; checkState has already turned 9
			// into 5.
			errorMsg = e.getClass().getSimpleName() + ":" + e.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			errorMsg = e.getClass().getSimpleName() + ":" + e.getMessage();
			task.state = 4;
		} finally {
			try {
				if (fileStream != null)
					fileStream.close();

				if (infoFileStream != null) {
					infoFileStream.close();
					// The info file is deleted only after 100 percent is reached, so a stopped or
					// failed download can resume from it.
					if (perc >= 100) {
						File f = new File(infoFilePath);
						f.delete();
					}
				}

				if (netStream != null)
					netStream.close();
				if (httpConn != null)
					httpConn.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// A pause sends no 1001, so no retry is scheduled and no listener is called, and the task
		// can resume.
		if (task.state != 8) {
			task.message = errorMsg;
			messageHandler.obtainMessage(1001, task).sendToTarget();
		}
		return 1;
	}

	/**
	 * A new submit resets tryCount and removes the task from activeTasks; a priority retry leaves
	 * both, so the attempt count carries over.
	 */
	boolean submitTask(DownloadTask task, boolean priority) {
		if (!priority) {
			task.tryCount = 0;
			removeActive(task);
		}

		enqueue(task, priority);
		startWorker(task);
		return true;
	}

	private String getSaveDir(DownloadTask task) {
		String dir = saveDir;
		if (!dir.endsWith("/")) {
			dir += "/";
		}

		return dir;
	}

	private String saveDir = defaultSaveDir;

	public void addListener(DownloadListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Throws IllegalArgumentException on an empty url or name, and returns false while an equal
	 * task is in allTasks.
	 */
	public synchronized boolean addDownload(int id, String url, String localPath, String name, int fileSize) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("Url illegal: url empty");
		}

		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("File name empty, name = " + name);

		DownloadTask task = new DownloadTask(id, encodeUrl(url), localPath, name, fileSize);
		return allTasks.contains(task) ? false : submitTask(task, false);
	}

	public void removeListener(DownloadListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Callbacks arrive on the handler's thread: onTaskAdded when a task is queued, onTaskProgress
	 * with the total length, onTaskUpdate for each percent change, onTaskFinished for a cancel and
	 * onTaskFailed after the last failed attempt.
	 */
	public interface DownloadListener {
		void onTaskAdded(int id, String url);

		void onTaskProgress(int id, String url, int contentLength);

		void onTaskUpdate(int id, String url, int percent, int downloadedBytes);

		void onTaskFinished(int id, String url, int state, String msg);

		void onTaskFailed(int id, String url, int state, String msg);
	}
}
