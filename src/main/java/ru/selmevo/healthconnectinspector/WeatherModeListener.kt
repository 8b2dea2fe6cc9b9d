/*
 * Reacts to weather-mode spinner selections by calling updateWeatherFields with the stored modes,
 * spinner, city input, GPS button and status view. The selected position is not passed on, so the
 * helper reads the spinner itself.
 */
package ru.selmevo.healthconnectinspector

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

internal class WeatherModeListener(
    private val weatherModes: List<String>,
    private val weatherModeSpinner: Spinner,
    private val weatherCityInput: EditText,
    private val gpsButton: Button,
    private val weatherStatus: TextView
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        updateWeatherFields(
            weatherModes,
            weatherModeSpinner,
            weatherCityInput,
            gpsButton,
            weatherStatus
        )
    }

    /**
     * When the selection is cleared, the weather fields are left unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
