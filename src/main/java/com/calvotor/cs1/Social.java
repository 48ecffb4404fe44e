/*
 * Launches view and share activities from the Unity activity and keeps a shared ResCode that
 * callers poll through Result(). Each launch sets ResCode to 1. When the host forwards a result
 * carrying REQ_CODE to onActivityResult, the activity's own result code replaces it.
 */
package com.calvotor.cs1;

import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class Social {
	private static final int REQ_CODE = 23489;
	/**
	 * Starts at -1 before any launch. Activity.RESULT_OK is also -1, so an OK result reads the
	 * same as this starting value.
	 */
	private static int ResCode = -1;

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static void ActionView(String url, String option) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		// The option prefix is joined straight onto url, so option "tel:" and url "123" parse as
		// "tel:123".
		intent.setData(Uri.parse(option + url));
		UnityPlayer.currentActivity.startActivityForResult(intent, REQ_CODE);
		ResCode = 1;
	}

	public static void ActionSend(String text, String url, String filepath, String packagename) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("image/png");

		if (!isNullOrEmpty(packagename)) {
			intent.setPackage(packagename);
		}

		// Each extra is added only when its argument is non-empty, so a null packagename leaves
		// the share open to any matching app.
		if (!isNullOrEmpty(filepath)) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
		}

		if (!isNullOrEmpty(text)) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}

		Intent chooser = Intent.createChooser(intent, "");
		chooser.putExtra("android.intent.extra.EXTRA_INITIAL_INTENTS", intent);
		UnityPlayer.currentActivity.startActivityForResult(chooser, REQ_CODE);
		ResCode = 1;
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_CODE) {
			ResCode = resultCode;
		}
	}

	public static int Result() {
		return ResCode;
	}
}
