package app.fenvovo.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.fenvovo.android.ui.HubFragment

/** The launcher screen: hosts [HubFragment]. */
class MainActivity : AppCompatActivity(R.layout.activity_main) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.container, HubFragment()).commit()
        }
    }
}
