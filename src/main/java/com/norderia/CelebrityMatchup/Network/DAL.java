/*
 * Keeps the app's match history and small settings as files. They live in a private internal
 * folder and, when the SD card is mounted, in a folder on the card. IsFirstRun must run first
 * because it sets both folders. Init then loads each saved ".data" match from both folders, sorts
 * the matches newest first and cuts the list to the history limit. AddMatch, DeleteMatch and
 * ClearHistory keep the in-memory list and the files in step, and GetImageFile caches downloaded
 * images next to the match files. Sound, nickname, rating and seen-comment settings are kept as
 * marker or data files in the internal folder.
 */
package com.norderia.CelebrityMatchup.Network;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import com.norderia.CelebrityMatchup.Constants;
import com.norderia.CelebrityMatchup.SoundControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class DAL
{
	/**
	 * Set by IsFirstRun and null until then; every other method here reads it.
	 */
	private static File mInternalDataFolder = null;
	/**
	 * Stays null when no card is mounted or its folder cannot be made, and the methods then fall
	 * back to the internal folder.
	 */
	private static File mExternalDataFolder = null;
	
	/**
	 * Matches ordered newest first. It is null until Init runs, and Init uses that as its "already
	 * loaded" check.
	 */
	private static Vector<FaceQuery> mMatches = null;	
	/**
	 * Maps a search id to the comment count the user has already seen; it is saved to the comments
	 * info file.
	 */
	private static HashMap<Long, Integer> mCommentsInfo = new HashMap<Long, Integer>();
	
	/**
	 * AddMatch and Init both keep the list at or below this count by deleting the oldest matches.
	 */
	private static final int MAX_HISTORY_SIZE = 50;
	
	private static final String DONT_RATE_FILE = "dontrate";
	private static final String DEVICE_ID_FILE = "dummy";
	private static final String NAME_FILE = "nickname";
	private static final String COMMENTS_INFO_FILE = "comments_info";
	private static final String HISTORY_FOLDER = "history";
	private static final String SOUNDS_DISABLED_FILE = "sounds_disabled";

	/**
	 * Wipes saved matches, images, the nickname and the rating choice, but keeps the device id,
	 * the sound setting and the seen comment counts. On the card every file is removed.
	 */
	public static void ClearHistory()
	{
		for (File f : mInternalDataFolder.listFiles())
		{
			if (!f.getName().equals(DEVICE_ID_FILE) && !f.getName().equals(SOUNDS_DISABLED_FILE) && !f.getName().equals(COMMENTS_INFO_FILE))
			{
				f.delete();
			}
		}
		
		// listFiles() returns null when the card's folder cannot be listed.
		File[] cardFiles = (mExternalDataFolder != null) ? mExternalDataFolder.listFiles() : null;
		if (cardFiles != null)
		{
			for (File f : cardFiles)
			{
				f.delete();
			}
		}
		
		// A fresh empty list rather than null, so a later Init still returns early and does not
		// reload.
		mMatches = new Vector<FaceQuery>();
	}
	
	
	/**
	 * Also sets up both storage folders, so it has to be called before Init or any other method.
	 * Returns true when the internal history folder has no files yet.
	 */
	public static boolean IsFirstRun(Context context)
	{
		mInternalDataFolder = context.getDir(HISTORY_FOLDER, Context.MODE_PRIVATE);
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mExternalDataFolder = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norderia.CelebrityMatchup/files");
    		if (!mExternalDataFolder.exists())
    		{
    			// A card folder that cannot be created is treated as absent.
    			if (!mExternalDataFolder.mkdirs())
    			{
    				mExternalDataFolder = null;
    			}
    		}
		}
		
		return (mInternalDataFolder.list().length == 0);
	}
	
	/**
	 * Loads state once per process; later calls return at once because mMatches is no longer null.
	 */
	public static void Init(Context context)
	{
		if (mMatches == null)
		{
			mMatches = new Vector<FaceQuery>();
		}
		else
		{
			return;
		}
		
		SoundControl.InitSounds(context);

		try 
		{
			try
			{
				File deviceIdFile = new File(mInternalDataFolder, DEVICE_ID_FILE);
				
				if (deviceIdFile.exists())
				{
					// The stored id is read as at most 256 bytes. Trim strips the zero bytes left
					// in the unused part of the buffer, because it drops every char at or below a
					// space.
					byte[] buffer = new byte[256];
                    FileInputStream fis = new FileInputStream(deviceIdFile);
                    fis.read(buffer);
                    fis.close();
                    
                    Constants.DeviceID = new String(buffer).trim();
				}
				else
				{
					// A new id joins the system Android id and the current nano time, and is saved
					// so that later runs reuse it.
					Constants.DeviceID = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Long.toString(System.nanoTime());
		
					deviceIdFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(deviceIdFile);
                    fos.write(Constants.DeviceID.getBytes());
                    fos.close();
				}
			}
			catch (Exception e)
			{}
			
			// Fix old files
			RenameOldImageFiles();
			
			// Load new files, .data
			FilenameFilter filter = new DataFileFilter();
			// Internal files are read before card files. Each match is tagged with its folder, so
			// its images and data file are later looked up in the same place.
			String[] dataFiles = mInternalDataFolder.list(filter);
			String[] sdcardDataFiles = null;
			if (mExternalDataFolder != null)
			{
				sdcardDataFiles = mExternalDataFolder.list(filter);
			}
			
			if (dataFiles != null)
			{
	    		for (String f : dataFiles)
	    		{
	    			FaceQuery fq = Load(mInternalDataFolder, f);
	    			if (fq != null)
	    			{
	    				fq.setInternal(true);
	    				mMatches.add(fq);
	    			}
	    		}
			}
			if (sdcardDataFiles != null)
			{
				for (String fStr : sdcardDataFiles)
	    		{
	    			FaceQuery fq = Load(mExternalDataFolder, fStr);
	    			if (fq != null)
	    			{
	    				fq.setInternal(false);
	    				mMatches.add(fq);
	    			}
	    		}
			}
			else
			{
				// Shown when the card folder is missing or cannot be listed.
				Toast.makeText(context, "Matches from SD card not loaded", Toast.LENGTH_LONG).show();
			}
			
			// FaceQuery sorts by descending timestamp, so the oldest match sits at the end and is
			// deleted first.
			Collections.sort(mMatches);
			while (mMatches.size() > MAX_HISTORY_SIZE)
			{
				DeleteMatch(mMatches.get(mMatches.size() - 1));
			}
			
			File commentsInfo = new File(mInternalDataFolder, COMMENTS_INFO_FILE);
			if (commentsInfo.exists())
			{
				ObjectInputStream ois = null;
				try
				{
					ois = new ObjectInputStream(new FileInputStream(commentsInfo));
					// The saved map replaces the empty one. A failed read leaves it empty, so
					// every comment counts as unread.
					mCommentsInfo  = (HashMap<Long, Integer>) ois.readObject();
				}
				catch (Exception e)
				{}
				finally
				{
					if (ois != null)
					{
						try
						{
							ois.close();
						}
						catch (IOException e)
						{}
					}
				}
			}
		}
		catch (SecurityException e)
		{
			Constants.Error(context, e.getMessage());
			return;
		}
	}
	
	/**
	 * Renames "x.jpg" to "x.jpg.pic", the name getImageNameFromUrl derives, so images cached under
	 * the old name are still found.
	 */
	private static void RenameOldImageFiles()
	{
		FilenameFilter filter = new OldImageFileFilter();
		String[] files = mInternalDataFolder.list(filter);
		for (String imageName : files)
		{
			File f = new File(mInternalDataFolder, imageName);
			File newFile = new File(mInternalDataFolder, imageName + ".pic");
			
			f.renameTo(newFile);
		}
		
		files = (mExternalDataFolder != null) ? mExternalDataFolder.list(filter) : null;
		if (files != null)
		{
			for (String imageName : files)
			{
				File f = new File(mExternalDataFolder, imageName);
				File newFile = new File(mExternalDataFolder, imageName + ".pic");
				
				f.renameTo(newFile);
			}			
		}
	}
	
	public static Vector<FaceQuery> GetMatches()
	{
		return mMatches;
	}
	
	/**
	 * Saves the match to the card folder when there is one, otherwise internally, and puts it at
	 * the front of the list. Returns false if writing fails, in which case the new match is not
	 * added to the list.
	 */
	public static boolean AddMatch(FaceQuery match)
	{
		boolean success = true;
		
		ObjectOutputStream oos = null;
		try 
		{
			match.timestamp = new Date(System.currentTimeMillis());
			
			File dataFolder;
			if (mExternalDataFolder != null)
			{
				dataFolder = mExternalDataFolder;
				match.setInternal(false); 
			}
			else
			{
				dataFolder = mInternalDataFolder;
				match.setInternal(true); 
			}
			
			// DeleteMatch rebuilds this same name from the match's timestamp in milliseconds, so
			// the two must stay in step.
			File file = new File(dataFolder, "match" + match.timestamp.getTime() + ".data");
            file.createNewFile();
            
            oos = new ObjectOutputStream(new FileOutputStream(file));
            
            // The timestamp is written before the XML, and Load reads them back in this order.
            oos.writeObject(match.timestamp);
            oos.writeObject(match.xml);
            
            oos.close();
            oos = null;
            
            // Limit the number of matches
            if (mMatches.size() == MAX_HISTORY_SIZE)
    		{
            	// Delete the last old file
    			DeleteMatch(mMatches.get(MAX_HISTORY_SIZE - 1));
    		}
            
            mMatches.add(0, match);
		}
		catch (Exception e)
		{
			success = false;
		}
		finally 
		{
			if (oos != null)
			{
				try 
				{
					oos.close();
				} 
				catch (IOException e)
				{}				
			}
		}
		
		return success;
	}
	
	
	/**
	 * Removes the match from the list, then deletes its data file, query image and every result
	 * image from the folder it was saved in. Any exception stops the remaining deletions without
	 * being reported.
	 */
	public static void DeleteMatch(FaceQuery match)
	{
		try 
		{
			mMatches.remove(match);
			
			// Delete the data file and the images
			File dataFolder;
			if (match.internal)
			{
				dataFolder = mInternalDataFolder;
			}
			else
			{
				dataFolder = mExternalDataFolder;
			}
			
			File file = new File(dataFolder, "match" + match.timestamp.getTime() + ".data");
			file.delete();	

	        file = new File(dataFolder, getImageNameFromUrl(match.queryImageUrl));
	        file.delete();	

	        for (FaceResult fr : match.results)
	        {
	        	file = new File(dataFolder, getImageNameFromUrl(fr.faceImageUrl));
	        	file.delete();	
	        }
		} 
		catch (Exception e)
		{}
	}

	
	/**
	 * Rebuilds a match by parsing its stored XML and restoring the saved timestamp. Any read, cast
	 * or parse error yields null, so Init skips that file.
	 */
	private static FaceQuery Load(File folder, String fileName)
	{
		ObjectInputStream ois = null;
		FaceQuery fq = null;
    	try 
    	{
    		File file = new File(folder, fileName);
    		ois = new ObjectInputStream(new FileInputStream(file));
    		
    		Date timestamp = (Date) ois.readObject();
    		String xml = (String) ois.readObject();
    		
            ParseFacesResults pf = new ParseFacesResults();
        	fq = pf.parse(xml);
        	// The parsed XML carries no timestamp of its own, so the one written by AddMatch is
        	// put back; it also names the data file that DeleteMatch later removes.
        	fq.timestamp = timestamp;
		} 
    	catch (Exception e) 
    	{
    		fq = null;
		}
    	finally 
    	{
			if (ois != null)
			{
				try 
				{
					ois.close();
				} 
				catch (IOException e)
				{}
			}
		}
    	
    	return fq;
	}


	/**
	 * Returns a local path to the cached image, downloading it first if needed; returns null when
	 * the download or saving it fails.
	 */
	public static String GetImageFile(String imageUrl, boolean internal)
	{
		String namePart = getImageNameFromUrl(imageUrl);
		
		File dataFolder;
		// A card request falls back to internal storage when no card folder exists.
		if (internal || mExternalDataFolder == null)
		{
			dataFolder = mInternalDataFolder;
		}
		else
		{
			dataFolder = mExternalDataFolder;
		}
		
		File file = new File(dataFolder, namePart);
        // An existing file counts as a cached image, so each name is downloaded only once.
        if (!file.exists())
        {
        	ServerConnection sc = new ServerConnection(imageUrl);
        	Bitmap bm = sc.DownloadImage();
        	
        	if (bm == null)
        	{
        		return null;
        	}
        	
        	try 
        	{
				file.createNewFile();
				
            	FileOutputStream fos = new FileOutputStream(file);
            	// PNG is lossless, so the quality argument 0 has no effect.
            	bm.compress(Bitmap.CompressFormat.PNG, 0, fos);
            	fos.close();
            	bm.recycle();
			} 
        	catch (Exception e)
			{
        		// An empty or partial file would be taken for the image from now on.
        		file.delete();
        		return null;
			}
        }
        return file.getPath();
	}
	/**
	 * Downloads on every call and does not touch the file cache.
	 */
	public static Bitmap LoadImage(String imageUrl)
	{
        ServerConnection sc = new ServerConnection(imageUrl);
		return sc.DownloadImage();
	}	
	
	/**
	 * Takes the text after the last '/' and adds ".pic", so ".../faces/42.jpg" gives "42.jpg.pic".
	 * A URL with no '/' keeps its whole text, since lastIndexOf then returns -1.
	 */
	private static String getImageNameFromUrl(String imageUrl)
	{
		int pos = imageUrl.lastIndexOf('/');
        
        return imageUrl.substring(pos + 1) + ".pic";
	}
	
	
    private static class DataFileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
        	return (name.endsWith(".data"));
        }
    }

    private static class OldImageFileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
        	return (name.toLowerCase().endsWith(".jpg"));
        }
    }
    
    /**
     * Sounds are on unless the marker file exists; its content is never read.
     */
    public static boolean soundsEnabled()
    {
    	File disabledSounds = new File(mInternalDataFolder, SOUNDS_DISABLED_FILE);
    	
    	return (!disabledSounds.exists());
    }

    public static void enableSounds()
    {
    	File disabledSounds = new File(mInternalDataFolder, SOUNDS_DISABLED_FILE);
    	disabledSounds.delete();
    }

    public static void disableSounds()
    {
    	try
    	{
    		File disabledSounds = new File(mInternalDataFolder, SOUNDS_DISABLED_FILE);
    		disabledSounds.createNewFile();
    		
        	FileOutputStream fos = new FileOutputStream(disabledSounds);
        	fos.write(0);
        	fos.close();
    	}
    	catch (IOException e)
    	{}
    }
    
    
    /**
     * Records the match's current comment count as seen, clears its unread count and rewrites the
     * whole map to the comments info file. Returns false if saving fails, though the in-memory
     * values have already changed.
     */
    public static boolean ZeroUnreadComments(FaceQuery match)
    {
    	mCommentsInfo.put(match.searchId, match.comments.size());
    	match.unreadComments = 0;
    	
		ObjectOutputStream oos = null;
    	try
    	{
	    	File commentsInfo = new File(mInternalDataFolder, COMMENTS_INFO_FILE);
	    	commentsInfo.createNewFile();
	    	
			oos = new ObjectOutputStream(new FileOutputStream(commentsInfo));
			oos.writeObject(mCommentsInfo);
			
			// The finally block still closes the stream after this return.
			return true;
    	}
    	catch(Exception e)
    	{}
		finally 
		{
			if (oos != null)
			{
				try 
				{
					oos.close();
				} 
				catch (IOException e)
				{}				
			}
		}
    	
    	return false;
    }
    
    /**
     * Takes the total comment count for each search id and sets each match's unread count to total
     * minus seen; 7 total and 4 seen gives 3. A missing id counts as 0, and a total below the seen
     * count gives 0.
     */
    public static void UpdateUnreadComments(HashMap<Long, Integer> commentsInfo)
    {
    	for (FaceQuery fq : mMatches)
    	{
    		int total = 0;
    		int seen = 0;
    		if (commentsInfo.containsKey(fq.searchId))
    		{
    			total = commentsInfo.get(fq.searchId);
    		}
    		if (mCommentsInfo.containsKey(fq.searchId))
    		{
    			seen = mCommentsInfo.get(fq.searchId);
    		}
    		if (total > seen)
    		{
    			fq.unreadComments = (total - seen);
    		}
    		else
    		{
    			fq.unreadComments = 0;
    		}
    	}
    }
    
    /**
     * Overwrites the nickname file with the name's bytes in the default charset; GetUserName reads
     * back only the first 256 bytes.
     */
    public static boolean UpdateUserName(String name)
    {
		try 
		{
	    	File nameFile = new File(mInternalDataFolder, NAME_FILE);
	    	nameFile.createNewFile();

	    	FileOutputStream fos = new FileOutputStream(nameFile);
	    	fos.write(name.getBytes());
	    	fos.close();

	    	return true;
		}
		catch (Exception e)
		{}
		
		return false;
    }
    
    /**
     * Returns an empty string when no name was saved or reading fails.
     */
    public static String GetUserName()
    {
		try 
		{
	    	File nameFile = new File(mInternalDataFolder, NAME_FILE);
	    	if (!nameFile.exists())
	    	{
	    		return "";
	    	}
	    	
	    	byte[] buffer = new byte[256];
	    	
            FileInputStream fis = new FileInputStream(nameFile);
            fis.read(buffer);
            fis.close();

            // Trim drops the zero bytes left in the unused part of the buffer.
            return new String(buffer).trim();
		}
		catch (Exception e)
		{}
		
		return "";
    }
    
    /**
     * Writes the single byte 2, which ShouldAskForAppRating treats as "do not ask".
     */
    public static boolean SetDontRateApp()
    {
		try 
		{
			File rateFile = new File(mInternalDataFolder, DONT_RATE_FILE);
			rateFile.createNewFile();

			FileOutputStream fos = new FileOutputStream(rateFile);
			fos.write(2);
			fos.close();
			
			return true;
		}
		catch (Exception e)
		{}
		
		return false;
    }
    
    /**
     * With no file the user is asked. Otherwise the first byte must be above 2, so the stored 2
     * gives false, and so does an empty file, where read returns -1.
     */
    public static boolean ShouldAskForAppRating()
    {
		try 
		{
			File rateFile = new File(mInternalDataFolder, DONT_RATE_FILE);
			if (!rateFile.exists())
			{
				return true;
			}
			
			FileInputStream fis = new FileInputStream(rateFile);
			int num = fis.read();
			fis.close();
			
			return (num > 2);
		}
		catch (Exception e)
		{}
		
		return true;
    }
}
