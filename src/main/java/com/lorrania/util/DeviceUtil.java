/*
 * Keeps small pieces of app state in two private SharedPreferences files. user_prefs holds the
 * user's domain, id, sign-in marker and flag, token, vertype and is_on. notice_prefs holds a pair
 * of notice messages, a shown flag and an SSL flag. isLoggedIn needs both the user_pass key and a
 * true user_logged, so saveUser or saveLoginState must run first. All writes use the synchronous
 * commit.
 */
package com.lorrania.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceUtil {

	public static boolean saveUser(Context context, String domain, String userId, String password, boolean isLogin) {
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("user_domain", domain);
		editor.putString("user_id", userId);
		// the password itself is not kept on the device; its key only marks a signed-in user
		editor.putString("user_pass", password != null ? "" : null);
		editor.putBoolean("user_logged", isLogin);

		if (editor.commit()) {
			return true;
		}

		return false;
	}




	/**
	 * Touches only the marker and the flag; the domain and the id saved by saveUser stay as they
	 * are.
	 */
	public static boolean saveLoginState(Context context, String domain, String userId, String password, boolean isLogin) {
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("user_pass", password != null ? "" : null);
		editor.putBoolean("user_logged", isLogin);

		if (editor.commit()) {
			return true;
		}

		return false;
	}


	public static boolean isLoggedIn(Context context){
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);

		// For example, user_pass "" with user_logged true returns true; a missing user_pass
		// returns false even if the flag is true.
		if (sp.getString("user_pass", null) != null) {
			return sp.getBoolean("user_logged", false);
		}

		return false;
	}

    public static String getUserId(Context context) {
		// Returns null until saveUser has stored an id.
		return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("user_id", null);
	}

	public static void setIsOn(Context context, boolean isOn) {
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putBoolean("is_on", isOn);
		// The commit result is ignored here and in the other void setters.
		edit.commit();
	}

	public static void setUserToken(Context context, String token) {
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putString("user_token", token);
		edit.commit();
	}

	public static String getUserToken(Context context) {
		return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("user_token", null);
	}

    public static void saveNotice(Context context, String m_val, String m_val_front) {
        SharedPreferences sp = context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putString("notice_msg", m_val);
        edit.putString("notice_msg_front", m_val_front);
        // Saving a notice always sets the shown flag to true; nothing in this class sets it back
        // to false.
        edit.putBoolean("notice_show", true);
        edit.commit();
    }

    public static String getNoticeMessage(Context context) {
        return context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE).getString("notice_msg", null);
    }

    public static String getNoticeMessageFront(Context context) {
        return context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE).getString("notice_msg_front", null);
    }

    public static boolean isNoticeShown(Context context) {
        SharedPreferences sp = context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("notice_show", false);
    }

    public static void setSslEnabled(Context context, boolean isEnabled) {
        // The SSL flag lives in notice_prefs beside the notice keys, and it reads false until it
        // is set.
        SharedPreferences sp = context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();

        edit.putBoolean("ssl_enable", isEnabled);
        edit.commit();
    }


    public static boolean isSslEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences("notice_prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("ssl_enable", false);
    }

	public static void setUserVertype(Context context, String vType) {
		SharedPreferences sp = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();

		edit.putString("user_vertype", vType);
		edit.commit();
	}

	public static String getUserVertype(Context context) {
		// Returns "0" when no vertype has been stored.
		return context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getString("user_vertype", "0");
	}
}
