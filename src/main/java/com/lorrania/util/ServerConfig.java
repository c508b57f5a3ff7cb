/*
 * Stores and reads the server's domain name, brand name and numeric type in the private
 * domain_shared_prefs file. saveDomain writes all three together and returns the commit result.
 * The getters fall back to null, "" and -1 when nothing is saved, and isDomainEmpty treats a
 * missing domain as unset.
 */
package com.lorrania.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class ServerConfig {

	public static boolean saveDomain(Context context, String domainName, String brandName, int type){
		SharedPreferences sp = context.getSharedPreferences("domain_shared_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString("domain_name", domainName);
		editor.putString("brand_name", brandName);
		editor.putInt("domain_type", type);
		
		if (editor.commit()) {
			return true;
		}
		
		return false;
	}

	public static String getDomainName(Context context){
		SharedPreferences sp = context.getSharedPreferences("domain_shared_prefs", Context.MODE_PRIVATE);
		return sp.getString("domain_name", null);
	}

    public static int getDomainType(Context context){
        SharedPreferences sp = context.getSharedPreferences("domain_shared_prefs", Context.MODE_PRIVATE);
        // -1 marks an unset type, as long as saveDomain is never passed -1.
        return sp.getInt("domain_type", -1);
    }

    public static String getBrandName(Context context){
		SharedPreferences sp = context.getSharedPreferences("domain_shared_prefs", Context.MODE_PRIVATE);
		return sp.getString("brand_name", "");
	}
	
	public static boolean isDomainEmpty(Context context) {
		// TextUtils.isEmpty is true for both null and "", so a saved empty domain also counts as
		// empty.
		if (TextUtils.isEmpty(getDomainName(context))) {
			return true;
		}
	
		return false;
	}
	

}
