/*
 * Reads and writes the persistence settings in TSConfig. As in the other config classes, each
 * setter opens its own editor and commits one value, and each getter reads persistence state that
 * is fetched again on every call. Enum settings are saved as their int or string value and mapped
 * back when read, so an unknown saved value reads as that enum's fallback.
 */
package com.dorbefen.locationmanager.kotlin.config

import android.content.Context
import com.dorbefen.locationmanager.config.TSConfig
import com.dorbefen.locationmanager.config.edit.Editor
import com.dorbefen.locationmanager.config.state.PersistenceState
import com.dorbefen.locationmanager.util.Util
import org.json.JSONException
import org.json.JSONObject

class PersistenceConfig(private val context: Context) {

    private val tsConfig: TSConfig
        get() = TSConfig.getInstance(context)

    private val state: PersistenceState
        get() = tsConfig.persistence()

    private inline fun edit(block: Editor.() -> Unit) {
        val editor = tsConfig.edit()!!
        editor.block()
        editor.commit()
    }

    fun setMaxDaysToPersist(days: Int) = edit { persistence().setMaxDaysToPersist(days) }
    fun getMaxDaysToPersist(): Int = state.maxDaysToPersist

    fun setMaxRecordsToPersist(count: Int) = edit { persistence().setMaxRecordsToPersist(count) }
    fun getMaxRecordsToPersist(): Int = state.maxRecordsToPersist

    /**
     * mode.value is what gets saved, so GEOFENCE is written as -1.
     */
    fun setPersistMode(mode: PersistMode) = edit { persistence().setPersistMode(mode.value) }
    fun getPersistMode(): PersistMode = PersistMode.fromValue(state.persistMode)

    fun setExtras(extras: Map<String, Any>) = edit { persistence().setExtras(JSONObject(extras)) }
    @Throws(JSONException::class)
    fun getExtras(): Map<String, Any> = Util.toMap(state.extras)

    fun setLocationTemplate(template: String) = edit { persistence().setLocationTemplate(template) }
    fun getLocationTemplate(): String = state.locationTemplate

    fun setGeofenceTemplate(template: String) = edit { persistence().setGeofenceTemplate(template) }
    fun getGeofenceTemplate(): String = state.geofenceTemplate

    /**
     * Saved as "ASC" or "DESC". Reading any other saved string yields ASC.
     */
    fun setLocationsOrderDirection(direction: LocationsOrderDirection) = edit { persistence().setLocationsOrderDirection(direction.value) }
    fun getLocationsOrderDirection(): LocationsOrderDirection = LocationsOrderDirection.fromValue(state.locationsOrderDirection)

    fun setDisableProviderChangeRecord(disabled: Boolean) = edit { persistence().setDisableProviderChangeRecord(disabled) }
    fun getDisableProviderChangeRecord(): Boolean = state.disableProviderChangeRecord

    fun setTimestampFormat(format: String) = edit { persistence().setTimestampFormat(format) }
    fun getTimestampFormat(): String = state.timestampFormat
}
