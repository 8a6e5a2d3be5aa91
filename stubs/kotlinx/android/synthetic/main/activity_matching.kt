// Stands in for the views of layout activity_matching that the Kotlin Android Extensions compiler
// plugin ("kotlinx.android.synthetic", Gradle-only, removed in Kotlin 1.8) made available on an
// Activity: one extension property per view id, each a findViewById of that id.
package kotlinx.android.synthetic.main.activity_matching

import android.app.Activity
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aldenor.orpheodroidui.R

/**
 * Looks the view up again on every access, while the plugin cached each view per Activity.
 */
val Activity.wrapperRelativeLayout: RelativeLayout get() = findViewById<RelativeLayout>(R.id.wrapperRelativeLayout)!!
val Activity.questionTextView: TextView get() = findViewById<TextView>(R.id.questionTextView)!!
val Activity.optionsRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.optionsRecyclerView)!!
val Activity.answersRelativeLayout: RelativeLayout get() = findViewById<RelativeLayout>(R.id.answersRelativeLayout)!!
val Activity.answersRecyclerView: RecyclerView get() = findViewById<RecyclerView>(R.id.answersRecyclerView)!!
val Activity.progressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressBar)!!
