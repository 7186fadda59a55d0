package holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Base of the article list's view holders. */
open class BaseHolder(view: View) : RecyclerView.ViewHolder(view)
