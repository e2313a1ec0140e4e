/*
 * Lets ViewModelProvider build a MuleViewModel with the application, MuleMode and
 * RendezvousPointStore passed to this factory.
 */
package com.galvitor.chat.ui.mule

import android.app.Application

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.galvitor.chat.dtn.MuleMode
import com.galvitor.chat.dtn.RendezvousPointStore

/**
 * Factory for creating MuleViewModel with dependencies.
 */
class MuleViewModelFactory(
    private val application: Application,
    private val muleMode: MuleMode,
    private val rendezvousStore: RendezvousPointStore
) : ViewModelProvider.Factory {
    
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for MuleViewModel or any of its supertypes. For example, asking for
        // ViewModel::class.java also gets a MuleViewModel.
        if (modelClass.isAssignableFrom(MuleViewModel::class.java)) {
            return MuleViewModel(application, muleMode, rendezvousStore) as T
        }
        // Any other requested class fails here.
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
