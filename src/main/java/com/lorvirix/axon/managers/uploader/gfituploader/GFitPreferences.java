/*
 * Persists per-account Google Fit uploader state in SharedPreferences: the JWT, whether upload is
 * enabled, which health data types were granted for read or write together with the grant date and
 * historical flag, and the time blocks queued for upload. Each account gets its own preferences
 * file, and a null account id falls back to a shared one. Granted types feed
 * getGoogleApiRequiredScopes, which the upload job uses to connect, and upload blocks are kept as
 * an id set per data type plus from and to millis stored under each block id.
 */
package com.lorvirix.axon.managers.uploader.gfituploader;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.FitnessOptions;
import com.lorvirix.axon.managers.uploader.HealthFitDataType;
import com.lorvirix.axon.managers.uploader.PermissionAccessType;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GFitPreferences {
    /**
     * One formatter both writes and parses grant dates, so a date saved by
     * saveHealthTypePermissionGranted parses back with the same pattern.
     */
    public static final DateFormat grantedDateFormat;
    public static String GRANTED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String GFIT_PREFERENCES_NAME = "gfituploader_preferences";

    // save HealthFitDataType set ('read' permission requests)
    public static final String GFIT_PREF_SAVE_SET = "gfituploader_save_set";
    // write HealthFitDataType set ('write [& read]' permission requests)
    public static final String GFIT_PREF_WRITE_SET = "gfituploader_write_set";
    // account currently enabled to have data being uploaded
    public static final String GFIT_PREF_UPLOAD_ENABLED = "upload_enabled_account";

    // key prefixes for the different stored values
    public static final String PREFIX_UPLOAD_IDS_SET = "uploads_ids_";
    /**
     * Upload block keys append the block id, e.g. block 42 stores its start under "from_42" and
     * its end under "to_42".
     */
    public static final String PREFIX_UPLOAD_FROM_DATE = "from_";
    public static final String PREFIX_UPLOAD_TO_DATE = "to_";
    /**
     * These two prefixes are followed by the health type's string form, giving one entry per data
     * type.
     */
    public static final String PREFIX_GRANTED_DATE = "granted_";
    public static final String PREFIX_HISTORICAL = "historical_";

    static {
        grantedDateFormat = new SimpleDateFormat(GRANTED_DATE_FORMAT);
    }

    @Nullable
    public static String getJsonWebToken(@NonNull Context context, @NonNull String accountId) {
        SharedPreferences storedPreferences = getPreferences(context, accountId);
        // The token lives under a key equal to the account id itself, inside that account's own
        // preferences file.
        return storedPreferences.getString(accountId, null);
    }

    public static void saveJsonWebToken(@NonNull Context context, @NonNull String accountId, @Nullable String jwtToken) {
        getPreferences(context, accountId).edit().putString(accountId, jwtToken).apply();
    }

    @NonNull
    public static List<Scope> getGoogleApiRequiredScopes(@NonNull Context context, @NonNull String accountId) {
        // Scopes come from the types stored as granted, not from a fresh check with Google Fit.
        List<HealthFitDataType> readPermissions = getHealthTypeGrantedPermissions(context, accountId, PermissionAccessType.READ);
        List<HealthFitDataType> writePermissions = getHealthTypeGrantedPermissions(context, accountId, PermissionAccessType.WRITE);
        FitnessOptions options = GFitUtils.buildFitnessOptions(GFitUtils.dataTypesArrayFromHealthFitDataType(readPermissions),
                GFitUtils.dataTypesArrayFromHealthFitDataType(writePermissions));
        List<Scope> requiredScopes = options.getImpliedScopes();
        // An empty list is returned instead of null so callers can pass it on without a check.
        if(requiredScopes == null) {
            requiredScopes = new ArrayList<>();
        }
        return requiredScopes;
    }

    public static void enableUpload(@NonNull Context context, @NonNull String accountId) {
        SharedPreferences.Editor preferencesEditor = getPreferences(context, accountId).edit();
        // Only one account id is held under this key per file; isUploadEnabled compares against
        // it.
        preferencesEditor.putString(GFIT_PREF_UPLOAD_ENABLED, accountId);
        preferencesEditor.apply();
    }

    public static void disableUpload(@NonNull Context context, @NonNull String accountId) {
        // Removes the key whichever account it held, so disabling clears the flag in this
        // account's file.
        SharedPreferences.Editor preferencesEditor = getPreferences(context, accountId).edit();
        preferencesEditor.remove(GFIT_PREF_UPLOAD_ENABLED);
        preferencesEditor.apply();
    }

    public static boolean isUploadEnabled(@NonNull Context context, @NonNull String accountId) {
        SharedPreferences storedPrefs = getPreferences(context, accountId);
        // A missing entry reads as the empty string, which matches no non-empty account id; the
        // comparison ignores case.
        return storedPrefs.getString(GFIT_PREF_UPLOAD_ENABLED, "").equalsIgnoreCase(accountId);
    }

    public static void saveHealthTypePermissionGranted(@NonNull Context context, @Nullable String accountId, @NonNull HealthFitDataType healthFitDataType, @NonNull PermissionAccessType permissionAccessType, boolean uploadHistorical) {

        SharedPreferences storedPrefs = getPreferences(context, accountId);
        // Any access type other than WRITE, including READ, goes to the read set.
        String setKey = (permissionAccessType == PermissionAccessType.WRITE) ? GFIT_PREF_WRITE_SET : GFIT_PREF_SAVE_SET;
        String healthTypeString = healthFitDataType.toString();

        // add health type to the set, as permission was granted
        // copy, as the set returned by SharedPreferences must not be modified
        Set<String> permissionsSet = new HashSet<>(storedPrefs.getStringSet(setKey, new HashSet<>()));
        // Only a newly granted type is written, so granting the same type again keeps its first
        // historical flag and grant date.
        if (!permissionsSet.contains(healthTypeString)) {
            permissionsSet.add(healthTypeString);
            SharedPreferences.Editor preferencesEditor = storedPrefs.edit();
            preferencesEditor.putStringSet(setKey, permissionsSet);

            // specific settings for READ access types
            if(permissionAccessType == PermissionAccessType.READ) {
                preferencesEditor.putBoolean(PREFIX_HISTORICAL + healthTypeString, uploadHistorical);
            }

            String currentDate = grantedDateFormatToService(new Date());
            preferencesEditor.putString(PREFIX_GRANTED_DATE + healthTypeString, currentDate);
            // commit writes synchronously, unlike the apply calls elsewhere in this class.
            preferencesEditor.commit();

        }
    }

    /**
     * Retrieve a set of {@link HealthFitDataType} (might be empty) corresponding
     * the health data type to which the permission was granted for a specific account id.
     *
     * @param context     Valid context
     * @param accountId   Account id to be validated
     * @param accessType  Permission capability ('read' or 'read & write/save')
     * @return A list of enumerated {@link HealthFitDataType} (could be empty)
     */
    @NonNull
    public static List<HealthFitDataType> getHealthTypeGrantedPermissions(@NonNull Context context, @NonNull String accountId,
                                                                   @NonNull PermissionAccessType accessType) {
        String permissionKey = accessType == PermissionAccessType.WRITE ?
                GFIT_PREF_WRITE_SET : GFIT_PREF_SAVE_SET;

        SharedPreferences sharedPreferences = getPreferences(context, accountId);
        // A missing key yields an empty set and so an empty list.
        Set<String> savedHealthTypeSet = sharedPreferences.getStringSet(permissionKey, new HashSet<>());

        List<HealthFitDataType> fitDataTypes = new ArrayList<>();
        for (String healthType : savedHealthTypeSet) {
            // Each stored string is turned back into an enum via HealthFitDataType.fromString; the
            // list follows the set's iteration order, not the order of granting.
            fitDataTypes.add(HealthFitDataType.fromString(healthType));
        }
        return fitDataTypes;
    }

    public static Boolean healthTypeIncludesHistorical(@NonNull Context context, @NonNull String accountId, @NonNull HealthFitDataType dataType) {
        boolean shouldSync = true;

        SharedPreferences sharedPrefs = getPreferences(context, accountId);
        // A type with no stored flag reads as false, so historical data is not included unless it
        // was saved as true at grant time.
        Boolean includeHistorical = sharedPrefs.getBoolean(PREFIX_HISTORICAL + dataType.toString(), false);
        if(includeHistorical != null) {
            shouldSync = includeHistorical;
        }
        return shouldSync;
    }

    public static Date healthTypeGrantedDate(@NonNull Context context, @NonNull String accountId, @NonNull HealthFitDataType dataType) {
        SharedPreferences sharedPrefs = getPreferences(context, accountId);

        // The default is formatted with the same pattern so the parse below accepts it.
        String currentDate = grantedDateFormatToService(new Date());
        // With no stored grant date the current time is the default, so an ungranted type reports
        // now.
        String grantedDateString = sharedPrefs.getString(PREFIX_GRANTED_DATE + dataType.toString(), currentDate);
        Date grantedDate = null;
        try {
            grantedDate = grantedDateFormat.parse(grantedDateString);
        } catch (ParseException e) {
            // fall back to the current date below
        }

        // A string that fails to parse also falls back to the current time, so the method never
        // returns null.
        return (grantedDate == null) ? new Date() : grantedDate;
    }

    @NonNull
    public static List<GFitUploadBlock> getStoredUploadBlocksOrdered(@NonNull Context context, @NonNull String accountId,
                                                              @NonNull HealthFitDataType dataType) {
        List<GFitUploadBlock> storedBlocks = new ArrayList<>();

        SharedPreferences sharedPrefs = getPreferences(context, accountId);
        // No block set stored for this data type yields an empty list.
        Set<String> storedSet = sharedPrefs.getStringSet(PREFIX_UPLOAD_IDS_SET + dataType.toString(), null);
        if(storedSet == null) {
            return storedBlocks;
        }

        for (String blockId : storedSet) {
            // A missing from or to entry reads as 0, the epoch.
            long from = sharedPrefs.getLong(PREFIX_UPLOAD_FROM_DATE + blockId, 0L);
            long to = sharedPrefs.getLong(PREFIX_UPLOAD_TO_DATE + blockId, 0L);

            storedBlocks.add(new GFitUploadBlock(dataType, from, to));
        }

        // order blocks by from date
        Collections.sort(storedBlocks, (block1, block2) -> {
            Date from1 = block1.getFrom();
            Date from2 = block2.getFrom();
            return from1.compareTo(from2);
        });

        return storedBlocks;
    }

    public static void saveNewUploadBlock(@NonNull Context context, @NonNull String accountId, @NonNull GFitUploadBlock uploadBlock) {
        SharedPreferences sharedPrefs = getPreferences(context, accountId);

        String storageKey = PREFIX_UPLOAD_IDS_SET + uploadBlock.getDataType().toString();
        Set<String> storedUploadBlocksIds = sharedPrefs.getStringSet(storageKey, null);
        // copy, as the set returned by SharedPreferences must not be modified
        Set<String> allStoredUploadBlocksIds = storedUploadBlocksIds == null ? new HashSet<>() : new HashSet<>(storedUploadBlocksIds);
        // Adding an id already present leaves the set unchanged but still overwrites its from and
        // to values below.
        allStoredUploadBlocksIds.add(String.valueOf(uploadBlock.getId()));

        SharedPreferences.Editor preferencesEditor = sharedPrefs.edit()
                .putLong(PREFIX_UPLOAD_FROM_DATE + uploadBlock.getId(), uploadBlock.getFromMillis())
                .putLong(PREFIX_UPLOAD_TO_DATE + uploadBlock.getId(), uploadBlock.getToMillis())
                .putStringSet(storageKey, allStoredUploadBlocksIds);
        preferencesEditor.apply();
    }

    public static void removeUploadBlock(@NonNull Context context, @NonNull String accountId, @NonNull GFitUploadBlock blockToRemove) {
        String uploadBlocksStorageKey = PREFIX_UPLOAD_IDS_SET + blockToRemove.getDataType().toString();

        SharedPreferences sharedPrefs = getPreferences(context, accountId);
        Set<String> storedSet = sharedPrefs.getStringSet(uploadBlocksStorageKey, null);
        // Copied before changing, as the set returned by SharedPreferences must not be modified.
        Set<String> stringSet = storedSet == null ? null : new HashSet<>(storedSet);
        if (stringSet != null) {
            stringSet.remove(blockToRemove.getId());
        }

        // Clears the block's from and to entries and writes back the copied id set for its data
        // type.
        sharedPrefs.edit().remove(PREFIX_UPLOAD_FROM_DATE + blockToRemove.getId())
                .remove(PREFIX_UPLOAD_TO_DATE + blockToRemove.getId())
                .putStringSet(PREFIX_UPLOAD_IDS_SET + blockToRemove.getDataType().toString(), stringSet).apply();
    }

    /* helpers */

    public static SharedPreferences getPreferences(@NonNull Context context, @Nullable String accountId) {
        // E.g. account "abc" uses the file "gfituploader_preferences_abc"; a null id uses
        // "gfituploader_preferences_common". MODE_PRIVATE keeps the file readable only by this
        // app.
        return context.getSharedPreferences(GFIT_PREFERENCES_NAME + "_" + (accountId == null ? "common" : accountId), Context.MODE_PRIVATE);
    }

    private static String grantedDateFormatToService(Date date)
    {
        return grantedDateFormat.format(date);
    }
}
