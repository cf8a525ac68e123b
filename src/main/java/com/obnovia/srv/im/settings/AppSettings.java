/*
 * Process-wide settings singleton backed by the "xx_biz_settings" SharedPreferences file. It holds
 * account fields cached in memory and notification switches read straight from the file. The cache
 * reloads when an account key changes in the file or when reloadPrefs is called. Setters change
 * only memory until savePrefs writes everything back. setAppContext must run before the first
 * getInstance, because the constructor reads preferences through appContext.
 */
package com.obnovia.srv.im.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static AppSettings instance;
	/**
	 * Only changes to these keys reload the account cache. Notification keys written by
	 * shouldPlaySound and shouldVibrate are not listed, so those writes do not trigger a reload.
	 */
	private static final Set<String> ACCOUNT_KEYS = new HashSet<String>(Arrays.asList(
			"id", "ACCOUNT_STOREID", "ACCOUNT_NICKNAME", "ACCOUNT_USERNAME", "ACCOUNT_PWD",
			"ACCOUNT_HANDICON", "ACCOUNT_MEMBERTEL", "SELLERROLE", "ACCOUNT_ADDRESS",
			"ACCOUNT_LATITUDEF", "ACCOUNT_LONGITUDEF", "ACCOUNT_TOKEN", "ACCOUNT_GDTEL",
			"ACCOUNT_BIRTHDAY", "ACCOUNT_SEX", "ACCOUNT_TRUENAME", "STORE_INFO",
			"ISFIRSTSTART", "sig", "regid"));
	private SharedPreferences prefs;
	/*user info*/
	private int userId,storeId, sex;
	
	
	public static void setAppContext(Context appContext) {
		AppSettings.appContext = appContext;
	}

	private String username, password, nickname, handIcon, memberTel,
			gdTel, birthday, trueName, storeInfo,sellerRole;

	/*
	 * 位置相关信息
	 */
	public double latitude, longitude;
	public String address,token,sig,regId;

	protected static Context appContext;

	/**
	 * Held only in memory; savePrefs never writes it.
	 */
	private String plainPassword;

	private boolean firstStart;
	public AppSettings() {

		// A missing context is only logged; construction still goes on and needs appContext to be
		// set.
		if(appContext == null) {
			Log.w("wim", "context is empty.");
		}
		prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		// Recording construction time in seconds and resetting both first-time flags sets up the
		// throttle in shouldPlaySound and shouldVibrate. The first alert is let through, and later
		// ones are suppressed until 60 seconds after construction.
		long time = System.currentTimeMillis()/1000;
		prefs.edit().putLong("notifytime", time).commit();
		prefs.edit().putBoolean("fisrtVibraNotify", true).commit();
		prefs.edit().putBoolean("fisrtSoundNotify", true).commit();
		prefs.registerOnSharedPreferenceChangeListener(this);
		loadFromPrefs(prefs);
	}
	/**
	 * Missing keys fall back to 0, empty strings or false, and coordinates are decoded through
	 * getDouble.
	 */
	private void loadFromPrefs(SharedPreferences p) {
		userId = p.getInt("id", 0);
		storeId = p.getInt("ACCOUNT_STOREID", 0);
		nickname = p.getString("ACCOUNT_NICKNAME", "");
		username = p.getString("ACCOUNT_USERNAME", "");
		password = p.getString("ACCOUNT_PWD", "");
		handIcon = p.getString("ACCOUNT_HANDICON", "");
		memberTel=p.getString("ACCOUNT_MEMBERTEL","");
		sellerRole=p.getString("SELLERROLE","");
		address=p.getString("ACCOUNT_ADDRESS", "");
		latitude=getDouble(p, "ACCOUNT_LATITUDEF", 0);
		longitude=getDouble(p, "ACCOUNT_LONGITUDEF", 0);
		token=p.getString("ACCOUNT_TOKEN", "");
		gdTel=p.getString("ACCOUNT_GDTEL", "");
		birthday=p.getString("ACCOUNT_BIRTHDAY", "");
		sex=p.getInt("ACCOUNT_SEX", 0);
		trueName=p.getString("ACCOUNT_TRUENAME", "");
		storeInfo=p.getString("STORE_INFO", "");
		firstStart = p.getBoolean("ISFIRSTSTART", false);
		sig=p.getString("sig","");
		regId=p.getString("regid","");
	}
	
	/**
	 * The first call builds the instance, which also resets the notification time and first-time
	 * flags.
	 */
	public static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}
	
    /**
     * Doubles are stored as raw long bits because SharedPreferences has no double type. A missing
     * key returns the default rather than decoding 0L.
     */
    double getDouble (final SharedPreferences prefs, final String key, final double defaultValue) {
        if (!prefs.contains(key))
            return defaultValue;
        return Double.longBitsToDouble(prefs.getLong(key, 0));
    }
    
    SharedPreferences.Editor putDouble (final SharedPreferences.Editor edit, final String key, final double value) {
        // Pairs with getDouble; the same bits are read back with Double.longBitsToDouble.
        return edit.putLong(key, Double.doubleToRawLongBits(value));
    }

	public void clearToken()
	{
		// Because ACCOUNT_TOKEN is an account key, this commit triggers onSharedPreferenceChanged.
		// That reloads the cached token as empty, so hasAccountInfo then returns false.
		prefs.edit().putString("ACCOUNT_TOKEN", "").commit();
	}
	
	/**
	 * Account setters like this one change only the in-memory copy; savePrefs must be called to
	 * persist them.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public void setDefaultNotify(boolean defaultNotify) {
		// Notification switches are committed directly and are not cached, so readers see them at
		// once.
		prefs.edit().putBoolean("DefaultNotify", defaultNotify).commit();
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public void setGdTel(String gdTel) {
		this.gdTel = gdTel;
	}
	public void setNotifySound(boolean notifySound) {
		prefs.edit().putBoolean("notifySound", notifySound).commit();
	}
	public boolean isDefaultNotify() {
		if(appContext != null)
		{
			// Fetching again with MODE_MULTI_PROCESS makes Android recheck the file, so values
			// written by another process are seen.
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		}		
		return prefs.getBoolean("DefaultNotify", false);
	}
	
	public String getHandIcon() {
		return handIcon;
	}
	
	public void setStoreId(int storeId) {
		this.storeId = storeId;
	}
	public void setHandIcon(String handIcon) {
		this.handIcon = handIcon;
	}
	public void setVibraNotify(boolean vibraNotify) {
		prefs.edit().putBoolean("vibraNotify", vibraNotify).commit();
	}
	
	public int getUserId() {
		return userId;
	}
	public void setMemberTel(String memberTel) {
		this.memberTel = memberTel;
	}


	public double getLatitude() {
		return latitude;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	
	public double getLongitude() {
		return longitude;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Override
	protected void finalize() {
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}
	
	public String getNickname() {
		return nickname;
	}
	public void setPlainPassword(String plainPassword) {
		this.plainPassword = plainPassword;
	}
	public void setSellerRole(String sellerRole) {
		this.sellerRole = sellerRole;
	}
	public boolean isNotifySound() {
		if(prefs != null)
		{
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		}
		return prefs.getBoolean("notifySound", true);
	}
	
	public String getPassword() {
		return password;
	}
	public void setSig(String sig) {
		this.sig = sig;
	}
	public String getPlainPassword() {
		return plainPassword;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}
	/**
	 * Returns the notifySound switch, throttled by time. With construction at t=1000 s, a call at
	 * 1010 is the first and passes; a call at 1030 gives 30 < 60 and returns false; a call at 1070
	 * returns notifySound again.
	 */
	public boolean shouldPlaySound() {
		if(prefs != null)
		{
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		}
		boolean fisrtRemind = prefs.getBoolean("fisrtSoundNotify", true);
		long cur = System.currentTimeMillis()/1000;
		long last = prefs.getLong("notifytime", 0);
		if(!fisrtRemind) {
			if((cur - last) < 60) {
				return false;
			}
		} 
		// Consuming the first-time flag here is what makes later calls subject to the 60-second
		// check.
		prefs.edit().putBoolean("fisrtSoundNotify", false).commit();
		return prefs.getBoolean("notifySound", true);
	}
 
	public String getSellerRole() {
		return sellerRole;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getSig() {
		return sig;
	}
	
	public int getStoreId() {
		return storeId;
	}
	public String getToken() {
		return token;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences p, String key) {
        Log.i("WIMPreference", "onSharedPreferenceChanged(): "+key);
        // Any listed key reloads every cached account field, so a single-key change also
        // overwrites unsaved setter values.
        if (ACCOUNT_KEYS.contains(key)) {
            loadFromPrefs(p);
        }
		
	}
	public String getUsername() {
		return username;
	}

	/**
	 * Uses the same 60-second rule as shouldPlaySound but its own first-time flag, so the first
	 * vibration and the first sound are each allowed once. Vibration defaults to off.
	 */
	public boolean shouldVibrate() {
		if(prefs != null)
		{
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		}
		boolean fisrtRemind = prefs.getBoolean("fisrtVibraNotify", true);
		long cur = System.currentTimeMillis()/1000;
		long last = prefs.getLong("notifytime", 0);
		if(!fisrtRemind) {
			if((cur - last) < 60) {
				return false;
			}
		} 
		prefs.edit().putBoolean("fisrtVibraNotify", false).commit();
		return prefs.getBoolean("vibraNotify", false);
	}
	
	public boolean isVibraNotify() {
		if(prefs != null)
		{
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
		}
		return prefs.getBoolean("vibraNotify", false);
	}
	
	public boolean isLoggedIn() {
		return hasAccountInfo();
	}
	
	@SuppressLint("NewApi")
	public boolean hasAccountInfo() {
		reloadPrefs();
		if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(token)){
			return false;
		}

		return true;
	}

	public void reloadPrefs() {
		// Does nothing when prefs was never set.
		if(prefs != null)
		{
			prefs = appContext.getSharedPreferences("xx_biz_settings", Context.MODE_MULTI_PROCESS);
			loadFromPrefs(prefs);
		}
	}
	public void savePrefs() {
		// Writes every cached account field in one commit. The listener then reloads them from the
		// file, which leaves memory and file in step.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("id", userId);
		ed.putInt("ACCOUNT_STOREID", storeId);
		ed.putString("ACCOUNT_NICKNAME", nickname);
		ed.putString("ACCOUNT_USERNAME", username);
		ed.putString("ACCOUNT_PWD", password);
		ed.putString("ACCOUNT_HANDICON", handIcon);
		ed.putString("ACCOUNT_MEMBERTEL", memberTel);
		
		putDouble(ed, "ACCOUNT_LATITUDEF", latitude);
		putDouble(ed, "ACCOUNT_LONGITUDEF", longitude);
		ed.putString("ACCOUNT_ADDRESS", address);
		ed.putString("ACCOUNT_TOKEN", token);
		ed.putBoolean("ISFIRSTSTART", firstStart);
		
		
		ed.putInt("ACCOUNT_SEX", sex);
		ed.putString("ACCOUNT_BIRTHDAY", birthday);
		ed.putString("ACCOUNT_GDTEL", gdTel);
		ed.putString("ACCOUNT_TRUENAME", trueName);
		ed.putString("STORE_INFO",storeInfo);
		ed.putString("SELLERROLE", sellerRole);
		ed.putString("sig", sig);
		ed.putString("regid", regId);
		ed.commit();
	}


}
