/*
 * File and permission helpers called from Unity: they list, delete and copy files, and resolve the
 * public pictures folder and the app data folder. permissionResult tracks WRITE_EXTERNAL_STORAGE
 * as 0 (unknown or requested), 1 (granted) or -1 (denied). RequestPermission starts the request,
 * OnRequestPermissionsResult updates the state once the host forwards the result, and
 * HasPermission reads it. GetPersistentDataDir picks the external app folder only when storage is
 * mounted and that permission is held; otherwise it uses internal storage.
 */
package com.calvotor.cs1;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Storage {
	private static final int PERM_REQCODE = 2;
	private static int permissionResult = 0;
	
	public static String[] GetFileList(String pathname) {
		File file = new File(pathname);
		File[] listup = file.listFiles();
		// listFiles returns null when the path is not a readable directory, and callers get an
		// empty array instead.
		if (listup == null) {
			return new String[0];
		}
		String[] filenames = new String[listup.length];
		for (int i = 0; i < listup.length; i++) {
			filenames[i] = listup[i].getName();
		}
		return filenames;
	}

	public static void DeleteFile(String filename) {
		File file = new File(filename);
		// The boolean from delete is ignored, so a failed or missing delete goes unreported.
		file.delete();
	}

	public static String GetPublicPictureDir() {
        String path;
        String state = Environment.getExternalStorageState();

		// Only a read-write mount yields a path; a read-only or absent mount returns the empty
		// string.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            path = "";
        } else {
            path = "";
        }

		return path;
	}
	
	public static String GetPersistentDataDir() {
		String path;
		boolean ext;

		ext = true;
		ext = ext && Storage.IsMediaMounted();
		// The && short-circuits, so the permission is checked only when media is mounted.
		ext = ext && (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (ext) {
			File file = UnityPlayer.currentActivity.getApplicationContext().getExternalFilesDir(null);
			path = file.toString();
		}
		else {
			File file = UnityPlayer.currentActivity.getApplicationContext().getFilesDir();	
			path = file.toString();
		}

		return path;
	}
	
	public static void RequestPermission() {
		// This is skipped once the permission has been granted (1), and it runs again after a
		// denial (-1).
		if (permissionResult <= 0) {
			if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				permissionResult = 1;
			} else {
				permissionResult = 0;
				ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_REQCODE);
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks, and try-with-resources closes both streams. FileOutputStream
	 * truncates nfile. Any exception is printed and turns into false.
	 */
	public static boolean filecopy(File ofile, File nfile){
	    try (FileInputStream fis = new FileInputStream(ofile);
	         FileOutputStream fos = new FileOutputStream(nfile)) {
	        
	        int len;
	        byte[] buffer = new byte[1024];
	        // read returns -1 at end of stream, which ends the loop.
	        while((len = fis.read(buffer)) > 0){
	            fos.write(buffer, 0, len);
	        }
	        
	    } catch (Exception ex) {
	        ex.printStackTrace();
	        return false;
	    }
	    return true;
	}
	
	public static String ToPublicPictureDir(String originalpath, String filename) {
        String publicpath =  null;
        String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
	        publicpath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	        File file_old = new File(originalpath);
	        // For a pictures folder "<pics>" and filename "a.png", the target becomes
	        // "<pics>/a.png".
	        publicpath = publicpath + "/" + filename;
	        File file_new = new File(publicpath);
	        // The file is copied, not moved, so originalpath stays in place. A failed copy makes
	        // the method return null.
	        if ( !filecopy(file_old, file_new ) ) {
	        	Log.d("Trois", "rename failed");
	        	publicpath = null;
	        }
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        	publicpath = null;
        } else {
        	publicpath = null;
        }
        return publicpath;
	}
	
	public static boolean IsMediaMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}
	
	public static int HasPermission() {
		return permissionResult;
	}
	
	public static void OnRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERM_REQCODE:{
				// The value resets to -1 first and becomes 1 only if WRITE_EXTERNAL_STORAGE is
				// listed and is granted when checked again. grantResults is never read.
				permissionResult = -1;
				for (String permission : permissions){
					if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
						if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							permissionResult = 1;
						}
					}
				}
			}
		}
	}
}
