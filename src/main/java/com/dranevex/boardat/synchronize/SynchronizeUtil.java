package com.dranevex.boardat.synchronize;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dranevex.boardat.util.HttpUtil;
import com.dranevex.boardat.wifi.WifiUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Buffers outgoing strings in a queue and a local SQLite table; a worker thread uploads them while
 * wifi is connected.
 */
public class SynchronizeUtil implements Runnable {
	
	private static Object lock = new Object();
	private static SynchronizeUtil instance = null;
	
	private static String DB_NAME = "boardat_synchronize.db";
	private Context context = null;
	private SQLiteDatabase db = null;
	
	private Queue<String> dataQueue = new ConcurrentLinkedQueue<String>();
	
	private volatile boolean bStopFlag = false;
	
	// mode:
	// 0: save to db
	// 1: send online
	private int dataSendMode = 0;
	
	
	// singleton object
	public static boolean instanceInit(Context context){
		// Returns true only when this call created the instance; an existing instance or a failed
		// construction gives false.
		boolean bRet = false;
		synchronized(lock){
			if(instance == null){
				try{
					instance = new SynchronizeUtil(context);
					bRet = true;
				}
				catch(Exception ex){
					instance = null;
					bRet = false;
				}
			}
		}
		return bRet;
	}
	
	public static SynchronizeUtil getInstance(){
		synchronized(lock){
			return instance;
		}
	}
	
	public static void dispose(){
		synchronized(lock){
			if(instance != null){
				// Stops the worker before the reference is dropped, so the thread is not left with
				// no way to be stopped.
				instance.stopDaemon();
				// A running worker holds its own reference, so the database closes after its last
				// pass.
				instance.db.close();
				instance = null;
			}
		}
	}

	private SynchronizeUtil(Context context) throws Exception{
		this.context = context;
		
		this.db = this.context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		if(db == null) throw new Exception("create database failed.");
		
		try{
			db.beginTransaction();
			// Column order (id, timestamp, data) is relied on by the index reads in run().
			db.execSQL("create table if not exists data_to_upload (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, data TEXT);");
			db.setTransactionSuccessful();
		}
		catch(Exception ex){
			throw ex;
		}
		finally{
			db.endTransaction();
		}
	}

	public void startDaemon(){
		if(db == null) return;
		Thread thread = new Thread(this);
		// Cleared before the thread starts, so a stop that comes before it runs is kept.
		this.bStopFlag = false;
		db.acquireReference();
		thread.start();
	}
	
	public void stopDaemon(){
		if(db == null) return;
		// The worker leaves only after finishing a whole pass, so anything queued by then is
		// still handled.
		bStopFlag = true;
		this.wakeup();
	}
	
	public void addData(String data){
		this.dataQueue.add(data);
		this.wakeup();
	}
	
	public void wakeup(){
		synchronized(dataQueue){
			dataQueue.notify();
		}
	}
	
	private boolean saveDataToDatabase(String data){
		// Null or blank data is dropped and reported as false.
		if(db == null || data == null || data.trim().isEmpty()) return false;
		
		try{
			db.execSQL("insert into data_to_upload(timestamp, data) values(?, ?);", new Object[] {System.currentTimeMillis(), data});
			return true;
		}
		catch(SQLException e){
			return false;
		}
	}

	@Override
	public void run() {
		List<Long> idList = new ArrayList<Long>(); // the ids of uploaded records, to be deleted from the database
		while(true){
			// 1: waiting for data add.
			synchronized(this.dataQueue){
				try {
					// Blocks until wakeup() is called from addData or stopDaemon. Data or a stop that
					// came while no one waited is checked under the same lock, so its wakeup is not lost.
					if(this.dataQueue.isEmpty() && !this.bStopFlag) this.dataQueue.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			// 2: check the wifi status
			if(!WifiUtil.getInstance().isWifiConnected()){
				// Without wifi, the whole queue is written to the table for a later upload.
				while(true){
					String data = dataQueue.poll();
					if(data == null) break;
					saveDataToDatabase(data);
				}
			}
			else{// wifi is ok
				while(true){
					boolean bDoWaitQueue = false;
					// Mode 0 spills the queue into the table and uploads from there; mode 1, set
					// once the table is empty, sends queue items directly.
					if(this.dataSendMode == 0){
						// get data from queue, and put to database
						while(true){
							String data = dataQueue.poll();
							if(data == null) break;
							this.saveDataToDatabase(data);
						}
					}
					else if(this.dataSendMode == 1){
						// get data from queue, send to server
						while(true){
							String data = dataQueue.poll();
							if(data == null) break;
							if(dataSendMode == 1){ // this value may change by => HttpUtil.sendMsgToServer(data) == null
								// On the first failed send the item is stored, the rest of the
								// queue goes to the table, and this pass skips the table upload.
								if(HttpUtil.sendMsgToServer(data) == null){
									this.saveDataToDatabase(data);
									dataSendMode = 0;
									bDoWaitQueue = true;
								}
							}
							else if(dataSendMode == 0){
								this.saveDataToDatabase(data);
							}
						}
					}
					
					// get data from database
					if(bDoWaitQueue == false){
						idList.clear();
						// At most 10 rows per pass; column 0 is id and column 2 is data.
						Cursor cursor = db.rawQuery("select * from data_to_upload limit 0, 10;", null);
						int leftCount = cursor.getCount();
						if(leftCount > 0){
							while(cursor.moveToNext()){
								Long id = cursor.getLong(0);
								String data = cursor.getString(2);
								// Stops at the first failure, so only rows already sent are
								// deleted.
								if(HttpUtil.sendMsgToServer(data) == null){
									bDoWaitQueue = true;
									break;
								}
								
								idList.add(id);
							}
						}
						else{
							this.dataSendMode = 1;
						}
						
						cursor.close();
						
						// delete uploaded data from database.
						if(idList.size() > 0){
							try{
								// All deletes of a pass are made in one transaction.
								db.beginTransaction();
								for(int i = 0; i < idList.size(); i ++){
									db.execSQL("delete from data_to_upload where id = ?;", new Object[] {idList.get(i)});
								}
								db.setTransactionSuccessful();
							}
							catch(SQLException e){
								e.printStackTrace();
							}
							finally{
								db.endTransaction();
							}
						}
						
						// Leaves the upload loop once the table and the queue are both empty.
						if(leftCount == 0 && dataQueue.size() == 0){
							break; // all data has been uploaded, and the queue is empty.
						}
					}
					
					// an upload failed and nothing is left in the queue: wait for new data.
					if(bDoWaitQueue && dataQueue.size() == 0){
						break;
					}
				}
			}
			
			// The worker leaves only here, after a complete pass.
			if(this.bStopFlag == true){
				break;
			}
		}
		db.releaseReference();
	}

}
