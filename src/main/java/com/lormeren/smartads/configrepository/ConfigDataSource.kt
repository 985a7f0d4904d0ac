package com.lormeren.smartads.configrepository

import com.google.gson.Gson
import com.lormeren.smartads.configrepository.jsonModel.ConfigData

interface ConfigDataSource {
    fun loadConfiguration(onSuccess: (ConfigData) -> Unit, onFailure: () -> Unit)
}

internal object Gzon {
    private val gson = Gson()

    fun <T> fromJson(json: String, classOfT: Class<T>): T? = gson.fromJson(json, classOfT)
}
