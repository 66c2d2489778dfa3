package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * The app's one SharedPreferences file. sharedPreferences, preferences, prefs and flags are the
 * same object under the names its callers use. Licence and trial flags default to false (unpaid).
 */
public class AppPreferences {

    public static SharedPreferences sharedPreferences;
    public static SharedPreferences preferences;
    public static SharedPreferences prefs;
    public SharedPreferences flags;
    public SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        preferences = sharedPreferences;
        prefs = sharedPreferences;
        flags = sharedPreferences;
        editor = sharedPreferences.edit();
    }

    private boolean get(String key) {
        return flags.getBoolean(key, false);
    }

    private void put(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void put(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    // card password, tag id and record key (Base64)
    public String getCode() { return flags.getString("ISPASSCODE", ""); }
    public String getStoredCode() { return getCode(); }
    public void setCode(String code) { put("ISPASSCODE", code); }
    public void setStoredCode(String code) { setCode(code); }
    public boolean isStored() { return !getCode().isEmpty(); }
    public boolean hasStoredCode() { return isStored(); }
    public String getAppStub() { return getCode(); }

    public String getUid() { return flags.getString("ISID", ""); }
    public String getAppKey() { return getUid(); }
    public void setUid(String uid) { put("ISID", uid); }
    public void setTagId(String uid) { setUid(uid); }

    public String getKey() { return flags.getString("ISKEY", ""); }
    public void setKey(String key) { put("ISKEY", key); }
    public void setDeviceKey(String key) { setKey(key); }

    // phone-storage mode: no card, records kept in the database
    public boolean isPhoneStorage() { return get("IsFreeTrail"); }
    public boolean usesCardMode() { return isPhoneStorage(); }
    public boolean shouldSavePackage() { return isPhoneStorage(); }
    public boolean isReady() { return isPhoneStorage(); }
    public boolean isNfcReady() { return isPhoneStorage(); }
    public boolean isResetAllowed() { return isPhoneStorage(); }

    // restore started and the card not yet written
    public boolean isRestoreIncomplete() { return get("IsRestoreIncomplete"); }
    public boolean isRestorePending() { return isRestoreIncomplete(); }
    public boolean isStashReady() { return isRestoreIncomplete(); }
    public void setRestorePending(boolean value) { put("IsRestoreIncomplete", value); }
    public void setRestoreInProgress(boolean value) { setRestorePending(value); }
    public void setPendingCardWrite(boolean value) { setRestorePending(value); }

    // master reset started and not finished
    public static boolean isMasterResetIncomplete() { return sharedPreferences.getBoolean("IsMasterResetIncomplete", false); }
    public static boolean isResetIncomplete() { return isMasterResetIncomplete(); }
    public static boolean isMasterSet() { return isMasterResetIncomplete(); }
    public static boolean isInitialized() { return isMasterResetIncomplete(); }
    public void setResetPending(boolean value) { put("IsMasterResetIncomplete", value); }
    public void setMasterFlag(boolean value) { setResetPending(value); }

    public void clearAll() {
        editor.clear();
        editor.commit();
    }

    public int getCardType() { return flags.getInt("IsCardType", 0); }

    public void setBackupNeeded(boolean value) { put("IsBackupMakeSure", value); }
    public void setDataChanged(boolean value) { setBackupNeeded(value); }

    public void setFirstRun(boolean value) { put("IsFirstTimeLaunch", value); }

    public boolean isExistingUser() { return get("IsExistingUser"); }
    public boolean isGrandfathered() { return isExistingUser(); }

    // purchases
    public void setRedeemed(boolean value) { put("IsRedeemed", value); }
    public void setMonthlyPlan(boolean value) { put("IsFreeTrailUsed", value); }
    public boolean isUnlocked() { return get("IsAllAccess"); }
    public void setAllAccess(boolean value) { put("IsAllAccess", value); }
    public boolean isSubscribed() { return get("IsSubscriptionActive"); }
    public void setSubscriptionActive(boolean value) { put("IsSubscriptionActive", value); }
    public boolean isTrialActive() { return get("IsTrialActive"); }

    // sharing
    public boolean isSharingEnabled() { return get("IsAdvertising"); }
    public boolean isBleEnabled() { return isSharingEnabled(); }
    public void setAdvertising(boolean value) { put("IsAdvertising", value); }
    public boolean isBackgroundSharingEnabled() { return get("IsBackgroundSharing"); }

    public boolean isSetupComplete() { return get("IsSetupComplete"); }
    public void setSetupComplete(boolean value) { put("IsSetupComplete", value); }
    public boolean isSyncEnabled() { return get("IsSyncEnabled"); }
    public void setIsSyncEnabled(boolean value) { put("IsSyncEnabled", value); }
    public void setInitializing(boolean value) { put("IsInitializing", value); }
}
