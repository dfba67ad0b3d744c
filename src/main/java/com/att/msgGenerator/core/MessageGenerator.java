/*
 * Generates synthetic message threads on a background thread and hands each message to a pluggable
 * store controller. The caller sets the message count, ratios, day range and deposit flag, then
 * calls one of the two generate methods. Each generate method installs a store controller and
 * starts run() unless a run is already active. run() gathers contacts, padding them with synthetic
 * numbers, and splits the requested messages among thread types by ratio. It picks each message's
 * group, type, sub-type and direction by weighted random draws, stores the message and reports
 * progress to the screen. After a run into the Encore store, the app database is copied to the SD
 * card.
 */
package com.att.msgGenerator.core;

import android.widget.Toast;

import com.att.logger.Log;
import com.att.msgGenerator.beans.MessagesBeanRatios;
import com.att.msgGenerator.beans.MessagesThreadRatios;
import com.att.msgGenerator.constants.MessageGeneratorConstants;
import com.att.msgGenerator.ui.MessageDisplayer;
import com.att.msgGenerator.ui.MessagesGeneratorMainScreen;
import com.att.ui.utils.ContactUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

public class MessageGenerator implements MessageGeneratorConstants, Runnable
{
	/**
	 * Used for contact lookup, progress and button updates, the database path and posting work to
	 * the UI thread.
	 */
	private MessagesGeneratorMainScreen activity;
	/**
	 * Non-null only while a run is active; run() clears it in its finally block.
	 */
	private Thread messageGeneratorThread;
	/**
	 * Must be set before generating, because run() reads it without a null check.
	 */
	private MessagesBeanRatios ratios;
	/**
	 * Wall-clock start of the current run, used for the elapsed and remaining time shown on
	 * screen.
	 */
	private long startedAt;
	private MsgStoreController messageStoreController;
	private int totalMessagesRequested;
	private boolean depositToMS;
	private String dbFileName;
	
	private static final String TAG = "MessageGenerator";

	/**
	 * Zero keeps timestamps evenly spaced and ending near now; otherwise each message's base time
	 * is drawn at random from the last daysBack days.
	 */
	private int daysBack;

	/**
	 * Milliseconds between consecutive messages; it also sets how far back the first message is
	 * dated.
	 */
	private static final int MessageTimeStampDiff = 1500;
	
	/**
	 * 86,400,000 ms.
	 */
	private static final long oneDay = 1000 * 60 * 60 * 24;

	private static final Random random = new Random();

	public MessageGenerator(MessagesGeneratorMainScreen activity)
	{
		this.activity = activity;
	}

	private void generateMessages()
	{
		// Only one generator thread runs at a time; a call made while one is running starts
		// nothing.
		if (messageGeneratorThread == null)
		{
			messageGeneratorThread = new Thread(this,
			                "Messages Generator");
			messageGeneratorThread.start();
		}
	}

	public void setTotalMessagesRequested(int totalMessagesRequested)
	{
		this.totalMessagesRequested = totalMessagesRequested;
	}

	/**
	 * @param ratios
	 *            the ratios to set
	 */
	public final void setRatios(MessagesBeanRatios ratios)
	{
		this.ratios = ratios;
	}

	public int getDaysBack()
    {
    	return daysBack;
    }

	public void setDaysBack(int daysBack)
    {
    	this.daysBack = daysBack;
	    
    }

	/** Couple of methods to set and get the MessageStoreController **/
	public final MsgStoreController getMessageStoreController()
	{
		return messageStoreController;
	}

	public final void setMessageStoreController(MsgStoreController messageStoreController) {
		this.messageStoreController = messageStoreController;
	}

	public final void generateIntoNative()
	{
		setMessageStoreController( new NativeMsgStoreController(activity));
		generateMessages();
	}
	
	
	public void setMarkDepositToMS(boolean depositToMS)	{
		this.depositToMS = depositToMS;
	}

	public void setDB_FileName(String dbFileName)	{
		this.dbFileName = dbFileName;
	}
	
	public final void generateIntoEncoreDB()
	{
		setMessageStoreController( new EncoreMsgStoreConroller(activity));
		generateMessages();
	}

