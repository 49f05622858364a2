/*
 * Imports the last 30 days of one health metric from Health Connect and saves each result as a
 * measurement record in the app. start checks that the service can be used, picks a client by SDK
 * level and hands off to checkPermissionsAndRun. That method walks local calendar days and, for
 * each day, calls the one reader chosen by the person's measurementType. Each reader asks the
 * client for that day's data over [start, end), converts it to the app's unit, builds a record
 * through buildRecord and saves it with AccountsActivity.saveRecord. The activity given to start
 * is kept in a companion field that every reader uses when saving, so start must run before any
 * reader.
 */
package unnamed

import android.os.Build
import android.util.Log
import cyralix.medlist.AccountsActivity
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Has no instance state; all the work lives in the companion object, so callers go through
 * HealthConnectStuff.start.
 */
class HealthConnectStuff {

    companion object {

        /**
         * Set by start and read by every reader when it saves. Because it is lateinit, a reader
         * that runs before start throws UninitializedPropertyAccessException inside its try block,
         * and that exception is only logged.
         */
        private lateinit var activity : AccountsActivity

        @JvmStatic
        suspend fun start(activity: AccountsActivity, person : UserProfile,
            settings: Settings ) {
            Log.i("Rou", "In Health Connect")
            // Stored before any read so that the readers' saveRecord calls can reach the activity.
            this.activity = activity;

            // Statuses 1 and 2 mean Health Connect cannot be used on this device
            val client: HealthClient =
                when (HealthClient.checkAvailability(activity, HC_PACKAGE_NAME)) {
                    // Shows a message to the user and returns, so no client is built and no
                    // permission check runs.
                    1 -> {
                        UiMessages.show("SDK version too low or running in a profile")
                        return;
                    }
                    2 -> {
                        // The explicit return stops start from going on to checkPermissionsAndRun
                        // without a client.
                        Failures.illegalState("Service not available");
                        return;
                    }
                    else -> {
                        // On SDK 34 and above the client is built from the activity alone. Older
                        // devices get the legacy client, which also needs the package name.
                        if (Build.VERSION.SDK_INT >= 34) {
                            ConnectClientApi34(activity)
                        } else {
                            ConnectClientLegacy(activity, HC_PACKAGE_NAME)
                        }
                    }
                }

            // Runs even when permissions are missing, because the permission check there only
            // logs.
            checkPermissionsAndRun(client, person, settings)
        }

        /**
         * Builds one record for the person. value is the main value, and secondValue is the
         * diastolic value for blood pressure or 0.0 for everything else.
         */
        private fun buildRecord(
            value: Double, secondValue: Double,
            instant: Instant,
            person: UserProfile,
            settings: Settings
        ) : MeasurementRecord
        {
            // All three time fields start from the window's start instant. Every record imported
            // for a day is therefore dated at that day's local midnight, as passed in by
            // checkPermissionsAndRun.
            var record = MeasurementRecord()
            record.timestamp = TimeConverter.toMillis(instant)
            record.createdAt = TimeConverter.toMillis(instant)
            record.modifiedAt = TimeConverter.toMillis(instant)
            record.personId = person.id
            record.personName = person.name
            record.label = ""
            record.quantity = 1
            record.repeatCount = 1
            record.modifiedAt = 0
            record.flags = 0
            record.multiplier = 1.0
            record.category = ""
            record.parentId = 0
            // Ties the record to the account from the settings passed in with start.
            record.accountKey = settings.accountKey
            record.status = 0
            record.priority = 0
            // Taken from the person, so the record's type matches the code that
            // checkPermissionsAndRun used to pick this reader.
            record.measurementType = person.measurementType
            record.value = value
            record.secondValue = secondValue
            record.note = "Imported from Health Connect"
            record.attachment = ""
            record.syncState = 0
            record.deleted = 0
            return record

        }

        /**
         * Reads systolic and diastolic for one window in a single request and saves one record,
         * with systolic as value and diastolic as secondValue. Every exception, including the
         * range check's IllegalArgumentException, is caught and logged, so one failing day does
         * not stop the day loop in checkPermissionsAndRun.
         */
        private suspend fun readBloodPressure(client: HealthClient,
            start: Instant,
            end: Instant,
            person: UserProfile,
            settings: Settings
        ) {
            try {
                val dataTypes =
                    setOf(
                        BloodPressure.SYSTOLIC,
                        BloodPressure.DIASTOLIC
                    )

                // Rejects an empty or reversed window; a start equal to end also fails. The throw
                // lands in the catch below, so all it does is log.
                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        ReadOptions.DEFAULT
                    )

                val response = client.read(aggregationRequest)
                // A missing metric becomes 0.0. For example, systolic 120 with no diastolic gives
                // 120.0 and 0.0, and that record is still saved.
                val systolic = (response.get(BloodPressure.SYSTOLIC)?.value ?: 0.0)
                val diastolic = (response.get(BloodPressure.DIASTOLIC)?.value ?: 0.0)
                Log.i(
                    "Rou",
                    "In Health Connect BPM_AVG " +
                        "${start}-${end}: $systolic $diastolic"
                )
                // Nothing is saved only when both values are zero, meaning the day had no data at
                // all.
                if ((systolic == 0.0) && (diastolic == 0.0)) {
                    return
                }
                val record = buildRecord(systolic, diastolic, start, person, settings)
                AccountsActivity.saveRecord(activity, record)
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Follows the same request pattern as readBloodPressure for a single total. The total's
         * amount() is saved as value, with secondValue 0.0.
         */
        private suspend fun readTotalCalories(client: HealthClient,
                                            start: Instant,
                                            end: Instant,
                                            person: UserProfile,
                                            settings: Settings
        ) {
                try {
                    val dataTypes = setOf(TotalCaloriesBurned.TOTAL)

                    if (!start.isBefore(end)) {
                        throw IllegalArgumentException("end time needs be after start time")
                    }
                    val aggregationRequest =
                        ReadRequest(
                            dataTypes,
                            TimeRangeFilter(start, end, 12),
                            ReadOptions.DEFAULT
                        )

                    val response = client.read(aggregationRequest)
                    // A null result becomes 0.0, which the check below treats as no data.
                    val calories = (response.get(TotalCaloriesBurned.TOTAL)?.amount() ?: 0.0)
                    Log.i(
                        "Rou",
                        "In Health Connect TOTAL_CALORIES " +
                            "${start}-${end}: $calories"
                    )
                    // A day with no data, or a total of exactly zero, produces no record.
                    if (calories == 0.0) {
                        return
                    }
                    val record = buildRecord(calories, 0.0,
                        start, person, settings)
                    AccountsActivity.saveRecord(activity, record)
                } catch (ex: Exception) {
                    Log.e("Rou", ex.toString(), ex)
                }
        }

        /**
         * Saves the day's total exercise time as a number of minutes, with secondValue 0.0.
         */
        private suspend fun readExerciseDuration(client: HealthClient,
                                                        start: Instant,
                                                        end: Instant,
                                                        person: UserProfile,
                                                        settings: Settings
        ) {
            try {
                val dataTypes = setOf(ExerciseSession.DURATION_TOTAL)

                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        ReadOptions.DEFAULT
                    )

                val response = client.read(aggregationRequest)
                // The total goes through toMinutes() and then to Double, so the stored value
                // counts minutes; a null total becomes 0.0.
                val duration = (response.get(ExerciseSession.DURATION_TOTAL)?.toMinutes()?.toDouble() ?: 0.0)
                Log.i(
                    "Rou",
                    "In Health Connect EXERCISE_DURATION_TOTAL " +
                        "${start}-${end}: $duration"
                )
                // A zero minute count is treated as no exercise that day, and nothing is saved.
                if (duration == 0.0) {
                    return
                }
                val record = buildRecord(duration,
                    0.0, start, person, settings)
                AccountsActivity.saveRecord(activity, record)
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Saves the day's average heart rate as value, with secondValue 0.0. Like the other
         * aggregate readers, it logs and swallows any exception.
         */
        private suspend fun readHeartRate(client: HealthClient,
                                          start: Instant,
                                          end: Instant,
                                          person: UserProfile,
                                          settings: Settings
        ) {
            try {
                val dataTypes = setOf(HeartRate.AVG)

                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        ReadOptions.DEFAULT
                    )

                val response = client.read(aggregationRequest)
                // The average is widened to Double. A missing average becomes 0.0, and the check
                // below then skips saving.
                val bpm = (response.get(HeartRate.AVG)?.toDouble() ?: 0.0)
                Log.i(
                    "Rou",
                    "In Health Connect BPM_AVG " +
                            "${start}-${end}: $bpm"
                )
                if (bpm == 0.0) {
                    return
                }
                val record = buildRecord(bpm,
                    0.0, start, person, settings)
                AccountsActivity.saveRecord(activity, record)
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Saves the day's height in feet, with secondValue 0.0.
         */
        private suspend fun readHeight(client: HealthClient,
                                            start: Instant,
                                            end: Instant,
                                            person: UserProfile,
                                            settings: Settings
        ) {
            try {
                val dataTypes = setOf(Height.HEIGHT)

                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        ReadOptions.DEFAULT
                    )

                val response = client.read(aggregationRequest)
                val length = response.get(Height.HEIGHT)
                // Converts the reading to feet. A value already in FEET is used as is; any other
                // unit goes through meters divided by 0.3048, so 1.8288 m gives 6.0. A missing
                // value becomes 0.0.
                val heightIn =
                    if (length != null) {
                        if (length.type == Length.Unit.FEET) {
                            length.value
                        } else {
                            length.inMeters() / 0.3048
                        }
                    } else {
                        0.0
                    }
                Log.i(
                    "Rou",
                    "In Health Connect HEIGHT_AVG " +
                        "${start}-${end}: $heightIn"
                )
                // A zero or missing height produces no record.
                if (heightIn == 0.0) {
                    return
                }
                val record = buildRecord(heightIn,
                                            0.0, start, person, settings)
                AccountsActivity.saveRecord(activity, record)
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Saves the day's step total as a Double.
         */
        private suspend fun readSteps(client: HealthClient,
                                           start: Instant,
                                           end: Instant,
                                           person: UserProfile,
                                            settings: Settings
        ) {
            try {
                val dataTypes = setOf(Steps.COUNT_TOTAL)

                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        ReadOptions.DEFAULT
                    )

                val response = client.read(aggregationRequest)
                // A missing total becomes 0L. Unlike the other aggregate readers there is no zero
                // check here, so a day with no steps is still saved, with value 0.0.
                val stepsTotalCount = (response.get(Steps.COUNT_TOTAL) ?: 0L)
                Log.i(
                    "Rou",
                    "In Health Connect stepsTotalCount " +
                            "${start}-${end}: $stepsTotalCount"
                )
                val record = buildRecord(stepsTotalCount.toDouble(),
                                                    0.0, start, person, settings)
                AccountsActivity.saveRecord(activity, record)
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Reads the individual temperature samples in the window instead of an aggregate and saves
         * one record per sample. Every one of those records is dated at the window start, not at
         * the sample's own time.
         */
        private suspend fun readTemperature(client: HealthClient,
                                              start: Instant,
                                              end: Instant,
                                              person: UserProfile,
                                              settings: Settings
        ) {
            try {
                // Here dataTypes is a record class rather than a set of metrics, because
                // ReadSeriesRequest takes a record type.
                val dataTypes = BodyTemperature::class

                if (!start.isBefore(end)) {
                    throw IllegalArgumentException("end time needs be after start time")
                }
                val aggregationRequest =
                    ReadSeriesRequest(
                        dataTypes,
                        TimeRangeFilter(start, end, 12),
                        null,
                        4
                    )

                // The whole window is read in one call. An exception here or inside the loop ends
                // the day, but records already saved for earlier samples stay saved.
                val response = client.readSeries(aggregationRequest)
                Log.i(
                    "Rou",
                    "In Health Connect temperature " +
                            "${start}"
                )

                for (tempCelsius in response.records) {
                    // Converts Celsius to Fahrenheit, so 37.0 °C gives 98.6.
                    val tempFahrenheit =
                        (tempCelsius.temperature.inCelsius * 1.8) + 32.0
                    Log.i(
                        "Rou",
                        "In Health Connect temperature " +
                                "${start}-${end}: $tempFahrenheit"
                    )
                    // continue skips only this sample; the rest of the day's samples are still
                    // processed.
                    if (tempFahrenheit == 0.0) {
                        continue
                    }
                    val record = buildRecord(
                        tempFahrenheit,
                        0.0,
                        start, person, settings
                    )
                    AccountsActivity.saveRecord(activity, record)
                }
            } catch (ex: Exception) {
                Log.e("Rou", ex.toString(), ex)
            }
        }

        /**
         * Saves the day's weight in pounds, with secondValue 0.0.
         */
        private suspend fun readWeight(client: HealthClient,
                                                start: Instant,
                                                end: Instant,
                                                person: UserProfile,
                            settings: Settings
        ) {
                try {
                    val dataTypes = setOf(Weight.WEIGHT)

                    if (!start.isBefore(end)) {
                        throw IllegalArgumentException("end time needs be after start time")
                    }
                    val aggregationRequest =
                        ReadRequest(
                            dataTypes,
                            TimeRangeFilter(start, end, 12),
                            ReadOptions.DEFAULT
                        )

                    val response = client.read(aggregationRequest)
                    val mass = response.get(Weight.WEIGHT)
                    // Converts the reading to pounds. A value already in POUNDS is kept; any other
                    // unit goes through grams divided by 453.59237, the number of grams in a
                    // pound. For example, 70000 g gives about 154.32, and a missing value gives
                    // 0.0.
                    val averageWeightLbs =
                        if (mass != null) {
                            if (mass.type == Mass.Unit.POUNDS) {
                                mass.value
                            } else {
                                mass.inGrams() / 453.59237
                            }
                        } else {
                           0.0
                        }

                    Log.i(
                        "Rou",
                        "In Health Connect WEIGHT_AVG " +
                                "${start}-${end}: $averageWeightLbs"
                    )
                    // A zero or missing weight produces no record.
                    if (averageWeightLbs == 0.0) {
                        return
                    }
                    val record = buildRecord(averageWeightLbs,
                        0.0, start, person, settings)
                    AccountsActivity.saveRecord(activity, record)
                } catch (ex: Exception) {
                    Log.e("Rou", ex.toString(), ex)
                }
        }

        /**
         * Holds a read and a write permission for each of the eight record types the readers use,
         * 16 entries in all. checkPermissionsAndRun only compares this set with the permissions
         * already granted and never requests any.
         */
        private val permissions =
            setOf(
                PermissionHelper.readPermission(HeartRate::class),
                PermissionHelper.writePermission(HeartRate::class),
                PermissionHelper.readPermission(BloodPressure::class),
                PermissionHelper.writePermission(BloodPressure::class),
                PermissionHelper.readPermission(BodyTemperature::class),
                PermissionHelper.writePermission(BodyTemperature::class),
                PermissionHelper.readPermission(Steps::class),
                PermissionHelper.writePermission(Steps::class),
                PermissionHelper.readPermission(ExerciseSession::class),
                PermissionHelper.writePermission(ExerciseSession::class),
                PermissionHelper.readPermission(TotalCaloriesBurned::class),
                PermissionHelper.writePermission(TotalCaloriesBurned::class),
                PermissionHelper.readPermission(Height::class),
                PermissionHelper.writePermission(Height::class),
                PermissionHelper.readPermission(Weight::class),
                PermissionHelper.writePermission(Weight::class),
            )

        /**
         * Logs whether every permission is granted, then imports day by day whatever the result.
         * Readers that lack a permission fail inside their own try blocks.
         */
        private suspend fun checkPermissionsAndRun(client: HealthClient,
                                                   person: UserProfile,
                                                   settings: Settings) {
            val granted = client.permissionController().getGrantedPermissions()
            // containsAll is true only when all 16 entries are granted; granted permissions beyond
            // these are ignored.
            if (granted.containsAll(permissions)) {
                // Permissions already granted.
                Log.i("Rou", "In Health Connect all permissions granted")
            } else {
                Log.e("Rou", "In Health Connect NOT all permissions granted!")
           }

            val zoneId = ZoneId.systemDefault()
            // Truncating to DAYS in the system zone gives today's local midnight, so the windows
            // line up with local calendar days.
            val todayDate = Instant.now().atZone(zoneId).truncatedTo(ChronoUnit.DAYS)
            // Starting 30 days back and stepping one day at a time, dateToCheck reaches todayDate
            // after 30 steps. Days -30 through -1 are read, and today's partial day is not.
            var dateToCheck = todayDate.minusDays(30)
            while (dateToCheck.isBefore(todayDate)) {
                val morningOfDateToCheck = dateToCheck
                // plusDays on a zoned date-time keeps local midnight across daylight-saving
                // changes, so a window can be 23 or 25 hours long.
                val morningOfNextDateToCheck = dateToCheck.plusDays(1)
                // Exactly one reader runs per day, and each call finishes before the next day
                // starts. Codes with no branch read nothing, but the loop still runs all 30 times.
                when (person.measurementType) {
                    45 -> readSteps(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    10 -> readHeight(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    1 -> readWeight(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    2 -> readTemperature(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    4 -> readHeartRate(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    3 -> readBloodPressure(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    15 -> readExerciseDuration(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    46 -> readTotalCalories(
                        client, morningOfDateToCheck.toInstant(),
                        morningOfNextDateToCheck.toInstant(), person, settings
                    )

                    else -> { }
                }
                // Advancing after the read makes the next window start where this one ended, so
                // the windows neither overlap nor leave gaps.
                dateToCheck = dateToCheck.plusDays(1)
            }
        }

        /**
         * Used both for the availability check in start and for the legacy client on devices below
         * SDK 34.
         */
        private val HC_PACKAGE_NAME = "com.google.android.apps.healthdata"
}

}
