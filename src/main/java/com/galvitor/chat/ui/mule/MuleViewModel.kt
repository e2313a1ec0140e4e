/*
 * Feeds mule-run state to the UI by copying six MuleMode flows into one MuleUiState and by holding
 * the chosen destination zones, the zones with pending messages and the saved rendezvous points.
 * Zones are picked by toggling them or by adding a rendezvous point's metro zone, up to
 * MuleMode.MAX_DESTINATION_ZONES. The selection goes to MuleMode when a run starts and is then
 * cleared. Rendezvous changes go straight to RendezvousPointStore, and the list is read back from
 * the store after each one.
 */
package com.galvitor.chat.ui.mule

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.galvitor.chat.dtn.MuleMode
import com.galvitor.chat.dtn.RendezvousPoint
import com.galvitor.chat.dtn.RendezvousPointStore
import com.galvitor.chat.dtn.ZonePendingInfo
import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneHierarchy

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MuleViewModel(
    application: Application,
    private val muleMode: MuleMode,
    private val rendezvousStore: RendezvousPointStore
) : AndroidViewModel(application) {

    /**
     * Each collector below replaces one field by copying the current value. They all run in
     * viewModelScope, which dispatches on the main thread by default, so no two copy-and-assign
     * steps overlap.
     */
    private val _uiState = MutableStateFlow(MuleUiState())
    val uiState: StateFlow<MuleUiState> = _uiState.asStateFlow()

    private val _selectedZones = MutableStateFlow<Set<ZoneHash>>(emptySet())
    val selectedZones: StateFlow<Set<ZoneHash>> = _selectedZones.asStateFlow()

    private val _availableZones = MutableStateFlow<List<ZonePendingInfo>>(emptyList())
    val availableZones: StateFlow<List<ZonePendingInfo>> = _availableZones.asStateFlow()

    private val _rendezvousPoints = MutableStateFlow<List<RendezvousPoint>>(emptyList())
    val rendezvousPoints: StateFlow<List<RendezvousPoint>> = _rendezvousPoints.asStateFlow()

    init {
        viewModelScope.launch {
            muleMode.isActive.collect { active ->
                _uiState.value = _uiState.value.copy(isActive = active)
            }
        }

        viewModelScope.launch {
            muleMode.destinationZones.collect { destinations ->
                _uiState.value = _uiState.value.copy(destinationZones = destinations)
            }
        }

        viewModelScope.launch {
            muleMode.loadedMessageCount.collect { count ->
                _uiState.value = _uiState.value.copy(loadedMessageCount = count)
            }
        }

        viewModelScope.launch {
            muleMode.loadingProgress.collect { progress ->
                _uiState.value = _uiState.value.copy(loadingProgress = progress)
            }
        }

        viewModelScope.launch {
            muleMode.currentRunStats.collect { stats ->
                _uiState.value = _uiState.value.copy(currentRunStats = stats)
            }
        }

        viewModelScope.launch {
            muleMode.lifetimeStats.collect { stats ->
                _uiState.value = _uiState.value.copy(lifetimeStats = stats)
            }
        }

        // This runs after the collectors are launched, and both lists stay empty until its
        // coroutine finishes.
        refreshData()
    }

    fun refreshData() {
        viewModelScope.launch {
            // Zones load before rendezvous points, so if this call throws, the rendezvous list is
            // not loaded either.
            _availableZones.value = muleMode.getZonesWithPendingMessages()
            _rendezvousPoints.value = rendezvousStore.getAll()
        }
    }

    fun toggleZoneSelection(zone: ZoneHash) {
        // Editing a copy and assigning it back makes the StateFlow see a new value, which changing
        // the held set in place would not do. When the cap is reached, picking a new zone assigns
        // an equal set, so nothing is emitted.
        val currentSelected = _selectedZones.value.toMutableSet()
        if (currentSelected.contains(zone)) {
            currentSelected.remove(zone)
        } else if (currentSelected.size < MuleMode.MAX_DESTINATION_ZONES) {
            // At most 10 zones can be selected at once
            currentSelected.add(zone)
        }
        _selectedZones.value = currentSelected
    }

    fun selectRendezvousZone(point: RendezvousPoint) {
        val currentSelected = _selectedZones.value.toMutableSet()
        // Unlike toggling, this never removes a zone. Adding a zone that is already selected
        // leaves the set the same.
        if (currentSelected.size < MuleMode.MAX_DESTINATION_ZONES) {
            currentSelected.add(point.metroZone)
        }
        _selectedZones.value = currentSelected
    }

    fun clearSelection() {
        _selectedZones.value = emptySet()
    }

    fun startMuleRun() {
        // The snapshot is taken before launch, so zones picked while startMuleRun is suspended are
        // also cleared afterwards but are not sent.
        val zones = _selectedZones.value.toList()
        if (zones.isEmpty()) return

        viewModelScope.launch {
            muleMode.startMuleRun(zones)
            _selectedZones.value = emptySet()
        }
    }

    fun endMuleRun() {
        viewModelScope.launch {
            muleMode.endMuleRun()
        }
    }

    fun createRendezvousPoint(
        name: String,
        description: String?,
        zone: ZoneHierarchy,
        schedule: String?,
        creatorFingerprint: String,
        expiresInDays: Int? = null
    ) {
        val point = RendezvousPoint.create(
            name = name,
            description = description,
            zone = zone,
            schedule = schedule,
            creatorFingerprint = creatorFingerprint,
            expiresInDays = expiresInDays
        )
        // The store is called right away on the caller's thread. The list is read back in full
        // instead of appending, so it matches the store's own order.
        rendezvousStore.add(point)
        _rendezvousPoints.value = rendezvousStore.getAll()
    }

    fun deleteRendezvousPoint(id: String) {
        rendezvousStore.remove(id)
        _rendezvousPoints.value = rendezvousStore.getAll()
    }

    fun visitRendezvousPoint(id: String) {
        rendezvousStore.recordVisit(id)
        _rendezvousPoints.value = rendezvousStore.getAll()
    }

    fun getEstimatedMessageCount(): Int {
        // Only zones that appear in availableZones count. With A=3 and B=5 available and {A, C}
        // selected, the result is 3.
        return _availableZones.value
            .filter { _selectedZones.value.contains(it.zoneHash) }
            .sumOf { it.messageCount }
    }
}