	@Override
	public void run()
	{
		try
		{
			// A null contact array is treated as empty.
			String[] mContacts = ContactUtils.getDefaultPhoneNumArr(activity);
			if (mContacts == null)
			{
				mContacts = new String[0];
			}
			ArrayList<String> contacts = new ArrayList<String>();
			for (String contact : mContacts)
			{
				contacts.add(contact);
			}
			// The cast truncates, so 100 messages at a ratio of 0.1 gives 10 threads.
			int totalThreadsRequested = (int) (totalMessagesRequested * this.ratios.getMessagesToThreads());
			// Each thread removes its contact from the list, so the list is padded to twice the
			// thread count. With 10 threads and 3 real contacts, 17 synthetic numbers are
			// appended.
			if (contacts.size() < totalThreadsRequested * 2)
			{
				int toMake = totalThreadsRequested * 2 - contacts.size();
				StringBuilder builder = new StringBuilder();
				for (int i = 0; i < toMake; i++)
				{
					builder.setLength(0);
					builder.append("71070");
					// Pads the index to five digits after the fixed prefix: i=7 appends "00007"
					// and i=123 appends "00123". From 10000 upward no zeros are added.
					if (i < 10)
					{
						builder.append("0000");
					}
					else if (i < 100)
					{
						builder.append("000");
					}
					else if (i < 1000)
					{
						builder.append("00");
					}
					else if (i < 10000)
					{
						builder.append("0");
					}
					builder.append(i);
					contacts.add(builder.toString());
				}
			}
			// The base is backdated so that evenly spaced messages end near now; 100 messages
			// start 150,000 ms ago.
			long timeStamp = System.currentTimeMillis()-totalMessagesRequested*MessageTimeStampDiff;
			int globalMessagesCounter = 0;
			int threadCount = 0;
			startedAt = System.currentTimeMillis();
			// Buttons stay disabled for the run and are re-enabled on success and again in
			// finally.
			activity.setButtonsStateEnable(false);
			for (int threadTypeIndex = 0; threadTypeIndex < this.ratios.getThreadTypesCount(); threadTypeIndex++)
			{
				MessagesThreadRatios threadRatios = this.ratios.getThreadRatios(threadTypeIndex);
				int threadCountForThreadType = (int) (totalThreadsRequested * threadRatios.getThreadTypeCountRatio());
				// Every thread type gets at least one thread, even when its share truncates to
				// zero.
				if (threadCountForThreadType == 0)
				{
					threadCountForThreadType = 1;
				}
				// With 100 messages, a messages ratio of 0.5 and 5 threads, each thread gets 10
				// messages; the division truncates.
				int totalMessagesInThread = (int) (totalMessagesRequested
				                * threadRatios.getThreadMessagesRatio() / threadCountForThreadType);
				for (int threadIndex = 0; threadIndex < threadCountForThreadType; threadIndex++)
				{
					// The contact is removed so it is not drawn for another thread.
					int contactIndex = random.nextInt(contacts.size());
					String contact = contacts.remove(contactIndex);
					for (int messageIndex = 0; messageIndex < totalMessagesInThread; messageIndex++)
					{
						int node;
						boolean outgoing;
						// Three nested weighted draws: a group from GroupIndices, then a message
						// type within that group, then a sub-type allowed for that type.
						int group = getRandomSelection(threadRatios.getGroupsMessagesRatios(), GroupIndices);
						node = getRandomSelection(threadRatios.getNodesMessagesRatios(),
						                Groups[group]);
						int nodeSubType = getRandomSelection(
						                threadRatios.getSubTypsRatios(),
						                MessagesSubTypeRatios[node]);
						// A null entry lets the type's outgoing ratio decide the direction; a
						// non-null entry forces it.
						if (MessagesSubTypeForceOutgoing[nodeSubType] == null)
						{
							outgoing = getRandomBoolean(
							                threadRatios.getOutgoingRatios(),
							                node);
						}
						else
						{
							outgoing = MessagesSubTypeForceOutgoing[nodeSubType];
						}
						StringBuilder stringBuilder = new StringBuilder();
						stringBuilder.append("Thread Template: ");
						stringBuilder.append(this.ratios.getThreadTypeLabel(threadTypeIndex));
						stringBuilder.append("\nThread #");
						stringBuilder.append(threadIndex);
						stringBuilder.append("\nMessage Type: ");
						stringBuilder.append(MessagesTypesAsString[node]);
						stringBuilder.append("\nSub-Type(Off): ");
						stringBuilder.append(MessagesSubTypeNames[nodeSubType]);
						stringBuilder.append("\nMessage #");
						stringBuilder.append(messageIndex + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalMessagesInThread);
						stringBuilder.append("\nDirection: ");
						stringBuilder.append(outgoing ? "Outgoing"
						                : "Incoming");
						String body = stringBuilder.toString();
						long messageID = 0;
						// With daysBack set, the base is redrawn for every message, and the
						// per-message offset below is still added on top.
						if (getDaysBack() != 0){	
							timeStamp = getRandomLongDate( getDaysBackInLong(getDaysBack())	);
						}
						
						try
						{
							
							// The timestamp is offset by the message's overall position times 1500
							// ms, so overall index 2 lands at base + 3000. A failed store is
							// logged, messageID stays 0 and generation continues.
							messageID = this.messageStoreController.storeMessages(MessageTypeAsDefinedInEncore[node],
							                            contact, 1, outgoing, body, depositToMS, timeStamp
							                            + ((globalMessagesCounter + messageIndex) * MessageTimeStampDiff));
						}
						catch (Exception e)
						{
							Log.e(e);
						}
						stringBuilder = new StringBuilder();
						stringBuilder.append("Message Generated: ID: ");
						stringBuilder.append(messageID);
						stringBuilder.append("      Type: ");
						stringBuilder.append(threadRatios.getLabel());
						stringBuilder.append("      LT: ");
						stringBuilder.append(threadIndex + 1);
						stringBuilder.append("/");
						stringBuilder.append(threadCountForThreadType);
						stringBuilder.append("      LM: ");
						stringBuilder.append(messageIndex + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalMessagesInThread);
						stringBuilder.append("      GT: ");
						stringBuilder.append(threadCount + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalThreadsRequested);
						stringBuilder.append("      GM: ");
						stringBuilder.append(globalMessagesCounter
						                + messageIndex + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalMessagesRequested);
						stringBuilder.append("      Type: ");
						stringBuilder.append(MessagesTypesAsString[node]);
						stringBuilder = new StringBuilder();
						// Builds short progress text such as "T(label): 3/10" and "M: 25/100" for
						// the screen and the log.
						stringBuilder.append("T(");
						stringBuilder.append(threadRatios.getLabel());
						stringBuilder.append("): ");
						stringBuilder.append(threadCount + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalThreadsRequested);
						stringBuilder.append("\nM: ");
						stringBuilder.append(globalMessagesCounter
						                + messageIndex + 1);
						stringBuilder.append("/");
						stringBuilder.append(totalMessagesRequested);
						long now = System.currentTimeMillis();
						// The remaining-time estimate counts only the messages completed before
						// this one.
						activity.notifyProgress(stringBuilder.toString(),
						                getAsTimeString(now - startedAt),
						                getRemainingTime(globalMessagesCounter
						                                + messageIndex,
						                                totalMessagesRequested,
						                                now));
						Log.i(stringBuilder.toString());
					}
					// The global counters advance once per finished thread.
					globalMessagesCounter += totalMessagesInThread;
					threadCount++;
				}
			}
			// The summary dialog is posted to the UI thread because this code runs on the
			// generator thread.
			activity.runOnUiThread(new MessageDisplayer(activity, "A Total of " + threadCount
			                + " Threads, and " + globalMessagesCounter
			                + " Messages were generated!"));
			activity.notifyProgress("", getAsTimeString(System.currentTimeMillis() - startedAt) + " Completed!", "00:00:00");
			activity.setButtonsStateEnable(true);
			// The database is copied only after Encore-store runs; the file name includes the
			// thread and message totals.
			if( this.messageStoreController instanceof EncoreMsgStoreConroller ){
				copyApplicationDBToSDCard(dbFileName + " - Threads- " + threadCount + "    Messages- " + globalMessagesCounter);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the whole run and shows "Error !!!" as its progress.
			Log.e(e);
			activity.notifyProgress(null, "Error !!!", "00:00:00");
		}
		finally
		{
			// Clearing the reference lets the next generate call start a new thread.
			messageGeneratorThread = null;
			activity.setButtonsStateEnable(true);
		}
	}

	private String getAsTimeString(long time)
	{
		// Converts milliseconds to HH:MM:SS; 3,725,000 ms becomes 3725 s, which is 01:02:05. Hours
		// are not capped and widen past two digits.
		long totalSeconds = time / 1000;
		int hour = (int) (totalSeconds / 3600);
		totalSeconds = totalSeconds - hour * 3600;
		int min = (int) (totalSeconds / 60);
		int sec = (int) (totalSeconds - min * 60);
		return (hour < 10 ? "0" : "") + hour + ":"
		                + (min < 10 ? "0" : "") + min + ":"
		                + (sec < 10 ? "0" : "") + sec;
	}

	private String getRemainingTime(int created, int toCreate, long now)
	{
		// Takes the average milliseconds per created message, multiplies it by the total and
		// subtracts the elapsed time. After 20 s and 50 of 200 messages, 0.4 s each gives 80 s,
		// minus 20 s, so 00:01:00.
		double messagesCreationRatio = now - startedAt;
		messagesCreationRatio = messagesCreationRatio / created;
		long totalRemain = (long) (messagesCreationRatio * toCreate)
		                - (now - startedAt);
		return getAsTimeString(totalRemain);
	}

	private boolean getRandomBoolean(double[] outgoingRatios, int index)
	{
		// Draws a value from 0.000 to 0.999 in steps of 0.001 and returns true when it falls below
		// the ratio, so a ratio of 0.3 yields true 300 times in 1000.
		return (random.nextInt(1000) / 1000.0) < outgoingRatios[index];
	}

	private int getRandomSelection(double[] threadRatios, int... indices)
	{
		// Sums the listed ratios in thousandths, draws an integer below that sum, scales it back
		// down, then walks the cumulative sums. It returns the first index with a positive weight
		// whose sum reaches the draw. With ratios 0.2, 0.5 and 0.3, a draw of 450 becomes 0.45 and
		// picks the second index. Random.nextInt throws if the sum is zero.
		int ratiosSum = 0;
		for (int i = 0; i < indices.length; i++)
		{
			ratiosSum += threadRatios[indices[i]] * 1000;
		}
		double randomResult = random.nextInt(ratiosSum);
		randomResult = randomResult / 1000.0;
		double ratios = 0.0;
		for (int i = 0; i < indices.length; i++)
		{
			ratios += threadRatios[indices[i]];
			if (threadRatios[indices[i]] > 0 && randomResult <= ratios)
			{
				return indices[i];
			}
		}
		// Thrown when no positive-weight index's cumulative sum reaches the draw.
		throw new RuntimeException("Could not pick item from random");
	}
	
	
	/**
	   * Copies Application database from the device storage to the SDCard root directory
	   * @param dbName name of the target file, without the ".db" extension
	   */
	  protected void copyApplicationDBToSDCard(String dbName) {
	    FileInputStream deviceDBFileInputStream = null;
	    FileOutputStream sdCardDBFileOutputStream = null;
	    try {
	      // The source is the app's "encore.db" database, and the target is dbName plus ".db"
	      // under a fixed SD card root path.
	      File deviceDBFile = activity.getDatabasePath("encore.db");
	      File sdCardDBFile = new File("/mnt/sdcard/" + dbName + ".db");
	      // Any existing target is deleted and recreated, so the copy starts from an empty file.
	      if(sdCardDBFile.exists()) {
	        if(sdCardDBFile.delete()) {
	          Log.i(TAG,"file deleted");
	        }
	      }
	      if(sdCardDBFile.createNewFile()) {
	        Log.i(TAG,"file created");
	      }
	      deviceDBFileInputStream = new FileInputStream(deviceDBFile);
	      sdCardDBFileOutputStream = new FileOutputStream(sdCardDBFile);
	      
	      // Copies one byte at a time until read() returns -1 at end of stream.
	      while(true) {
	          int data = deviceDBFileInputStream.read();
	          if(data == -1) {
	            break;
	          }
	          sdCardDBFileOutputStream.write(data);
	      }
	      // The toast must be shown on the UI thread, since this method runs on the generator
	      // thread.
	      activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	          Toast.makeText(activity, "Database was copied to SD card root directory", Toast.LENGTH_LONG).show();
	        }
	      });
	      
	    } catch (Exception e) {
	      // On failure the method logs and returns, so no toast is shown; finally still closes the
	      // streams.
	      Log.e("copyApplicationDBToSDCard() - Database file copy to SD card failed." );
	      return;
	      
	    } finally {
	      // Each stream is closed in its own try, so a failure closing one still lets the other
	      // close.
	      if(deviceDBFileInputStream != null) {
	        try {
	          deviceDBFileInputStream.close();
	        } catch (Exception e) {
	          Log.e(TAG, "Catched Exception", e);
	        }
	      }
	      if(sdCardDBFileOutputStream != null) {
	        try {
	          sdCardDBFileOutputStream.close();
	        } catch (Exception e) {
	          Log.e(TAG,"Catched Exception", e);
	        }
	      }
	    }
	  }
	  
	// demand in millisec
	  private long getDaysBackInLong(int xDaysBack){
			
			long current = System.currentTimeMillis();
			// The window starts N days before now; 2 days gives now − 172,800,000 ms.
			return current-(oneDay * xDaysBack);
		}
		
		// given in millisec
		private long getRandomLongDate(long daysInMillis){

			long current = System.currentTimeMillis();
			Random r = new Random();
			// Returns a uniformly random time between the window start and now.
			long randomTS = daysInMillis + (long)(r.nextDouble()*(current-daysInMillis));
			return randomTS;
		}
	
}
