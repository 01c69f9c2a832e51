/*
 * Process-wide singleton logger that appends timestamped lines and exception traces to
 * home/log/terminal.log and mirrors plain messages to Android's log. instanceInit must run first,
 * because the StaticLog calls do nothing while the instance is null. StaticDispose closes the
 * writer and clears the instance. File writes are serialized on one lock, and size is capped at
 * startup (10 MB) and checked every 200 writes (1 MB).
 */
package com.dranevex.boardat.phone;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyLogger
{
	/**
	 * Returns true only when this call created the logger; a later call returns false and keeps
	 * the existing one. A constructor exception leaves the instance null.
	 */
	public static boolean instanceInit(String home)
	{
		boolean result = false;
		
		if(instance == null)
		{
			try
			{
				instance = new MyLogger(home);
				result = true;
			}
			catch (Exception ex)
			{
				instance = null;
			}
		}

		return result;
	}
	
	public static MyLogger getInstance()
	{
		return instance;
	}
	
	public static void StaticLog(String tag, String message)
	{
		if(instance != null)
			instance.Log(tag, message);
	}
	
	public static void StaticLog(String tag, Throwable ex)
	{
		if(instance != null)
			instance.Log(tag, ex);
	}
	
	public static void StaticDispose()
	{
		if(instance != null)
		{
			instance.dispose();
			instance = null;
		}
	}
	
	/**
	 * Only a null home throws; an IOException leaves logWriter null, so Log then reaches Android's
	 * log only.
	 */
	private MyLogger(String pathHome) throws Exception
	{
		if(pathHome == null)
		{
			throw new Exception("home path is null.");
		}

		this.homePath = pathHome;
		this.logPath = this.homePath + "/log/terminal.log";

		try 
		{
			File f = new File(this.logPath);
			if(f.exists() == false)
			{
				File parent = f.getParentFile();
				parent.mkdirs();
			}
			else
			{
				// A file over 10 MB at startup is deleted so the append writer starts a fresh
				// file.
				if(f.length() > 10*1024*1024 /* 10 M */)
				{
					f.delete();
				}
			}

			this.logWriter = new PrintWriter(new FileWriter(this.logPath, true), true);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			this.logWriter = null;
		}
	}
	
	public void dispose()
	{
		if(this.logWriter != null)
			this.logWriter.close();
	}
	
	private void checkLogFileSize()
	{
		this.counter++;

		// Size is tested only on calls 200, 400, and so on; a file over 1 MB is closed, deleted
		// and reopened empty.
		if((this.counter % 200) == 0)
		{
			File f = new File(this.logPath);
			if(f.exists() && f.length() > 1*1024*1024 /* 1 M */)
			{
				if(this.logWriter != null)
					this.logWriter.close();

				f.delete();

				try 
				{
					this.logWriter = new PrintWriter(new FileWriter(this.logPath, true), true);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					this.logWriter = null;
				}
			}
		}
	}

	public void Log(String tag, String message)
	{
		synchronized (this.lockObject) 
		{
			this.checkLogFileSize();

			if(this.logWriter != null)
			{
				this.logWriter.println("[" + this.sdf.format(new Date()) + "] " + message);
				this.logWriter.flush();
			}
		}

		// Runs outside the lock; String.valueOf turns a null tag or message into "null".
		Log.i(String.valueOf(tag), String.valueOf(message));
	}
	
	public void Log(String tag, Throwable ex)
	{
		// Unlike the string overload, this writes to standard error and the file but not to
		// Android's log.
		ex.printStackTrace();
		
		synchronized (this.lockObject) 
		{
			this.checkLogFileSize();

			if(this.logWriter != null)
			{
				this.logWriter.println("[" + this.sdf.format(new Date()) + "] ---------------- exeception log ----------------");
				ex.printStackTrace(this.logWriter);

				Throwable cause = ex.getCause();
				// Walks the whole cause chain, printing each cause's trace in turn.
				while(cause != null)
				{
					cause.printStackTrace(this.logWriter);
					cause = cause.getCause();
				}

				this.logWriter.println();
				this.logWriter.flush();
			}
		}
	}

	private String homePath = "";
	private String logPath = "";
	private PrintWriter logWriter = null;
	private long counter = 0;
	private Object lockObject = new Object();
	private static MyLogger instance = null;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
}
