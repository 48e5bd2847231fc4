/*
 * Runs shell commands in one long-lived `su` or `sh` process and captures each batch's standard
 * output and standard error separately. connect starts the process and one reader thread per
 * output stream; for the root modes it runs `id` and looks for "uid=0", and under ROOT_PREFERRED
 * it falls back to plain `sh` if that fails. execute allows one batch at a time, wraps the
 * commands between random start and end markers echoed to both streams, and blocks until both
 * readers have seen the end marker. The text between the markers becomes the result.
 * ShellProcessExecutor gives callers their own result buffers, and RootShellProcessConnectorTask
 * connects off the UI thread and reports the outcome to a listener.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ShellProcess {
	/**
	 * Indexes into the reader array and result buffers; adding one gives the shell's file
	 * descriptor numbers 1 and 2.
	 */
	private static final int STDOUT = 0;
	private static final int STDERR = 1;
	
	private static final String SU_COMMAND = "su";
	private static final String SH_COMMAND = "sh";
	private static final String GET_UID_COMMAND = "id";
	
	/**
	 * Appended after every command so each one is terminated and sent as a complete line.
	 */
	private static final String COMMANDS_SEPARATOR = ";\n";

	/**
	 * The %s is replaced by a marker, so "echo" writes it to descriptor 1 here and to descriptor 2
	 * in the next constant.
	 */
	private static final String ECHO_USING_STDOUT = "echo \"%s\"  >&" + (STDOUT+1);
	private static final String ECHO_USING_STDERR = "echo \"%s\"  >&" + (STDERR+1);

	public enum RootMode { ROOT_NOT_NEEDED, ROOT_PREFERRED, ROOT_REQUIRED };
	
	private final RootMode iRootMode;
	private SecureRandom iSecureRandom;
	private boolean iRoot;
	private final Object iReadSyncObject;
	/**
	 * Set by execute while it waits for results; cleared under iReadSyncObject once both streams
	 * have shown the end marker, or by disconnect.
	 */
	private boolean iWaiting;
	private final Object iRunSyncObject;
	/**
	 * Guarded by iRunSyncObject; true while a batch is between setLock and unsetLock.
	 */
	private boolean iRunning;
	private boolean iConnecting;
	private boolean iConnected;
	
	private Process iProcess = null;
	private OutputStream iInputStream = null;
	private ShellOutputReaderThread[] iOutputReaderThreads = new ShellOutputReaderThread[]{ null, null };
	/**
	 * Markers for the batch in flight, regenerated by every execute call.
	 */
	private String iStartBlock, iEndBlock;
	
	public ShellProcess(Context context, RootMode rootMode) {
		iRootMode = rootMode;
		iSecureRandom = null;
		iRoot = false;
		iRunning = false;
		iConnecting = false;
		iConnected = false;
		iReadSyncObject = new Object();
		iRunSyncObject = new Object();
		LogUtilities.show(this, "Class created");
	}
	
	@Override
	protected void finalize() throws Exception {
		disconnect();
		LogUtilities.show(this, "Class destroyed");
	}
	
	/**
	 * Uses the normal execute path, which works mid-connect because connect() sets iConnected
	 * first. The result is true only if execute succeeded, stdout is non-empty and it contains
	 * "uid=0".
	 */
	private boolean gotRootPermissions() throws Exception {
		StringBuffer stdout = new StringBuffer(), stderr = new StringBuffer();

		List<String> commands = new ArrayList<String>();
		commands.add(GET_UID_COMMAND);
		return execute(commands, stdout, stderr) && stdout.length() > 0 ? StringBufferUtilities.toString(stdout).contains("uid=0") : false;
	}
	
	/**
	 * On any failure, including a rejected root check, disconnect tears down whatever was started,
	 * so the fallback attempt begins from a clean state.
	 */
	private boolean connect(boolean root) {
		boolean res = true;
		try {
			iProcess = Runtime.getRuntime().exec(root ? SU_COMMAND : SH_COMMAND);

			iInputStream = iProcess.getOutputStream();

			iOutputReaderThreads[STDOUT] = new ShellOutputReaderThread(iProcess.getInputStream(), "STDOUT");
			iOutputReaderThreads[STDOUT].start();

			iOutputReaderThreads[STDERR] = new ShellOutputReaderThread(iProcess.getErrorStream(), "STDERR");
			iOutputReaderThreads[STDERR].start();

			if (root && !gotRootPermissions()) throw new Exception("Root access rejected by user or device isn't rooted");
		} catch (Exception e) {
			LogUtilities.show(this, e);
			disconnect();
			res = false;
		}
		return res;
	}

	public synchronized boolean connect() {
		boolean res = true;
		if (!isConnected()) {
			iConnected = true;
			iConnecting = true;
			LogUtilities.show(this, String.format("Trying to start shell session (root %s)",
					iRootMode == RootMode.ROOT_NOT_NEEDED ? "isn't needed" : (iRootMode == RootMode.ROOT_REQUIRED ? "is required" : "isn't required, but preferred")));
			res = connect(iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			LogUtilities.show(this, String.format("Shell %s started", res ? "is" : "isn't"));
			// For example, with ROOT_PREFERRED on a device where `id` lacks "uid=0", the first
			// attempt fails, iRoot stays false, and a plain `sh` session is started.
			iRoot = res && (iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			if (!res && iRootMode == RootMode.ROOT_PREFERRED) {
				LogUtilities.show(this, "Trying to start shell session without root permissions");
				res = connect(false);
				LogUtilities.show(this, String.format("Shell without root permissions %s started", res ? "is" : "isn't"));
			}
			iRunning = false;
			iConnected = res;
			iConnecting = false;
		}
		return res;
	}

	/**
	 * Also runs from a reader thread on unexpected EOF. Cancelling the readers closes their
	 * streams so blocked reads end.
	 */
	public void disconnect() {
		if (isConnected()) {
			try {
				LogUtilities.show(this, "Trying to end shell connections");
				if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].cancel();
				if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].cancel();
				if (iInputStream != null) iInputStream.close();
				try { if (iProcess != null) iProcess.destroy(); } catch (Exception e) { }
				LogUtilities.show(this, "Shell connections are ended");
			} catch (Exception e) {
				LogUtilities.show(this, e);
			} finally {
				iProcess = null;
				iInputStream = null;
				iOutputReaderThreads[STDERR] = iOutputReaderThreads[STDOUT] = null;
				iConnected = false;
				// Wakes an execute call blocked on results; it then returns false because
				// iConnected is already false.
				synchronized(iReadSyncObject) {
					iWaiting = false;
					iReadSyncObject.notify();
				}
			}
		}
	}

	public boolean isConnected() {
		return iConnected;
	}

	public boolean isConnecting() {
		return iConnecting;
	}
	
	public boolean isRunning() {
		return iRunning;
	}

	public boolean isRoot() {
		return isConnected() && iRoot;
	}

	/**
	 * Cuts this batch's text out of the reader's buffer. Example:
	 * "<begin>X</begin>\nhi\n<end>X</end>\n" yields "hi"; the +1 skips the newline after the start
	 * marker and a newline just before the end marker is dropped. If nothing lies between the
	 * markers, or either is missing, the result is null.
	 */
	private String getOutput(int stream) {
		String value = null;

		if (iOutputReaderThreads[stream] != null) {
			value = iOutputReaderThreads[stream].toString();
			int iini = value.indexOf(iStartBlock);
			int iend = value.indexOf(iEndBlock);
			if (iini != -1 && iend != -1 && iini < iend && iini+iStartBlock.length()+1 < iend) {
				if (value.substring(iend-1, iend).equals("\n")) value = value.substring(iini + iStartBlock.length() + 1, iend - 1);
				else value = value.substring(iini + iStartBlock.length() + 1, iend);
			} else value = null;
		}

		return value;
	}

	/**
	 * Drops the previous batch's text so marker searches see only the new batch.
	 */
	private void clear() {
		if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].clear();
		if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].clear();
	}

	/**
	 * Called by a reader after each stored line. It returns false once that reader's buffer holds
	 * the end marker, which sends the reader back to waiting. The waiting execute call is woken
	 * only when neither reader is still marked as started.
	 */
	private boolean onDataAvailableFromStream(ShellOutputReaderThread reader) {
		boolean res = true;
		synchronized(iReadSyncObject) {
			if (reader.toString().contains(iEndBlock)) {
				LogUtilities.show(this, String.format("End block has been readed from %s", reader == iOutputReaderThreads[STDOUT] ? "STDOUT" : "STDERR"));
				reader.commandEnded();
				boolean readed = !iOutputReaderThreads[STDOUT].isCommandStarted() && !iOutputReaderThreads[STDERR].isCommandStarted();
				if (readed) {
					LogUtilities.show(this, "End block has been readed from all streams");
					iWaiting = false;
					iReadSyncObject.notify();
				} else LogUtilities.show(this, "End block hasn't been readed from all streams");
				res = false;
			}
		}
		return res;
	}

	/**
	 * Flushes after each command so the shell receives it immediately.
	 */
	private void _execute(List<String> commands) throws Exception {
		for (String command : commands) {
			LogUtilities.show(this, "Executing shell command: " + command);
			iInputStream.write(StringUtilities.getBytes(command + COMMANDS_SEPARATOR));
			iInputStream.flush();
		}
	}

	/**
	 * Waits while another batch holds the lock and gives up if the session closed meanwhile.
	 * Returns true only when this caller now owns iRunning.
	 */
	private boolean setLock() throws Exception {
		boolean execute = true;
		synchronized(iRunSyncObject) {
			while (iRunning) {
				try { iRunSyncObject.wait(); } catch (Exception e) { }
				if (!isConnected()) {
			        LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
			        execute = false;
			        break;
				}
				if (!iRunning) break;
			}
			if (execute) {
				iRunning = true;
				LogUtilities.show(this, "Run sync object locked");
			}
		}
		return execute;
	}

	private void unsetLock() {
		synchronized(iRunSyncObject) {
			iRunning = false;
			iRunSyncObject.notify();
		}
		LogUtilities.show(this, "Run sync object unlocked");
	}

	/**
	 * Returns true when connected but given no commands. Otherwise it returns true only if the
	 * batch completed and the session is still connected afterwards.
	 */
	private boolean execute(List<String> commands, StringBuffer stdout, StringBuffer stderr) {
		boolean res = false;
		if (isConnected()) {
			res = true;
			if (commands != null && commands.size() > 0) {
				try {
					if (setLock()) {
						res = false;
						
						clear();
						
						if (iSecureRandom == null) iSecureRandom = SecureRandom.getInstance("SHA1PRNG");
						// Three non-negative random ints are joined in decimal, e.g. 12, 345 and 6
						// give "123456", so command output is unlikely to match the markers by
						// chance.
						String UUID = String.format("%d%d%d", Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()));
						iStartBlock = String.format("<begin>%s</begin>", UUID);
						iEndBlock = String.format("<end>%s</end>", UUID);
						
						LogUtilities.show(this, "Starting commands execution");
						// Markers go to both streams before and after the commands, so each
						// stream's output for the batch is bracketed even if the commands write to
						// only one.
						_execute(StringUtilities.getList(String.format(ECHO_USING_STDOUT, iStartBlock), String.format(ECHO_USING_STDERR, iStartBlock)));
						_execute(commands);
						_execute(StringUtilities.getList(String.format(ECHO_USING_STDOUT, iEndBlock), String.format(ECHO_USING_STDERR, iEndBlock)));
						LogUtilities.show(this, "Waiting for command execution results");

						// Readers read nothing until commandStarted, and output stays queued in
						// the pipe. onDataAvailableFromStream needs this monitor, so its end check
						// cannot run until wait() releases it here.
						synchronized(iReadSyncObject) {
							iOutputReaderThreads[STDOUT].commandStarted();
							iOutputReaderThreads[STDERR].commandStarted();
							iWaiting = true;
							while (iWaiting) try { iReadSyncObject.wait(); } catch (Exception e) { }
							StringBufferUtilities.set(stdout, getOutput(STDOUT));
							StringBufferUtilities.set(stderr, getOutput(STDERR));
						}
						
						LogUtilities.show(this, "Command execution results are now available, returning");
						res = isConnected();
					} else LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					unsetLock();
				}
			}
		} else LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
		return res;
	}
	
	/**
	 * doInBackground connects on a worker thread and onPostExecute reports on the UI thread.
	 * "Granted" means only that connect succeeded, which is root only for the root modes.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {
		public interface OnRootPermissionsListener {
			public void onRootPermissionsGranted(ShellProcess shellProcess, Object param);
			public void onRootPermissionsDenied(Object param);
		}

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;
		private final Object iParam;
		
		RootShellProcessConnectorTask(ShellProcess shellProcess, OnRootPermissionsListener listener, Object param) {
			iShellProcess = shellProcess;
			iListener = listener;
			iParam = param;
		}
		
		/**
		 * Creates a fresh session that requires root.
		 */
		RootShellProcessConnectorTask(Context context, OnRootPermissionsListener listener, Object param) {
			this(new ShellProcess(context, RootMode.ROOT_REQUIRED), listener, param);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			return iShellProcess.connect();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (iListener != null) {
				if (result) iListener.onRootPermissionsGranted(iShellProcess, iParam);
				else iListener.onRootPermissionsDenied(iParam);
			}
		}
		
		public static void start(ShellProcess shellProcess, OnRootPermissionsListener listener, Object param) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(shellProcess, listener, param));
		}
		
		public static void start(Context context, OnRootPermissionsListener listener, Object param) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(context, listener, param));
		}
	}
	
	public ShellProcessExecutor getShellProcessExecutor() {
		return new ShellProcessExecutor();
	}
	
	/**
	 * Holds the output of its most recent batch; each execute overwrites both buffers.
	 */
	public class ShellProcessExecutor {
		private StringBuffer[] iData;
		
		ShellProcessExecutor() {
			iData = new StringBuffer[]{ new StringBuffer(), new StringBuffer() };
		}
		
		public boolean execute(List<String> commands) {
			return ShellProcess.this.execute(commands, iData[STDOUT], iData[STDERR]);
		}
		
		/**
		 * A null array runs nothing and returns true.
		 */
		public boolean execute(String[] commands) {
			boolean res = true;
			if (commands != null) {
				List<String> commandsList = new ArrayList<String>();
				for (String command : commands) commandsList.add(command);
				res = execute(commandsList);
			}
			return res;
		}

		/**
		 * A null command runs nothing and returns true.
		 */
		public boolean execute(String command) {
			boolean res = true;
			if (command != null) {
				List<String> commandsList = new ArrayList<String>();
				commandsList.add(command);
				res = execute(commandsList);
			}
			return res;
		}
		
		private String getOutput(int stream) {
			return StringBufferUtilities.toString(iData[stream]);
		}

		public String getStandardOutput() {
			return getOutput(STDOUT);
		}

		public String getErrorOutput() {
			return getOutput(STDERR);
		}
		
		public boolean isRoot() {
			return ShellProcess.this.isRoot();
		}
	}
	
	/**
	 * Stores lines from one process stream between commandStarted and the end marker, then sleeps
	 * until the next batch.
	 */
	private class ShellOutputReaderThread extends Thread {
		private InputStream iStream;
		private String iDescription;
		private StringBuffer iData;
		private boolean iCommandStarted;
		private boolean iCancelled;
		
		ShellOutputReaderThread(InputStream stream, String description) {
			iStream = stream;
			iDescription = description;
			iData = new StringBuffer();
			iCommandStarted = false;
			iCancelled = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			cancel();
			super.finalize();
		}
		
		/**
		 * Closing the stream ends a blocked read, and notify wakes a thread parked in
		 * waitForCommand.
		 */
		public synchronized void cancel() {
			if (!iCancelled) {
				try {
					LogUtilities.show(this, String.format("Trying to cancel thread that reads from %s", iDescription));
					iCancelled = true;
					if (iStream != null) iStream.close();
				} catch (Exception e) {
					LogUtilities.show(this, e);
				} finally {
					iStream = null;
					notify();
					LogUtilities.show(this, String.format("Thread that reads from %s has been cancelled", iDescription));
				}
			}
		}
		
		private String getLine() {
			int readed = -1;
			int current = 0, bufferSize = 128;
			byte[] buffer = new byte[bufferSize];
			try {
				// Reads one byte at a time so nothing past the newline is consumed.
				while((readed = iStream.read()) != -1) {
					// The buffer grows by 128 bytes when full. After 128 bytes, a 256-byte array
					// is made and 127 free slots remain.
					if (--bufferSize < 0) {
						byte[] tmp = new byte[current+128];
						bufferSize = tmp.length - current - 1;
						System.arraycopy(buffer, 0, tmp, 0, current);
						buffer = tmp;
					}
					buffer[current++] = (byte) readed;
					if (readed == '\n') break;
				}
			} catch (Exception e) {
				LogUtilities.show(this, e);
			}
			// Returns the line including its '\n', decoded as UTF-8 like the commands written. Null is
			// returned only at EOF with nothing read.
			return readed != -1 || current > 0 ? new String(buffer, 0, current, StandardCharsets.UTF_8) : null;
		}
		
		@Override
		public void run() {
			String string;
			do {
				waitForCommand();
				LogUtilities.show(this, String.format("Waiting for strings in %s", iDescription));
				if (!iCancelled) {
					do {
						string = getLine();
						if (!iCancelled) {
							if (string != null) {
								// Bare newlines are skipped and never stored.
								if (!string.equals("\n")) {
									add(string);
									if (!onDataAvailableFromStream(this)) break;
								}
							} else {
								LogUtilities.show(this, String.format("Received a unexpected EOF from %s", iDescription));
								// EOF means the shell's stream closed, so the whole session is
								// torn down.
								ShellProcess.this.disconnect();
								break;
							}
						} else break;
					} while (true);
				}
			} while (!iCancelled);
			LogUtilities.show(this, String.format("Exiting thread that reads from %s because has cancelled", iDescription));
		}
		
		private synchronized void waitForCommand() {
			// Waits only once; cancel's notify can also wake it, which is why run re-checks
			// iCancelled.
			if (!iCommandStarted) try { wait(); } catch (Exception e) { LogUtilities.show(this, e); }
		}
		
		public synchronized void commandStarted() {
			iCommandStarted = true;
			notify();
		}
		
		/**
		 * Checked by onDataAvailableFromStream to decide whether both streams have finished.
		 */
		public synchronized void commandEnded() {
			iCommandStarted = false;
		}
		
		public boolean isCommandStarted() {
			return iCommandStarted;
		}
		
		private synchronized void add(String string) {
			LogUtilities.show(this, String.format("Received a new line from %s: %s", iDescription, string));
			StringBufferUtilities.append(iData, string);
		}
		
		@Override
		public synchronized String toString() {
			return StringBufferUtilities.toString(iData);
		}
		
		public synchronized void clear() {
			StringBufferUtilities.clear(iData);
		}
	}
}
