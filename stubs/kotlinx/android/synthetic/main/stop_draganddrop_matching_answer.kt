// Stands in for the views of layout stop_draganddrop_matching_answer that the Kotlin Android
// Extensions compiler plugin ("kotlinx.android.synthetic", Gradle-only, removed in Kotlin 1.8) made
// available on an Activity: one extension property per view id, each a findViewById of that id.
package kotlinx.android.synthetic.main.stop_draganddrop_matching_answer

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.aldenor.orpheodroidui.R

/**
 * A missing view throws here, while the plugin's property gave null.
 */
val Activity.answerMessageTextView: TextView get() = findViewById<TextView>(R.id.answerMessageTextView)!!
val Activity.answerTextView: TextView get() = findViewById<TextView>(R.id.answerTextView)!!
val Activity.answerImageView: ImageView get() = findViewById<ImageView>(R.id.answerImageView)!!
val Activity.answerProgressBar: ProgressBar get() = findViewById<ProgressBar>(R.id.answerProgressBar)!!
