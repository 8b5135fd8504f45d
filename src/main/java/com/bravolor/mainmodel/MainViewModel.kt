package com.bravolor.mainmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Data of the main screen that outlives configuration changes.
 */
class MainViewModel : ViewModel() {
    val _data: LiveData<Any> = MutableLiveData()
}
