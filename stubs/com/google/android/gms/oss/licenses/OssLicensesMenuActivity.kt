// Stand-in for Google's open source licences screen (play-services-oss-licenses): a plain activity showing its title.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class OssLicensesMenuActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = activityTitle
        // Shows only the title, not the licence list the real screen shows.
        setContentView(TextView(this).apply { text = activityTitle })
    }

    companion object {
        private var activityTitle: String? = null

        @JvmStatic fun setActivityTitle(title: String) {
            activityTitle = title
        }
    }
}
