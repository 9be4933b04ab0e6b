package com.lorvirix.axon.flask.environmentpicker

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.afterTextChanged
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import kotlinx.android.synthetic.main.activity_environment_selection.*
import org.koin.android.ext.android.inject

/**
 * Picks the backend environment: its base URL, org code and client key are typed in, or filled in
 * by tapping one of the environments picked before. OK returns them with RESULT_OK; Back leaves the
 * default RESULT_CANCELED.
 */
class EnvironmentSelectionActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_BASE_URL = "extra_base_url"
        const val EXTRA_ORG_CODE = "extra_org_code"
        const val EXTRA_CLIENT_KEY = "extra_client_key"
    }

    private val preferences: PatientAppPreferences by inject()

    private val fields
        get() = listOf(baseUrlField, orgCodeField, clientKeyField)

    private fun values() = fields.map { it.text.toString().trim() }

    // OK is enabled only while all three fields hold something.
    private fun updateOkButton() {
        okButton.isEnabled = values().none { it.isEmpty() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_environment_selection)

        val environments = preferences.recentEnvironments
        environmentsList.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            environments.map { (baseUrl, orgCode) -> "$orgCode - $baseUrl" }
        )
        environmentsList.setOnItemClickListener { _, _, position, _ ->
            fields.zip(environments[position]).forEach { (field, value) -> field.setText(value) }
        }

        fields.forEach { it.afterTextChanged { updateOkButton() } }
        updateOkButton()
        okButton.setOnClickListener {
            val (baseUrl, orgCode, clientKey) = values()
            preferences.addRecentEnvironment(baseUrl, orgCode, clientKey)
            setResult(Activity.RESULT_OK, Intent()
                .putExtra(EXTRA_BASE_URL, baseUrl)
                .putExtra(EXTRA_ORG_CODE, orgCode)
                .putExtra(EXTRA_CLIENT_KEY, clientKey))
            finish()
        }
    }
}
