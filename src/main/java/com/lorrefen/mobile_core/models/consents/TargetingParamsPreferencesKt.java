/*
 * Turns a consent preferences state into flat string targeting parameters. For each subtype that
 * has a legal-document live date, it emits exactly one of the authorized, rejected or
 * not-available flags. It adds an outdated flag when the matching consent predates that live date.
 * Authorized and rejected statuses are first indexed by subtype, so each live-date entry is
 * resolved with two map lookups.
 */
package com.lorrefen.mobile_core.models.consents;

import com.lorrefen.mobile_core.utils.InstantKt;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import kotlinx.datetime.Instant;

public final class TargetingParamsPreferencesKt {


    /**
     * A missing consent date is taken as the current time and a missing live date as the distant
     * past. A missing live date therefore never marks a consent outdated. Example: consented at
     * day 10 with live date day 20 gives 10 < 20, so true; with equal dates it is false.
     */
    private static final boolean isOutdated(Instant d1, Instant d2) {
        Instant csTime = d1 == null ? InstantKt.now() : d1;

        Instant liveDate = d2 == null ? Instant.DISTANT_PAST : d2;


        return csTime.compareTo(liveDate) < 0;
    }


    public static final Map<String, String> preferencesTargetingParams(
            State.PreferencesState preferencesState) {

        /*
           USES CASES:
                _sp_lt_{subType}_a  => authorized: true / mean status != null
                _sp_lt_{subType}_r  => rejected: true / mean rejectedStatus != null
                _sp_lt_{subType}_na => true / mean that subType wasn't found
                _sp_lt_{subType}_od => out-date / mean  [ dateConsented < subType(liveDate) ]
         */

        Map<String, String> params = new LinkedHashMap<>();

        // storage useful data
        Map<PreferencesConsent.PreferencesSubType, PreferencesConsent.PreferencesStatus> allAuthorized = (
                CollectionsKt.associateBy(
                        preferencesState.getConsents().getStatus() == null ? CollectionsKt.emptyList() : preferencesState.getConsents().getStatus(),
                        PreferencesConsent.PreferencesStatus::getSubType
                ));

        // associateBy keeps the last status for a repeated subtype, and a null list becomes an
        // empty map, so lookups below just return null.
        Map<PreferencesConsent.PreferencesSubType, PreferencesConsent.PreferencesStatus> allRejected = (
                CollectionsKt.associateBy(
                        preferencesState.getConsents().getRejectedStatus() == null ? CollectionsKt.emptyList() : preferencesState.getConsents().getRejectedStatus(),
                        PreferencesConsent.PreferencesStatus::getSubType
                ));

        // When this map is null, no parameters are produced and an empty map is returned.
        Map<PreferencesConsent.PreferencesSubType, Instant> allLiveDate = (
                preferencesState.getMetaData().getLegalDocLiveDate()
        );

        // collect targeting params
        if (allLiveDate != null) {


            for (Map.Entry<PreferencesConsent.PreferencesSubType, Instant> stringInstantEntry : allLiveDate.entrySet()) {

                PreferencesConsent.PreferencesSubType type = stringInstantEntry.getKey();
                Instant liveDate = stringInstantEntry.getValue();

                // Unknown subtypes produce no parameters at all, not even the not-available flag.
                if (type != PreferencesConsent.PreferencesSubType.Unknown) {

                    PreferencesConsent.PreferencesStatus authorized = allAuthorized.get(type);
                    PreferencesConsent.PreferencesStatus rejected = allRejected.get(type);

                    String basicParam = "_sp_lt_" + type.getValue();

                    // Authorized wins when a subtype appears in both lists. The rejected status
                    // and its date are then ignored entirely.
                    if (authorized != null) {
                        params.put(basicParam + "_a", "true");
                        if (isOutdated(authorized.getDateConsented(), liveDate)) {
                            params.put(basicParam + "_od", "true");
                        }

                    } else if (rejected != null) {
                        params.put(basicParam + "_r", "true");
                        if (isOutdated(rejected.getDateConsented(), liveDate)) {
                            params.put(basicParam + "_od", "true");
                        }
                    } else {
                        // neither status are available
                        params.put(basicParam + "_na", "true");
                    }

                }
            }

        }

        // LinkedHashMap keeps keys in the live-date map's iteration order, with each flag right
        // after its base key.
        return params;
    }
}
