/*
 * Shows the text of the raw licenses resource in one text view, after startLaunchActivityIfNeeded
 * has seen the saved state.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.widget.TextView

import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.standalone.R

class LegalInformationActivity : OrientationControlActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(savedInstanceState)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.m_activity_legal_information)

        // The !! throws if the layout has no legalInformationTextView.
        findViewById<TextView>(R.id.legalInformationTextView)!!.text = Helpers.loadRawStringResource(this, R.raw.licenses)
    }
}
